package de.prinelix.xmlsec;

import de.consist.bmu.rule.xpath.XPathFassade;
import de.prinelix.xml.DateToXsdDatetimeFormatter;
import de.prinelix.xml.XmlUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.util.Date;
import java.util.TimeZone;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;

import org.apache.commons.codec.binary.Base64;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.apache.xml.security.algorithms.implementations.SignatureECDSA;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Diese Klasse bietet allgemeine Funktionen um XML-Dokumenten mit XMLSec-Apache
 * zu signieren.
 */
public class XmlSecSignFassade {
	
	private static final Logger _logger = LogManager.getLogger(XmlSecSignFassade.class);
	
	
	private static final String DSIG_PREFIX = "ds";
	
	// XAdES
	private static final String XAdES_NS = "http://uri.etsi.org/01903/v1.3.2#";
	private static final String XAdES_NS_PREFIX = "xades";
	
	
	// SignatureProperties
	private static final String XAdES_QualProps = XAdES_NS_PREFIX + ":QualifyingProperties";	// Element: QualifyingProperties
	private static final String XAdES_Target = "Target";
	private static final String XAdES_SignedProps = XAdES_NS_PREFIX + ":SignedProperties";
	private static final String XAdES_SignedSigProps = XAdES_NS_PREFIX + ":SignedSignatureProperties";
	private static final String XAdES_SigningTime = XAdES_NS_PREFIX + ":SigningTime";
	private static final String XAdES_SigningCert = XAdES_NS_PREFIX + ":SigningCertificate";
	private static final String XAdES_SigningCertV2 = XAdES_NS_PREFIX + ":SigningCertificateV2";
	
	private static final String XAdES_SignedDataObjectProperties = XAdES_NS_PREFIX + ":SignedDataObjectProperties"; // Für eIDAS
	private static final String XAdES_DataObjectFormat = XAdES_NS_PREFIX + ":DataObjectFormat";	// Für eIDAS
	
		
	private static final String XAdES_REFERENCE_TYPE = "http://uri.etsi.org/01903#SignedProperties";
	
	/**
	 * XPath für Signaturberechnung
	 */
	public static final String SIGNATURE_XPATH_INTERSECT = "here()/ancestor::*[6]";
	public static final String SIGNATURE_XPATH_SUBTRACT =
			"here()/ancestor::*[6]/*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature']";
	
	public static final String SIGNATURE_XPATH_SUBTRACT_INCLUDE_FIRSTSIG =
			"here()/ancestor::*[5]/following-sibling::*[namespace-uri()='http://www.w3.org/2000/09/xmldsig#' and local-name()='Signature']";
	
	public static final byte[] HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>".getBytes();
	
	/**
	 * Singleton
	 */
	private static XmlSecSignFassade _theInstance = null;
	
	private X509Certificate _cert = null;
	
	private PrivateKey _pk = null;
	
	private KeyStore.PrivateKeyEntry _pke = null;
	
	private boolean _eIDASFormat = true;

	/**
	 * Privater Konstruktor
	 */
	private XmlSecSignFassade() {
	}
	
	/**
	 * Erzeugt bzw gibt die Instanz der Singleton-Klasse zurück.
	 * 
	 * @return Instanz der SignaturFassade
	 */
	public static XmlSecSignFassade getInstance() {
		// If init fails, no instance is kept and null is returned. Callers must therefore handle
		// null, and the next call tries again.
		if (_theInstance == null) {
			_theInstance = new XmlSecSignFassade();
			if (!_theInstance.init()) {
				_logger.error("Fehler beim Initialisieren von XmlSec");
				_theInstance = null;
			}
				
		}

		return _theInstance;
	}

	public boolean isUsingEIDASFormat() {
		return _eIDASFormat;
	}

	public void setUseEIDASFormat(boolean eIDASFormat) {
		_eIDASFormat = eIDASFormat;
	}

	/**
	 * Initialisiert die Signaturfassade
	 * 
	 * @return true oder false
	 */
	public synchronized boolean init() {
		boolean binitialized = true;
		
		// Base64-Werte ohne Zeilenumbrüche ausgeben
		System.setProperty("org.apache.xml.security.ignoreLineBreaks", "true");
		Init.init();
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
		try {
			loadSignInfos();
		} catch (XmlSecException e) {
			binitialized = false;
		}
		
		return binitialized;
	}
	
