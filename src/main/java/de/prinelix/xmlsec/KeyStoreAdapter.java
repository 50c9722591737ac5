package de.prinelix.xmlsec;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Zugriff auf Zertifikate und private Schlüssel eines Keystores.
 */
public class KeyStoreAdapter {
	private static final Logger _logger = LogManager.getLogger(KeyStoreAdapter.class);

	private final KeyStore _keyStore;

	/**
	 * Only the factory methods call this, always with a keystore that has loaded.
	 */
	private KeyStoreAdapter(KeyStore keyStore) {
		_keyStore = keyStore;
	}

	/**
	 * Öffnet einen JKS-Keystore aus einer Datei.
	 * 
	 * @return der Adapter oder null, falls der Keystore nicht geöffnet werden kann
	 */
	public static KeyStoreAdapter getInstance(File ksFile, char[] pw) {
		// Type JKS and provider SUN are fixed here; the stream is closed after loading.
		try (InputStream in = new FileInputStream(ksFile)) {
			return getInstance(ksFile.getAbsolutePath(), in, pw, "JKS", "SUN");
		} catch (Exception e) {
			_logger.error("Fehler beim Öffnen des Keystore: " + ksFile.getAbsolutePath(), e);
			return null;
		}
	}

	/**
	 * Öffnet einen Keystore aus einem Stream.
	 * 
	 * @return der Adapter oder null, falls der Keystore nicht geöffnet werden kann
	 */
	public static KeyStoreAdapter getInstance(String ksName, InputStream in, char[] pw, String ksType, String provider) {
		try {
			// Any failure, such as an unknown type, an unknown provider, a wrong password or
			// corrupt data, gives null.
			KeyStore ks = KeyStore.getInstance(ksType, provider);
			ks.load(in, pw);
			return new KeyStoreAdapter(ks);
		} catch (Exception e) {
			_logger.error("Fehler beim Öffnen des Keystore: " + ksName, e);
			return null;
		}
	}

	public X509Certificate getCertificate(String alias) throws XmlSecException {
		try {
			// An unknown alias gives null; a certificate that is not X.509 fails the cast and
			// becomes XmlSecException.
			return (X509Certificate) _keyStore.getCertificate(alias);
		} catch (Exception e) {
			throw new XmlSecException("Zertifikat nicht lesbar: " + alias, e);
		}
	}

	public KeyStore.PrivateKeyEntry getPrivateKeyEntry(String alias, char[] pw) throws XmlSecException {
		try {
			// An unknown alias gives null; a wrong password or an entry of another kind becomes
			// XmlSecException.
			return (KeyStore.PrivateKeyEntry) _keyStore.getEntry(alias, new KeyStore.PasswordProtection(pw));
		} catch (Exception e) {
			throw new XmlSecException("Privater Schlüssel nicht lesbar: " + alias, e);
		}
	}

	/**
	 * @return der Alias des ersten Schlüsseleintrags oder null
	 */
	public String getKeyAlias() throws XmlSecException {
		try {
			// Alias order is the keystore's own, so with several key entries this code does not
			// fix which one is chosen.
			for (String alias : Collections.list(_keyStore.aliases())) {
				if (_keyStore.isKeyEntry(alias)) {
					return alias;
				}
			}
			// A store with only certificate entries gives null.
			return null;
		} catch (Exception e) {
			throw new XmlSecException("Keystore nicht lesbar", e);
		}
	}
}
