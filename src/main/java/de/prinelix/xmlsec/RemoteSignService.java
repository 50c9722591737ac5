/*
 * Contract for a signer that exposes its certificate and signs bytes given a password and a
 * one-time code.
 */
package de.prinelix.xmlsec;

import de.prinelix.error.ITUException;

import java.security.cert.X509Certificate;

public interface RemoteSignService {
	public byte[] sign(byte[] toSign, char[] password, String otp) throws ITUException;

	public X509Certificate getCert() throws ITUException;
}
