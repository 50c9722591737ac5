package de.prinelix.xmlsec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.TestCerts;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Tests the shared XmlSecSignFassade singleton: signatures made with a key set directly, with
 * PKCS#12 and JKS key stores, with one-off keys, under an element chosen by XPath, and through a
 * local signing service with RSA and EC keys. The helpers below locate a signature by Id and
 * verify it against the certificate expected to have signed it. The facade keeps its key and
 * format settings between tests, so most tests set the key they need first. Tests that switch the
 * format or user.home put them back in finally.
 */
class XmlSecSignFassadeTest {
	static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";

	/**
	 * This is the shared singleton, so settings made in one test persist into the next, and the
	 * errors test clears private fields on it directly.
	 */
	static XmlSecSignFassade fassade;
	static KeyPair keys;
	static X509Certificate cert;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() throws Exception {
		fassade = XmlSecSignFassade.getInstance();
		keys = TestCerts.rsa();
		cert = TestCerts.selfSigned("CN=Max Muster,O=Probe,C=DE", keys);
	}

	/**
	 * Namespace-aware parsing is required, because the lookups below by namespace URI would find
	 * nothing otherwise.
	 */
	static Document parse(String xml) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Returns the ds:Signature whose Id attribute equals sigID, or null if there is none. This
	 * picks the right one when a document holds several signatures.
	 */
	static Element signature(Document doc, String sigID) {
		NodeList sigs = doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature");
		for (int i = 0; i < sigs.getLength(); i++) {
			if (sigID.equals(((Element) sigs.item(i)).getAttribute("Id"))) {
				return (Element) sigs.item(i);
			}
		}
		return null;
	}

	/** checks the signature with Santuario against the signer's certificate */
	static boolean valid(Document doc, String sigID, X509Certificate signer) throws Exception {
		return new XMLSignature(signature(doc, sigID), "").checkSignatureValue(signer);
	}

	/**
	 * Returns the first element with this namespace and local name in document order, or null when
	 * there is none.
	 */
	static Element first(Document doc, String ns, String name) {
		return (Element) doc.getElementsByTagNameNS(ns, name).item(0);
	}

	/**
	 * Writes a PKCS#12 store with a single key entry under the alias signer. The certificates
	 * passed in become that entry's chain, leaf first.
	 */
	File p12(KeyPair kp, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("signer", kp.getPrivate(), "geheim".toCharArray(), chain);
		File file = dir.resolve("signer.p12").toFile();
		try (OutputStream out = new FileOutputStream(file)) {
			ks.store(out, "geheim".toCharArray());
		}
		return file;
	}

	@Test
	void signWithPrivateKey() throws Exception {
		fassade.setSignInfos(cert, keys.getPrivate());
		Document doc = parse("<Rechnung><Betrag>42</Betrag></Rechnung>");
		fassade.signiere(doc, null, null, "S1");
		assertTrue(valid(doc, "S1", cert));

		// a second signature leaves the first valid
		fassade.signiere(doc, null, null, "S2");
		assertTrue(valid(doc, "S1", cert));
		assertTrue(valid(doc, "S2", cert));

		// The first child of the root is the Betrag element, because the parsed string has no
		// whitespace. Changing its text must invalidate S1, which shows the signature covers the
		// content.
		doc.getDocumentElement().getFirstChild().setTextContent("43");
		assertFalse(valid(doc, "S1", cert));
	}