	/**
	 * lade Zertifikate
	 * @throws XmlSecException 
	 */
	protected synchronized void loadSignInfos() throws XmlSecException {
		// Without arguments, the keystore is looked up under the user's home directory. If the
		// file is missing, nothing is loaded and no error is raised.
		File ksFile = new File(System.getProperty("user.home"), "Asys/mbs.jks");
		if (ksFile.exists()) {
			KeyStoreAdapter ksa = KeyStoreAdapter.getInstance(ksFile, "KEYSTORE_PASSWORD".toCharArray());
			if (ksa == null) {
				_logger.error("Fehler beim laden der Zertifikate");
				throw new XmlSecException("Fehler beim Laden des Keystore");
			} else {
				_cert = ksa.getCertificate("asys");
				_pke = ksa.getPrivateKeyEntry("asys", "KEY_PASSWORD".toCharArray());
				_logger.debug("Zertifikat und PrivateKey geladen.");
			}
		} else {
			_logger.debug("Datei nicht gefunden: " + ksFile.getAbsolutePath());
		}
	}
	
	/**
	 * Lade Zertifikate und PrivateKey
	 * 
	 * @return Erfolg
	 * @throws FileNotFoundException 
	 */
	public boolean loadSignInfos(File ksFile, char[] pw) throws XmlSecException, FileNotFoundException {
		boolean retVal = false;
		if (ksFile.exists()) {
			// The name is lower-cased, so the extension check in the stream overload also
			// recognises ".P12" and ".PFX".
			retVal = loadSignInfos(ksFile.getAbsolutePath().toLowerCase(), new FileInputStream(ksFile), pw);
		}
		return retVal;
	}
	
	/**
	 * Lade Zertifikat und PrivateKey aus einem Keystore-Stream
	 * 
	 * @param ksName Name des Keystores, die Endung bestimmt den Typ (.p12/.pfx = PKCS12, sonst JKS)
	 * @param in Stream des Keystores
	 * @param pw Passwort
	 * @return Erfolg
	 * @throws XmlSecException 
	 */
	public boolean loadSignInfos(String ksName, InputStream in, char[] pw) throws XmlSecException {
		String ksType = "JKS";
		String provider = "SUN";
		String alias = "asys";
		
		// The keystore type is decided by the file extension alone. PKCS12 uses the BC provider,
		// and everything else is treated as JKS from SUN.
		if (ksName.endsWith(".p12") || ksName.endsWith(".pfx")) {
			ksType = "PKCS12";
			provider = "BC";
		}
		
		KeyStoreAdapter ksa = KeyStoreAdapter.getInstance(ksName, in, pw, ksType, provider);
		
		// For PKCS12 the alias is read from the keystore, while JKS always uses the fixed alias.
		if ("PKCS12".equals(ksType)) {
			alias = ksa.getKeyAlias();
		}
		
		_cert = ksa.getCertificate(alias);
		_pke = ksa.getPrivateKeyEntry(alias, pw);
		
		return true;
	}
	
	/**
	 * 
	 * @param cert
	 * @param pk
	 */
	public void setSignInfos(X509Certificate cert, PrivateKey pk){
		// The two key fields are mutually exclusive. Setting a PrivateKey clears the entry, and
		// the other overload does the reverse, so signApache picks whichever one is set.
		if(cert != null && pk != null){
			_logger.info("Setze Zertifikat und privaten Schlüssel zum signieren: " + cert.getSubjectX500Principal().getName());
			_cert = cert;
			_pk = pk;
			_pke = null;
		}
		else {
			_logger.warn("Zertifikat und/oder privater Schlüssel sind ungültig!");
		}
	}
	
	public void setSignInfos(X509Certificate cert, KeyStore.PrivateKeyEntry pke){
		if(cert != null && pke != null){
			_logger.info("Setze Zertifikat und privaten Schlüssel zum signieren: " + cert.getSubjectX500Principal().getName());
			_cert = cert;
			_pke = pke;
			_pk = null;
		}
		else {
			_logger.warn("Zertifikat und/oder privater Schlüssel sind ungültig!");
		}
	}
	
