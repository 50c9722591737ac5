// Stand-in for the outside library de.consist.bmu.rule, which no registry serves: verifies
// ds:Signature elements with Apache Santuario against the certificate in their KeyInfo.
package de.consist.bmu.rule.xmlsec;

import java.security.Security;
import java.security.cert.X509Certificate;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class XmlSecFassade {
	private static final XmlSecFassade INSTANCE = new XmlSecFassade();

	private XmlSecFassade() {
		Init.init();
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	public static XmlSecFassade getInstance() {
		return INSTANCE;
	}

	/** true where the references and the value of the signature hold for the certificate in its KeyInfo. */
	public boolean verifySignatureApache(Element signature) throws XMLSecurityException {
		// Ids inside the signature (the XAdES SignedProperties) become DOM ids, so that "#id" references resolve.
		NodeList elems = signature.getElementsByTagNameNS("*", "*");
		for (int i = 0; i < elems.getLength(); i++) {
			Element elem = (Element) elems.item(i);
			if (elem.hasAttributeNS(null, "Id")) {
				elem.setIdAttributeNS(null, "Id", true);
			}
		}
		XMLSignature sig = new XMLSignature(signature, "");
		X509Certificate cert = sig.getKeyInfo().getX509Certificate();
		return cert != null && sig.checkSignatureValue(cert);
	}

	/** verifies the ds:Signature of the document whose Id is sigId; false where there is none. */
	public boolean verifySignature(Document doc, String sigId) throws XMLSecurityException {
		NodeList sigs = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATURE);
		for (int i = 0; i < sigs.getLength(); i++) {
			Element sig = (Element) sigs.item(i);
			if (sigId.equals(sig.getAttributeNS(null, "Id"))) {
				return verifySignatureApache(sig);
			}
		}
		return false;
	}
}