	@Test
	void keyStoreInEidasAndPlainFormat() throws Exception {
		KeyPair caKeys = TestCerts.rsa();
		X509Certificate ca = TestCerts.selfSigned(TestCerts.CA_NAME, caKeys);
		KeyPair kp = TestCerts.rsa();
		X509Certificate leaf = TestCerts.cert("CN=Erika Muster,C=DE", kp, TestCerts.CA_NAME, caKeys.getPrivate(), 0);
		// The store's chain holds both the leaf and the CA certificate, and loadSignInfos reports
		// success as true.
		assertTrue(fassade.loadSignInfos(p12(kp, leaf, ca), "geheim".toCharArray()));

		Document doc = parse("<Rechnung/>");
		fassade.signiere(doc, null, null, "E1");
		// The signature verifies against the leaf, not the CA, so the key entry of the store was
		// used.
		assertTrue(valid(doc, "E1", leaf));
		// Two ds:X509Certificate elements show that the whole chain, leaf and CA, is embedded in
		// the signature.
		assertEquals(2, doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "X509Certificate").getLength());
		assertNotNull(first(doc, XADES, "SigningCertificateV2"));
		// IssuerSerialV2 holds Base64 DER of an ASN.1 IssuerSerial. Its first general name must
		// equal the encoded issuer DN of the leaf, that is, the CA name.
		IssuerSerial issuerSerial = IssuerSerial.getInstance(Base64.getDecoder().decode(first(doc, XADES, "IssuerSerialV2").getTextContent()));
		assertArrayEquals(leaf.getIssuerX500Principal().getEncoded(), issuerSerial.getIssuer().getNames()[0].getName().toASN1Primitive().getEncoded());
		String refId = first(doc, Constants.SignatureSpecNS, "Reference").getAttribute("Id");
		// DataObjectFormat points at the Reference through a '#' fragment of the Reference's Id,
		// which ties the format entry to the signed data.
		assertEquals("#" + refId, first(doc, XADES, "DataObjectFormat").getAttribute("ObjectReference"));

