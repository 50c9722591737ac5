/*
 * Builds throwaway key pairs and X.509 certificates for tests: RSA with 2048 bits or EC on
 * secp256r1. The certificates are valid from one minute before creation until one day after it.
 */
package de.prinelix;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Keys and certificates made with BouncyCastle for the tests. */
public class TestCerts {
	public static final String CA_NAME = "CN=Probe CA,O=Probe,C=DE";

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		return kpg.generateKeyPair();
	}

	public static KeyPair ec() throws Exception {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
		kpg.initialize(new ECGenParameterSpec("secp256r1"));
		return kpg.generateKeyPair();
	}

	/** A certificate for the subject's key, signed by the issuer's key; keyUsage 0 leaves the extension out. */
	public static X509Certificate cert(String subject, KeyPair kp, String issuer, PrivateKey issuerKey, int keyUsage)
			throws Exception {
		// The serial comes from the nanosecond clock, so certificates made in one run get
		// different serials. Because validity starts a minute back, a check made right after
		// creation already falls inside the period.
		JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
				BigInteger.valueOf(System.nanoTime()), new Date(System.currentTimeMillis() - 60000),
				new Date(System.currentTimeMillis() + 86400000L), new X500Name(subject), kp.getPublic());
		// keyUsage is a bit mask of KeyUsage flags, and 0 means no extension. When the extension
		// is added, it is marked critical.
		if (keyUsage != 0) {
			builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
		}
		// The algorithm follows the issuer's key, not the subject's, so an EC subject certified by
		// an RSA issuer is signed with SHA256withRSA.
		String alg = issuerKey.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256withRSA";
		return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder(alg).build(issuerKey)));
	}

	/**
	 * Issuer and subject are the same name, and the certificate is signed with its own private key
	 * without a keyUsage extension.
	 */
	public static X509Certificate selfSigned(String subject, KeyPair kp) throws Exception {
		return cert(subject, kp, subject, kp.getPrivate(), 0);
	}
}
