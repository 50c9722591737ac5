/*
 * Signs and verifies with a certificate and private key held in memory, which must be set through
 * the setters before use. The algorithm is signatureAlgorithmName when set, otherwise the
 * signature algorithm named in the certificate itself, so sign and verify(byte[], byte[]) agree as
 * long as neither value changes in between. sign returns a raw signature value, signCMS wraps the
 * input in a CMS SignedData structure with the certificate embedded, and verify(CMSSignedData)
 * checks such a structure against the certificates it carries.
 */
package de.prinelix.xmlsec;

import de.prinelix.error.ITUException;

import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.Store;

public class LocalSignService implements RemoteSignService {
	private static final Logger LOGGER = LogManager.getLogger();

	private X509Certificate cert;
	private PrivateKey privateKey;
	private String signatureAlgorithmName;

	@Override
	public X509Certificate getCert() {
		return cert;
	}

	public void setCert(X509Certificate cert) {
		this.cert = cert;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}

	public void setPrivateKey(PrivateKey privateKey) {
		this.privateKey = privateKey;
	}

	public String getSignatureAlgorithmName() {
		return signatureAlgorithmName;
	}

	public void setSignatureAlgorithmName(String signatureAlgorithmName) {
		this.signatureAlgorithmName = signatureAlgorithmName;
	}

	public byte[] signCMS(byte[] digestToSign, char[] certPin, String otp) throws ITUException {
		try {
			List<X509Certificate> certList = new ArrayList<X509Certificate>();
			CMSProcessableByteArray content = new CMSProcessableByteArray(digestToSign);
			certList.add(cert);

//create cert store
			JcaCertStore store = new JcaCertStore(certList);

//create generator
			CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
			// The fallback cert.getSigAlgName() is the algorithm the issuer used on the
			// certificate, for example SHA256withRSA; it must suit the type of privateKey,
			// otherwise building the signer throws and the error surfaces as ITUException.
			ContentSigner signer = new JcaContentSignerBuilder(
					signatureAlgorithmName != null ? signatureAlgorithmName : cert.getSigAlgName()).build(privateKey);
			// The signer info generator digests the content itself, so digestToSign is handled as
			// plain content and hashed again inside the CMS structure.
			gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(signer, cert));
			gen.addCertificates(store);

//write signature to byte array
			CMSSignedData signedData = gen.generate(content, true);
			// generate(content, true) encapsulates the input bytes, so the encoded result carries
			// the content and needs no detached data to verify.
			return signedData.getEncoded();
		} catch (Exception e) {
			throw new ITUException("error signing hash", e);
		}
	}

	/**
	 * Returns true as soon as one signer verifies against the first certificate in the structure
	 * matching its signer ID; exceptions from a signer's check are printed and the loop moves on,
	 * and a structure with no signers gives false.
	 */
	public boolean verify(CMSSignedData cmsSignedData) {
		boolean retVal = false;

		// Verify PKCS#7 signature
		Store<X509CertificateHolder> certStore = cmsSignedData.getCertificates();
		SignerInformationStore signers = cmsSignedData.getSignerInfos();
		Collection<SignerInformation> c = signers.getSigners();

		Iterator<SignerInformation> it = c.iterator();
		while (it.hasNext()) {
			SignerInformation signer = it.next();

			Collection<X509CertificateHolder> certCollection = certStore.getMatches(signer.getSID());
			Iterator<X509CertificateHolder> certIt = certCollection.iterator();
			X509CertificateHolder certHolder = certIt.next();

			try {
				if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certHolder))) {
					retVal = true;
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return retVal;
	}

	@Override
	public byte[] sign(byte[] dataToSign, char[] certPin, String otp) throws ITUException {
		try {
			Signature signature = Signature.getInstance(
					signatureAlgorithmName != null ? signatureAlgorithmName : cert.getSigAlgName());

			// Produces a bare signature value over dataToSign, with no CMS wrapping and no
			// certificate attached.
			signature.initSign(privateKey);
			signature.update(dataToSign);
			return signature.sign();
		} catch (Exception e) {
			LOGGER.error("error signing data", e);
			throw new ITUException("error signing data", e);
		}
	}

	public boolean verify(byte[] dataToVerify, byte[] rawSignature) throws ITUException {
		try {
			Signature signature = Signature.getInstance(
					signatureAlgorithmName != null ? signatureAlgorithmName : cert.getSigAlgName());

			// Checks with the public key of cert, the counterpart of privateKey used by sign; any
			// failure to set up the check is wrapped in ITUException rather than returned as
			// false.
			signature.initVerify(cert);
			signature.update(dataToVerify);
			return signature.verify(rawSignature);
		} catch (Exception e) {
			throw new ITUException("error signing data", e);
		}
	}
}