		// With the eIDAS format off, the signature carries SigningCertificate and a plain
		// ds:X509IssuerName. The flag is reset in finally because the singleton keeps it.
		fassade.setUseEIDASFormat(false);
		try {
			doc = parse("<Rechnung/>");
			fassade.signiere(doc, null, null, "P1");
			assertTrue(valid(doc, "P1", leaf));
			assertNotNull(first(doc, XADES, "SigningCertificate"));
			assertEquals(leaf.getIssuerX500Principal().getName(),
					first(doc, Constants.SignatureSpecNS, "X509IssuerName").getTextContent());
		} finally {
			fassade.setUseEIDASFormat(true);
		}
	}

	@Test
	void oneOffKeyIsForgottenAfterTheCall() throws Exception {
		KeyPair kp = TestCerts.rsa();
		X509Certificate storeCert = TestCerts.selfSigned("CN=Store,C=DE", kp);
		// a key set with setSignInfos is still held when the store is loaded
		fassade.setSignInfos(cert, keys.getPrivate());
		fassade.loadSignInfos(p12(kp, storeCert), "geheim".toCharArray());

		Document doc = parse("<Rechnung/>");
		fassade.signiere(doc, null, null, "O1", cert, keys.getPrivate());
		fassade.signiere(doc, null, null, "O2");
		// O2 is signed with the store key, so neither the key from setSignInfos nor the one-off
		// key given for O1 signs a call made without a key.
		assertTrue(valid(doc, "O1", cert));
		assertTrue(valid(doc, "O2", storeCert));

		// a held bare key comes back after a one-off key entry
		fassade.setSignInfos(cert, keys.getPrivate());
		fassade.signiere(doc, null, null, "O3", storeCert, new KeyStore.PrivateKeyEntry(kp.getPrivate(), new Certificate[] { storeCert }));
		fassade.signiere(doc, null, null, "O4");
		assertTrue(valid(doc, "O3", storeCert));
		// The store's key entry was used for O3 only.
		assertTrue(valid(doc, "O4", cert));
	}

	@Test
	void signatureUnderElementOfXPath() throws Exception {
		fassade.setSignInfos(cert, keys.getPrivate());
		Document doc = parse("<Rechnung><Kopf/><Daten>1</Daten></Rechnung>");
		// The XPath selects the element the signature goes under, and the signature still verifies
		// over the document.
		fassade.signiere(doc, "/Rechnung/Kopf", null, "X1");
		assertEquals("Kopf", signature(doc, "X1").getParentNode().getLocalName());
		assertTrue(valid(doc, "X1", cert));
	}

	@Test
	void defaultStoreInUserHome() throws Exception {
		KeyStore ks = KeyStore.getInstance("JKS");
		ks.load(null, null);
		// init without arguments finds this store below user.home under this alias and with these
		// passwords, as the D1 assertion shows.
		ks.setKeyEntry("asys", keys.getPrivate(), "KEY_PASSWORD".toCharArray(), new Certificate[] { cert });
		Path store = Files.createDirectories(dir.resolve("Asys")).resolve("mbs.jks");
		try (OutputStream out = Files.newOutputStream(store)) {
			ks.store(out, "KEYSTORE_PASSWORD".toCharArray());
		}
		String home = System.getProperty("user.home");
		// user.home is a JVM-wide property, so it is restored in finally.
		System.setProperty("user.home", dir.toString());
		try {
			// A different certificate and key are set first, so D1 verifying with cert shows that
			// init replaced them with the store's entry.
			fassade.setSignInfos(TestCerts.selfSigned("CN=Other", keys), TestCerts.rsa().getPrivate());
			assertTrue(fassade.init());
			Document doc = parse("<Rechnung/>");
			fassade.signiere(doc, null, null, "D1");
			assertTrue(valid(doc, "D1", cert));

			// Overwriting the store with three bytes that are not a key store makes init return
			// false instead of throwing.
			Files.write(store, new byte[] { 1, 2, 3 });
			assertFalse(fassade.init());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	void errors() throws Exception {
		// A null document is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> fassade.signiere(null, null, null, "F1"));

		// a facade that holds no certificate
		Field certField = XmlSecSignFassade.class.getDeclaredField("_cert");
		// Reflection clears the private certificate field to reach the state in which signing must
		// fail with XmlSecException.
		certField.setAccessible(true);
		certField.set(fassade, null);
		assertThrows(XmlSecException.class, () -> fassade.signiere(parse("<Rechnung/>"), null, null, "F2"));

		// a facade that holds a certificate but no key
		certField.set(fassade, cert);
		// Both the bare key field and the key entry field are cleared, so the facade holds a
		// certificate but no key of either kind.
		for (String name : new String[] { "_pk", "_pke" }) {
			Field keyField = XmlSecSignFassade.class.getDeclaredField(name);
			keyField.setAccessible(true);
			keyField.set(fassade, null);
		}
		Document doc = parse("<Rechnung/>");
		assertThrows(XmlSecException.class, () -> fassade.signiere(doc, null, null, "F3"));
		// The failed attempt must leave the document untouched: the empty root element still has
		// no children.
		assertFalse(doc.getDocumentElement().hasChildNodes());
	}

	@Test
	void signRemoteWithRsaAndEcKeys() throws Exception {
		KeyPair ecKeys = TestCerts.ec();
		// Each case pairs a key pair, its certificate, the algorithm name the service is told to
		// use, and the matching XML signature algorithm URI passed to signRemote.
		Object[][] cases = {
			{ keys, cert, "SHA256withRSA", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256 },
			{ ecKeys, TestCerts.selfSigned("CN=EC", ecKeys), "SHA256withECDSA", XMLSignature.ALGO_ID_SIGNATURE_ECDSA_SHA256 },
		};
		for (Object[] c : cases) {
			LocalSignService rss = new LocalSignService();
			rss.setCert((X509Certificate) c[1]);
			rss.setPrivateKey(((KeyPair) c[0]).getPrivate());
			rss.setSignatureAlgorithmName((String) c[2]);
			Document doc = parse("<Rechnung/>");
			// The signature is made through the service rather than a key held by the facade, and
			// each case must verify against its own certificate.
			fassade.signRemote(doc, null, "R1", rss, null, null, (String) c[3]);
			assertTrue(valid(doc, "R1", (X509Certificate) c[1]), (String) c[2]);
		}
	}
}
