/*
 * Wraps an X.509 certificate and, at construction, precomputes a fixed set of labelled, readable
 * attributes in a map read through getKeys() and getValue(). These cover subject, issuer,
 * validity, serial number, algorithms, key usage, and SHA1 and MD5 thumbprints. The static helpers
 * that fill the map (key usage names, public key size, hex thumbprints) can also be called on any
 * certificate directly.
 */
package de.prinelix.util;

import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.interfaces.DHPublicKey;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X509CertWrapper {
    private static final Logger _logger = LogManager.getLogger(X509CertWrapper.class);

    private X509Certificate _cert = null;
    /**
     * Keyed by display label; it stays empty when the wrapper is built with a null certificate.
     */
    private Map<String, String> _attrs = new Hashtable<String, String>(12);

    public static int KEY_USAGE_INDEX_SIGNATURE = 1;

    /**
     * Names indexed like the boolean array from getKeyUsage(), with index 0 being
     * digitalSignature.
     */
    final public static String[] KEY_USAGE = {
        "digitalSignature", "nonRepudiation", "keyEncipherment", "dataEncipherment",
        "keyAgreement", "keyCertSign", "cRLSign", "encipherOnly", "decipherOnly" };

    public X509CertWrapper( X509Certificate cert ) {
        _cert = cert;
        if( _cert != null ) {
            _attrs.put("Subject", _cert.getSubjectX500Principal().getName());
            _attrs.put("Issuer",  _cert.getIssuerX500Principal().getName());
            // The dates are formatted without time, in the default locale's date style.
            _attrs.put("Valid Not Before", SimpleDateFormat.getDateInstance().format( _cert.getNotBefore()));
            _attrs.put("Valid Not After",  SimpleDateFormat.getDateInstance().format( _cert.getNotAfter() ));
            _attrs.put("Version",          Integer.toString(_cert.getVersion()));
            _attrs.put("Serial Number",    _cert.getSerialNumber().toString());
            _attrs.put("Signature Algorithm", _cert.getSigAlgName());
            _attrs.put("Public Key",       getPublicKeyAlgorithm(_cert));
            _attrs.put("Key Usage",        getKeyUsage(_cert));
            _attrs.put("Thumbprint (SHA1)", getThumbprint(_cert, "SHA1"));
            _attrs.put("Thumbprint (MD5)",  getThumbprint(_cert, "MD5"));
        } // if
    } // X509CertWrapper

    /**
     * returns an ordered alphabetically String array containing all
     * keys
     */
    public String[] getKeys() {
        // Sorting gives a fixed order, since Hashtable iteration order is unspecified.
        String[] keys = _attrs.keySet().toArray( new String[0] );
        Arrays.sort( keys );
        return keys;
    } // getKeys

    /**
     * returns the value for the given key
     */
    public String getValue( String key ) {
        return _attrs.get( key );
    } // getValue

    /**
     * returns the KeyUsage values of the certificate as comma separated String
     */
    public static String getKeyUsage( X509Certificate cert ) {
        // A null array, meaning there is no key usage extension, yields an empty string, and flags
        // beyond the ninth name are skipped; e.g. flags true at 0 and 2 give "digitalSignature,
        // keyEncipherment".
        boolean[] ku = cert.getKeyUsage();
        StringBuffer buf = new StringBuffer();
        if( ku != null ) {
            for( int i=0; i<ku.length; ++i ) {
                if( ( i < KEY_USAGE.length ) && ( ku[i] ) ) {
                    if( buf.length() > 0 ) {
                        buf.append( ", " );
                    }
                    buf.append( KEY_USAGE[i] );
                }
            } // for
        } // if

        return buf.toString();
    } // getKeyUsage

    /**
     * returns the thumbprint of the certificate, computed with the given digest
     * algorithm, as hex encoded string of bytes
     * @return hex encoded string of thumbprint
     */
    public static String getThumbprint( X509Certificate cert, String algorithm ) {
        String retVal = "";
        try {
            MessageDigest md = MessageDigest.getInstance( algorithm );
            byte[] data = cert.getEncoded();
            byte[] digest = md.digest( data );
            // On any failure, for instance an unknown algorithm name, the error is logged and an
            // empty string is returned.
            retVal = toHexString( digest );
        } catch( Exception ex ) {
            _logger.error( "error generating digest", ex );
        }
        return retVal;
    } // getThumbprint

    public static String getPublicKeyAlgorithm( X509Certificate cert ) {

        PublicKey publicKey = cert.getPublicKey();

        int keyLength = -1;

        // Key size is the bit length of the RSA modulus or of the DSA or DH prime; any other key
        // type is reported as -1, e.g. "EC (-1)".
        if ( publicKey instanceof RSAPublicKey ) {
            keyLength = ( (RSAPublicKey) publicKey).getModulus().bitLength();
        }
        else if ( publicKey instanceof DSAPublicKey ) {
            keyLength = ( (DSAPublicKey) publicKey).getParams().getP().bitLength();
        }
        else if ( publicKey instanceof DHPublicKey ) {
            keyLength = ( (DHPublicKey) publicKey).getParams().getP().bitLength();
        }

        return publicKey.getAlgorithm()
        + " ("
        + Integer.toString( keyLength )
            + ")";
    } // getPublicKeyAlgorithm

    /**
     * returns a string with the Hex-Codes of the given byte array.
     * Delimiters between the bytes are blanks.
     * @param b byte array to be converted
     */
    public static String toHexString( byte[] b ) {
        StringBuffer buf = new StringBuffer();

        // Every byte, including the last, is followed by a blank, e.g. {0x0A, 0xFF} gives "0A FF
        // ".
        for( int i=0; i<b.length; ++i ) {
            buf.append( toHexString( b[i] ));
            buf.append( " ");
        }

        return buf.toString();
    } // toHexString

    /**
     * returns the hex-code of the given byte
     */
    public static String toHexString( byte b ) {
        // Rebuilds the unsigned value: for -1 the low seven bits give 127, and adding 128 gives
        // 255, printed "FF". Values below 16 get a leading zero, so 10 becomes "0A".
        int value = ( b & 0x7F ) + ( (b < 0) ? 128 : 0 );
        String ret = (value < 16) ? "0" : "";
        ret += Integer.toHexString(value).toUpperCase();

        return ret;
    } // toHexString

    /**
     * Reads the flag at KEY_USAGE_INDEX_SIGNATURE, index 1, which KEY_USAGE names nonRepudiation.
     * The result is false for a null certificate, a missing extension or an array of length 1 or
     * less.
     */
    public static boolean isKeyUsageSignature( X509Certificate cert ) {
        boolean retVal = false;
        if( cert != null ) {
            boolean[] keyUsage = cert.getKeyUsage();
            if( (keyUsage != null) && ( keyUsage.length > KEY_USAGE_INDEX_SIGNATURE ) ) {
                retVal = keyUsage[ KEY_USAGE_INDEX_SIGNATURE ];
            }
        } else {
            _logger.warn( "cert is null !" );
        }
        return retVal;
    } // isKeyUsageSignature

} // X509CertWrapper
