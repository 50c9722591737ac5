// Stand-in for the outside library de.consist.bmu.rule, which no registry serves: reads X.509
// certificates and the common names of their subject and issuer.
package de.consist.bmu.rule.util;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class CertUtils {

	public static X509Certificate getX509Certificate(byte[] der) throws CertificateException {
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(der));
	}

	/** The Base64 text of a ds:X509Certificate; line breaks are allowed. */
	public static X509Certificate getX509CertificateFromBase64(String base64) throws CertificateException {
		return getX509Certificate(Base64.getMimeDecoder().decode(base64));
	}

	public static String getSubjectCN(X509Certificate cert) {
		return getCN(cert.getSubjectX500Principal());
	}

	public static String getIssuerCN(X509Certificate cert) {
		return getCN(cert.getIssuerX500Principal());
	}

	private static String getCN(X500Principal principal) {
		RDN[] rdns = X500Name.getInstance(principal.getEncoded()).getRDNs(BCStyle.CN);
		if (rdns.length == 0) {
			throw new IllegalArgumentException("no CN in " + principal.getName());
		}
		return ((ASN1String) rdns[0].getFirst().getValue()).getString();
	}
}
