/*
 * Checks that LocalSignService, given a fresh self-signed RSA certificate and key, produces
 * signatures its own verify accepts for the signed bytes. Verify must reject bytes that differ in
 * one digit, both for a raw signature and for CMS signed data.
 */
package de.prinelix.xmlsec;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.prinelix.TestCerts;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.junit.jupiter.api.Test;

class LocalSignServiceTest {
	static final byte[] DATA = "Betrag: 42".getBytes(StandardCharsets.UTF_8);
	static final byte[] CHANGED = "Betrag: 43".getBytes(StandardCharsets.UTF_8);

	static LocalSignService service() throws Exception {
		KeyPair keys = TestCerts.rsa();
		LocalSignService service = new LocalSignService();
		service.setCert(TestCerts.selfSigned("CN=Max Muster", keys));
		service.setPrivateKey(keys.getPrivate());
		return service;
	}

	@Test
	void rawSignature() throws Exception {
		LocalSignService service = service();
		byte[] sig = service.sign(DATA, null, null);
		assertTrue(service.verify(DATA, sig));
		assertFalse(service.verify(CHANGED, sig));
	}

	@Test
	void cmsSignature() throws Exception {
		LocalSignService service = service();
		CMSSignedData signed = new CMSSignedData(service.signCMS(DATA, null, null));
		assertTrue(service.verify(signed));
		// The original signed structure is reattached to changed content, so only the content
		// differs and verification must fail.
		assertFalse(service.verify(new CMSSignedData(new CMSProcessableByteArray(CHANGED), signed.toASN1Structure())));
	}
}