	/**
	 * Signiert XML-Dokument mit intern gespeicherten Zertifikaten
	 * Nutzt Apache XML-Sec.
	 * 
	 * @param doc Dokument, das Signiert werden soll
	 * @param xPath Element, unter dem die Signatur eingefügt werden soll wenn null oder im Leer wirde die Signatur an das root-Element angehängt
	 * @param xPathIntersect Nicht wirksam
	 * @param sigID ID der Signatur
	 * @return Signiertes Dokument
	 * @throws XmlSecException falls Fehler auftreten
	 */
	public Document signiere(
			final Document doc,
			final String xPath,
			final String xPathIntersect,
			final String sigID)
					throws XmlSecException {
		
		if (doc == null) {
			throw new IllegalArgumentException("Document must not be null");
		}
		
		try {
			return signApache(doc, xPath, sigID);
		} catch (Exception e) {
			_logger.error("error signing document", e);
			throw new XmlSecException("<signiere> Unerwarteter Fehler: "+e.getMessage(), e);
		} 
	}
	
	/**
	 * Signiert XML-Dokument mit den angegebenen Zertifikaten (nur für den aktuellen Aufruf)
	 * Nutzt Apache XML-Sec.
	 * 
	 * @param doc Dokument, das Signiert werden soll
	 * @param xPath Element, unter dem die Signatur eingefügt werden soll wenn null oder im Leer wirde die Signatur an das root-Element angehängt
	 * @param xPathIntersect Nicht wirksam
	 * @param sigID ID der Signatur
	 * @return Signiertes Dokument
	 * @throws XmlSecException falls Fehler auftreten
	 */
	public Document signiere(
			final Document doc,
			final String xPath,
			final String xPathIntersect,
			final String sigID,
			final X509Certificate cert,
			final PrivateKey pk)
					throws XmlSecException {
		
		if (doc == null) {
			throw new IllegalArgumentException("Document must not be null");
		}
		
		Document signedDoc = null;
		// The previous certificate and keys are saved here and put back afterwards.
		X509Certificate certOrg = _cert;
		PrivateKey pkOrg = _pk;
		KeyStore.PrivateKeyEntry pkeOrg = _pke;
		
		// If either argument is null, the signature is made with the certificate and key already
		// stored in the instance.
		if(cert != null && pk != null){
			setSignInfos(cert, pk);
		}
		
		try {
			signedDoc = signApache(doc, xPath, sigID);
		} catch (Exception e) {
			_logger.error("error signing document", e);
			throw new XmlSecException("<signiere> Unerwarteter Fehler: "+e.getMessage(), e);
		} finally {
			// Zertifikate und PrivateKeys wiederherstellen
			_cert = certOrg;
			_pk = pkOrg;
			_pke = pkeOrg;
		}
		return signedDoc;
	}
	
	/**
	 * Signiert XML-Dokument mit den angegebenen Zertifikaten (nur für den aktuellen Aufruf)
	 * Nutzt Apache XML-Sec.
	 * 
	 * @param doc Dokument, das Signiert werden soll
	 * @param xPath Element, unter dem die Signatur eingefügt werden soll wenn null oder im Leer wirde die Signatur an das root-Element angehängt
	 * @param xPathIntersect Nicht wirksam
	 * @param sigID ID der Signatur
	 * @return Signiertes Dokument
	 * @throws XmlSecException falls Fehler auftreten
	 */
	public Document signiere(
			final Document doc,
			final String xPath,
			final String xPathIntersect,
			final String sigID,
			final X509Certificate cert,
			final KeyStore.PrivateKeyEntry pke)
					throws XmlSecException {
		
		if (doc == null) {
			throw new IllegalArgumentException("Document must not be null");
		}
		
		Document signedDoc = null;
		X509Certificate certOrg = _cert;
		PrivateKey pkOrg = _pk;
		KeyStore.PrivateKeyEntry pkeOrg = _pke;
		
		if(cert != null && pke != null){
			setSignInfos(cert, pke);
		}
		
		try {
			signedDoc = signApache(doc, xPath, sigID);
		} catch (Exception e) {
			_logger.error("error signing document", e);
			throw new XmlSecException("<signiere> Unerwarteter Fehler: "+e.getMessage(), e);
		} finally {
			// Zertifikate und PrivateKeys wiederherstellen
			_cert = certOrg;
			_pk = pkOrg;
			_pke = pkeOrg;
		}
		return signedDoc;
	}

