/*
 * Checks the X.509 helpers against one RSA certificate that a test CA issues with the
 * digitalSignature and nonRepudiation key usages, built once for all tests. It covers common-name,
 * e-mail and DN-attribute extraction from Base64, DER and certificate input, T.61 decoding, the
 * labelled summary of the wrapper and the signature key-usage check.
 */
package de.prinelix.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.TestCerts;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class X509CertTest {
    static X509Certificate cert;

    @BeforeAll
    static void setUp() throws Exception {
        KeyPair caKeys = TestCerts.rsa();
        // The subject includes an e-mail attribute and the key usage combines two flags. Both are
        // needed by the e-mail and key-usage assertions below.
        cert = TestCerts.cert("E=max@example.de,CN=Max Muster,O=Probe,C=DE", TestCerts.rsa(), TestCerts.CA_NAME,
                caKeys.getPrivate(), KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
    } // setUp

    @Test
    void commonNames() throws Exception {
        byte[] der = cert.getEncoded();
        // The MIME encoder inserts line breaks, so the string variant of the helper must cope with
        // breaks inside its Base64 input.
        String base64 = Base64.getMimeEncoder().encodeToString(der);

        assertEquals("Max Muster", X509CertHelper.extractCommonName(base64));
        assertEquals("Max Muster", X509CertHelper.extractCommonName(der));
        assertEquals("Max Muster", X509CertHelper.extractCommonName(cert));
        assertEquals("Probe CA", X509CertHelper.extractIssuerCommonName(base64));
        assertEquals("Probe CA", X509CertHelper.extractIssuerCommonName(der));
        assertEquals("Probe CA", X509CertHelper.extractIssuerCommonName(cert));

        // Bad input does not throw here. Unparsable text gives the fixed "no name", while an
        // unparsable byte array gives a message starting with #FEHLER:.
        assertEquals("no name", X509CertHelper.extractCommonName("kein Zertifikat"));
        assertTrue(X509CertHelper.extractIssuerCommonName(new byte[] { 1, 2, 3 }).startsWith("#FEHLER: "));
    } // commonNames

    @Test
    void emailAndAttributesOfTheName() {
        assertEquals("max@example.de", X509CertHelper.extractSubjectEMail(cert));
        String dn = cert.getSubjectX500Principal().getName();
        assertEquals("Probe", X509CertHelper.extractAttributeFromDN(dn, "O"));
        // A missing attribute yields an empty string, not null, and an escaped comma is kept in
        // the returned value.
        assertEquals("", X509CertHelper.extractAttributeFromDN(dn, "OU"));
        // a comma escaped inside a value
        assertEquals("Muster\\, Max", X509CertHelper.extractAttributeFromDN("CN=Muster\\, Max,O=Probe", "CN"));
        // The escaped comma inside the CN must not split the name, so O is still found after it.
        assertEquals("Probe", X509CertHelper.extractAttributeFromDN("CN=Muster\\, Max,O=Probe", "O"));
    } // emailAndAttributesOfTheName

    @Test
    void decodeT61() {
        // A diacritic prefix character merges with the letter after it into one precomposed
        // letter, and other mapped characters are replaced one for one, as the expected value
        // shows.
        assertEquals("M\u00fcnchen # Stra\u00dfe \u00e9t\u00e9", X509CertHelper.decodeT61("M\u00c8unchen \u00a6 Stra\u00fbe \u00c2et\u00c2e"));
        // an escape byte with no listed follower or at the end, and other Latin-1 letters, stay as they are
        assertEquals("\u00c8x \u00f6\u00c8", X509CertHelper.decodeT61("\u00c8x \u00f6\u00c8"));
    } // decodeT61

    @Test
    void certificateSummary() throws Exception {
        X509CertWrapper wrapper = new X509CertWrapper(cert);
        // getKeys returns the summary labels in alphabetical order, so this array also fixes their
        // order.
        assertArrayEquals(new String[] { "Issuer", "Key Usage", "Public Key", "Serial Number", "Signature Algorithm",
                "Subject", "Thumbprint (MD5)", "Thumbprint (SHA1)", "Valid Not After", "Valid Not Before", "Version" },
                wrapper.getKeys());
        assertEquals(cert.getSubjectX500Principal().getName(), wrapper.getValue("Subject"));
        assertEquals("digitalSignature, nonRepudiation", wrapper.getValue("Key Usage"));
        // The public key is shown as the algorithm name with the key size in bits.
        assertEquals("RSA (2048)", wrapper.getValue("Public Key"));
        byte[] sha1 = MessageDigest.getInstance("SHA1").digest(cert.getEncoded());
        assertEquals(X509CertWrapper.toHexString(sha1), wrapper.getValue("Thumbprint (SHA1)"));
        // Twenty bytes are written as uppercase hex pairs, each followed by a space, including
        // after the last pair.
        assertTrue(wrapper.getValue("Thumbprint (SHA1)").matches("([0-9A-F]{2} ){20}"));
    } // certificateSummary

    @Test
    void keyUsageSignature() throws Exception {
        KeyPair kp = TestCerts.rsa();
        assertTrue(X509CertWrapper.isKeyUsageSignature(cert));
        // digitalSignature alone is not enough: a certificate without nonRepudiation is rejected.
        // A null certificate gives false instead of an exception.
        assertFalse(X509CertWrapper.isKeyUsageSignature(
                TestCerts.cert("CN=Ohne", kp, "CN=Ohne", kp.getPrivate(), KeyUsage.digitalSignature)));
        assertFalse(X509CertWrapper.isKeyUsageSignature(null));
    } // keyUsageSignature

} // X509CertTest