	/*
	<xades:Cert>
		<xades:CertDigest>
			<ds:DigestMethod Algorithm="http://www.w3.org/2001/04/xmlenc#sha256"/>
			<ds:DigestValue>0tRE2lSLjfXRbFymf8tnukeNRIEbPZj1ePahPG8MB5U=</ds:DigestValue>
		</xades:CertDigest>
		<xades:IssuerSerial>
			<ds:X509IssuerName>CN=..., DC=..., DC=...</ds:X509IssuerName>
			<ds:X509SerialNumber>610847704899965072</ds:X509SerialNumber>
		</xades:IssuerSerial>
	</xades:Cert>
	*/
	private Element createXadesSigningCert(Document doc) throws NoSuchAlgorithmException, CertificateEncodingException, NoSuchProviderException {
		Element cert = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":Cert");
		Element certDigest = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":CertDigest");
		Element digestMethod = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":DigestMethod");
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		digestMethod.setAttributeNS(null, "Algorithm", MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256);
		Element digestValue = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":DigestValue");
		// The certificate digest is SHA-256 over the DER encoding of _cert. _cert must therefore
		// be set before this method is called.
		String digest = Base64.encodeBase64String(md.digest(_cert.getEncoded()));
		digestValue.setTextContent(digest);
		certDigest.appendChild(digestMethod);
		certDigest.appendChild(digestValue);
		cert.appendChild(certDigest);
		
		if (_eIDASFormat) {
			Element issuerSerialV2 = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":IssuerSerialV2");
			try {
				X500Name issuerX500Name = X500Name.getInstance(_cert.getIssuerX500Principal().getEncoded());
				GeneralName generalName = new GeneralName(issuerX500Name);
				GeneralNames generalNames = new GeneralNames(generalName);
				BigInteger serialNumber = _cert.getSerialNumber();
				IssuerSerial issuerSerial = new IssuerSerial(generalNames, serialNumber);
				// IssuerSerialV2 holds the Base64 of the DER-encoded IssuerSerial structure, made
				// of the issuer as a GeneralName plus the serial number, rather than separate text
				// elements.
				String issuerBase64 = Base64.encodeBase64String(issuerSerial.toASN1Primitive().getEncoded(ASN1Encoding.DER));
				issuerSerialV2.setTextContent(issuerBase64);

				cert.appendChild(issuerSerialV2);
			} catch (IOException e) {
				_logger.error("Fehler", e);
			}
		} else {
			Element issuerSerial = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":IssuerSerial");
			Element x509IssuerName = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":X509IssuerName");
			x509IssuerName.setTextContent(_cert.getIssuerX500Principal().getName());
			Element x509SerialNumber = doc.createElementNS(Constants.SignatureSpecNS, DSIG_PREFIX + ":X509SerialNumber");
			x509SerialNumber.setTextContent(_cert.getSerialNumber().toString());
			issuerSerial.appendChild(x509IssuerName);
			issuerSerial.appendChild(x509SerialNumber);
			cert.appendChild(issuerSerial);
		}
		
		return cert;
	}
	
	/*
	<xades:QualifyingProperties Target="#generateId">
		<xades:SignedProperties Id="xades-generateId">
       		<xades:SignedSignatureProperties>
			<xades:SigningTime>${dateTimeString}</xades:SigningTime>
			<xades:SigningCertificate>
				<xades:Cert>
					<xades:CertDigest>
						<ds:DigestMethod Algorithm="http://www.w3.org/2001/04/xmlenc#sha256"/>
							<ds:DigestValue>0tRE2lSLjfXRbFymf8tnukeNRIEbPZj1ePahPG8MB5U=</ds:DigestValue>
					</xades:CertDigest>
					<xades:IssuerSerial>
						<ds:X509IssuerName>CN=..., DC=..., DC=...</ds:X509IssuerName>
						<ds:X509SerialNumber>610847704899965072</ds:X509SerialNumber>
					</xades:IssuerSerial>	
				</xades:Cert>
       		</xades:SigningCertificate>
      </xades:SignedSignatureProperties>
    </xades:SignedProperties>
  </xades:QualifyingProperties>
	 */
	private Element createXadesQualProps(Document doc, String sigID, String spID, String refID) throws CertificateEncodingException, DOMException, NoSuchAlgorithmException, NoSuchProviderException {

		Element qpElement = doc.createElementNS(XAdES_NS, XAdES_QualProps);
		// The xades namespace is declared explicitly on QualifyingProperties. This makes the
		// prefix resolvable when SignedProperties is canonicalized on its own.
		qpElement.setAttributeNS(Constants.NamespaceSpecNS, "xmlns:" + XAdES_NS_PREFIX, XAdES_NS);
		// Target links the qualifying properties to the signature through sigID, so sigID has to
		// match the Id set on the Signature.
		qpElement.setAttributeNS(null, XAdES_Target, "#" + sigID);

		Element spElement = doc.createElementNS(XAdES_NS, XAdES_SignedProps);
		spElement.setAttributeNS(null, "Id", spID);
		// spID is registered as a DOM ID so that the "#spID" reference can be resolved when the
		// digests are computed.
		spElement.setIdAttribute("Id", true);

		Element sspElement = doc.createElementNS(XAdES_NS, XAdES_SignedSigProps);
		Element stElement = doc.createElementNS(XAdES_NS, XAdES_SigningTime);
		// The signing time uses the default time zone of the JVM and the current clock at the
		// moment the properties are built.
		String st = new DateToXsdDatetimeFormatter(TimeZone.getDefault()).format(new Date());
		stElement.setTextContent(st);

		// In eIDAS format, SigningCertificateV2 is used together with IssuerSerialV2. Otherwise
		// SigningCertificate is used with the plain IssuerSerial.
		Element scElement = doc.createElementNS(XAdES_NS, _eIDASFormat ? XAdES_SigningCertV2 : XAdES_SigningCert);
		scElement.appendChild(createXadesSigningCert(doc));

		sspElement.appendChild(stElement);
		sspElement.appendChild(scElement);

		spElement.appendChild(sspElement);
		
		if (_eIDASFormat) {
			Element signedDataObjectProperties = doc.createElementNS(XAdES_NS, XAdES_SignedDataObjectProperties);
			Element dataObjectFormat = doc.createElementNS(XAdES_NS, XAdES_DataObjectFormat);
			Element mimeType = doc.createElementNS(XAdES_NS, XAdES_NS_PREFIX + ":MimeType");
			mimeType.setTextContent("text/xml");
			// ObjectReference must name the Id of the document reference, which is refID passed in
			// from signApache or signRemote.
			dataObjectFormat.setAttributeNS(null, "ObjectReference", "#" + refID);
			dataObjectFormat.appendChild(mimeType);
			signedDataObjectProperties.appendChild(dataObjectFormat);
			spElement.appendChild(signedDataObjectProperties);
		}
		
		qpElement.appendChild(spElement);

		return qpElement;
	}

	/**
	 * Signiert XML-Dokument mit den intern gespeicherten Zertifikaten
	 * nutzt Apache XML-Sec.
	 * 
	 * @param doc Dokument, das signiert werden soll
	 * @param xPath XPath zu Signatur-Element wenn null oder im Leer wirde die Signatur an das root element gehängt
	 * @param sigID ID der Signatur
	 * @return Signiertes Dokument
	 * @throws XmlSecException
	 */
	public Document signApache(Document doc, String xPath, String sigID) throws XmlSecException {
		// The default algorithm is RSA-SHA256 with MGF1 padding, so the key used must be an RSA
		// key.
		return signApache(doc, xPath, sigID, XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256_MGF1);
	}
	
	/**
	 * Signiert XML-Dokument mit den intern gespeicherten Zertifikaten und dem angegebenen signature-algo
	 * Nutzt Apache XML-Sec.
	 * 
	 * @param doc Dokument, das signiert werden soll
	 * @param xPath XPath zu Signatur-Element wenn null oder im Leer wirde die Signatur an das root element gehängt
	 * @param sigID ID der Signatur
	 * @return Signiertes Dokument
	 * @throws XmlSecException
	 */
	public Document signApache(Document doc, String xPath, String sigID, String signatureMethodURI) throws XmlSecException {		
		String spID = XmlUtil.generateID();
		String refID = XmlUtil.generateID();
		
		try {
			final XMLSignature sig = new XMLSignature(doc, null, signatureMethodURI, CanonicalizationMethod.EXCLUSIVE);
			
			sig.setId(sigID);  
			
			// Real filter for unsigned <Signature> elements  
			final Transforms transforms = new Transforms(doc);  
			
			// The reference keeps the subtree found by the intersect expression, minus the
			// ds:Signature children of that node. The subtract step keeps other signatures out of
			// the signed data.
			String filters[][] = {
				{"intersect", SIGNATURE_XPATH_INTERSECT},
				{"subtract", SIGNATURE_XPATH_SUBTRACT },
			};
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, XPath2FilterContainer.newInstances(doc, filters));
			transforms.addTransform(CanonicalizationMethod.EXCLUSIVE);
			// The empty URI refers to the whole document, narrowed by the transforms above. refID
			// becomes the Id of this reference, which DataObjectFormat later points to.
			sig.addDocument("", transforms, DigestMethod.SHA256, refID, "text/xml"); 
			
			
			final Transforms transformsXades = new Transforms(doc); 
			transformsXades.addTransform(CanonicalizationMethod.EXCLUSIVE);
			// The second reference covers the XAdES SignedProperties through "#spID". Its Type
			// marks it as the signed-properties reference.
			sig.addDocument("#" + spID, transformsXades, DigestMethod.SHA256, null, XAdES_REFERENCE_TYPE);

			
			// These checks come after the references are added to the signature object but before
			// anything is attached to the document, so a missing certificate or key leaves doc unchanged.
			if (_cert == null) {
				throw new XmlSecException("Kein Zertifikat zum Signieren.", new IllegalStateException("Kein Zertifikat zum Signieren."));
			}
			if (_pke == null && _pk == null) {
				throw new XmlSecException("Kein privater Schlüssel zum Signieren.");
			}

			// The full certificate chain goes into KeyInfo only in eIDAS format when a
			// PrivateKeyEntry is present. Otherwise only the certificate and its public key are
			// added.
			if (_eIDASFormat && _pke != null) {
				X509Data x509Data = new X509Data(doc);
				for (Certificate cert : _pke.getCertificateChain()) {
					x509Data.addCertificate((X509Certificate)cert);
				}
				KeyInfo keyInfo = new KeyInfo(doc);
				keyInfo.add(x509Data);
				sig.getElement().appendChild(keyInfo.getElement());
			} else {
				sig.addKeyInfo(_cert);
				sig.addKeyInfo(_cert.getPublicKey());
			}
			
			
			ObjectContainer oc = new ObjectContainer(doc);
			oc.appendChild(createXadesQualProps(doc, sigID, spID, refID));
			sig.appendObject(oc);

			Node parentNode = null;			

			//Wenn xPath null oder leer ist wird das Signaturelemt dem root-element als kind angefügt
			if(xPath != null && xPath.length() > 0){
				//Das Element, dass das Signiert-element als Kind enthalten soll
				parentNode = XPathFassade.getInstance().evaluateNode(doc, xPath);
			}
			else{
				parentNode = doc.getDocumentElement();
			}
			// The Signature element has to be in the tree before signing. The enveloped transform
			// and the here()-based filter expressions are evaluated relative to its position.
			parentNode.appendChild(sig.getElement());
			
			// The PrivateKeyEntry takes precedence over a bare PrivateKey.
			if (_pke != null) {
				sig.sign(_pke.getPrivateKey());
			} else if (_pk != null) {
				sig.sign(_pk);
			}

			_logger.debug("Signatur mit ID=" + sig.getId() + " erzeugt");

			return doc;
			
		} catch (Exception e) {
			_logger.error("Signieren eines Dokuments mit Apache-XmlSec", e);
			throw new XmlSecException("Fehler beim Signieren eines Dokuments mit Apache-XmlSec", e);
		}
	}

	/**
	 * Signieren eines Dokuments mit Apache-XML-Sec. mit einem Remote-Signaturdienst.
	 * 
	 * @param doc
	 * @param xPath
	 * @param sigID
	 * @param rss
	 * @param certPin
	 * @param otp
	 * @param signatureMethodURI
	 * @return
	 * @throws XmlSecException
	 */
	public Document signRemote(Document doc, String xPath, String sigID, RemoteSignService rss, char[] certPin, String otp, String signatureMethodURI) throws XmlSecException {
		String spID = XmlUtil.generateID();
		String refID = XmlUtil.generateID();
		try {
			// The certificate from the remote service replaces _cert in the instance. It stays set
			// after this call.
			_cert = rss.getCert();

			final XMLSignature sig = new XMLSignature(doc, null, signatureMethodURI, CanonicalizationMethod.EXCLUSIVE);
			
			sig.setId(sigID);  
			
			// Real filter for unsigned <Signature> elements  
			final Transforms transforms = new Transforms(doc);  
			
			String filters[][] = {
				{"intersect", SIGNATURE_XPATH_INTERSECT},
				{"subtract", SIGNATURE_XPATH_SUBTRACT },
			};
			transforms.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
			transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, XPath2FilterContainer.newInstances(doc, filters));
			transforms.addTransform(CanonicalizationMethod.EXCLUSIVE);
			sig.addDocument("", transforms, DigestMethod.SHA256, refID, "text/xml"); 
			
			
			final Transforms transformsXades = new Transforms(doc); 
			transformsXades.addTransform(CanonicalizationMethod.EXCLUSIVE);
			sig.addDocument("#" + spID, transformsXades, DigestMethod.SHA256, null, XAdES_REFERENCE_TYPE);
			
			sig.addKeyInfo(_cert);
			sig.addKeyInfo(_cert.getPublicKey());
			
			
			ObjectContainer oc = new ObjectContainer(doc);
			oc.appendChild(createXadesQualProps(doc, sigID, spID, refID));
			sig.appendObject(oc);

			Node parentNode = null;			

			//Wenn xPath null oder leer ist wird das Signaturelemt dem root-element als kind angefügt
			if(xPath != null && xPath.length() > 0){
				//Das Element, dass das Signiert-element als Kind enthalten soll
				parentNode = XPathFassade.getInstance().evaluateNode(doc, xPath);
			}
			else{
				parentNode = doc.getDocumentElement();
			}
			parentNode.appendChild(sig.getElement());

			// start remote signing
			SignedInfo si = sig.getSignedInfo();
			// The reference digests are written into SignedInfo, so they must be computed before
			// SignedInfo is canonicalized. Otherwise the remote service would sign empty
			// DigestValue elements.
			si.generateDigestValues();
			// These canonical SignedInfo bytes are exactly what the signature value must cover.
			// The remote service signs them as they are.
			byte[] signedInfoBytes = si.getCanonicalizedOctetStream();
			byte[] rawSignature = rss.sign(signedInfoBytes, certPin, otp);

			// insert signature into document
			Element sigElem = sig.getElement();
			// The SignatureValue element is created empty with the signature. It is taken as the
			// first one below this Signature element, so any earlier signatures elsewhere in the
			// document do not interfere.
			Element sigValueElem = (Element)sigElem.getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNATUREVALUE).item(0);
			byte[] sigValue = rawSignature;
			if (_cert.getPublicKey() instanceof ECPublicKey) {
				ECPublicKey ecKey = (ECPublicKey)_cert.getPublicKey();
				// An EC public key carries a DER-encoded signature, but XMLDSIG expects r and s as
				// two fixed-width big-endian numbers. Each half is the curve's field size rounded
				// up to whole bytes. For example, P-256 gives (256+7)/8 = 32 bytes per half, and
				// P-521 gives (521+7)/8 = 66.
				int rawLen = (ecKey.getParams().getCurve().getField().getFieldSize() + 7) / 8;
				sigValue = SignatureECDSA.convertASN1toXMLDSIG(rawSignature, rawLen);
			}
			sigValueElem.setTextContent(XMLUtils.encodeToString(sigValue));

			return doc;			
		} catch (Exception e) {
			_logger.error("Signieren eines Dokuments mit Apache-XmlSec", e);
			throw new XmlSecException("Fehler beim Signieren eines Dokuments mit Apache-XmlSec", e);
		}
	}
}
