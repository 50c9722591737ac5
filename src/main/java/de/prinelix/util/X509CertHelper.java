package de.prinelix.util;

import de.consist.bmu.rule.util.CertUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Certificate name helpers plus a T.61 decoding table loaded from the classpath.
 */
public class X509CertHelper {
    public final static String  SYSCONF_CHARMAP         = "X509CertHelper.charMapFile";
    private final static String T_61_ENCODING_FILE      = "/de/prinelix/res/t.61.enc";

    private static Logger _logger = LogManager.getLogger(X509CertHelper.class);

    private static Map<Byte, Map<Byte, Character>> _t61_encoding_map = null;

    /**
     * returns the common name of the certificate
     */
    public static String extractCommonName(final String cert) {
        // Returned when the certificate cannot be parsed or read.
        String retVal = "no name";

        try {
            retVal = CertUtils.getSubjectCN(CertUtils.getX509CertificateFromBase64(cert));
        } catch (Exception ex) {
            _logger.error("extractCommonName", ex);
        }

        return retVal;
    } // extractCommonName

    /**
     * returns the common name of the certificate
     */
    public static String extractCommonName(final byte[] cert) {
        String retVal = "no name";

        try {
            retVal = CertUtils.getSubjectCN(CertUtils.getX509Certificate(cert));
        } catch (Exception ex) {
            _logger.error("extractCommonName", ex);
        }

        return retVal;
    } // extractCommonName

    /**
     * returns the common name of the certificate
     */
    public static String extractCommonName(X509Certificate cert) {
        String retVal = "no name";

        try {
            retVal = CertUtils.getSubjectCN(cert);
        } catch (Exception ex) {
            _logger.error("extractCommonName", ex);
        }

        return retVal;
    } // extractCommonName

    /**
     * This extracts the common name from the issuer X500 distinguished name and
     * returns the result.
     * 
     * @param cert
     *            a <code>X509Certificate</code> to check for the common name
     *            contained in the issuer distinguished name
     * 
     * @return the common name in the issuer distinguished name, or an error
     *         text starting with "#FEHLER: " if it cannot be extracted
     */
    public static String extractIssuerCommonName(X509Certificate cert) {
        // Unlike the string overload, failure returns an error text, not "no name".
        String retVal = null;

        try {
            retVal = CertUtils.getIssuerCN(cert);
        } catch (Exception ex) {
            retVal = "#FEHLER: " + ex.getMessage();
            _logger.error("<extractIssuerCommonName>", ex);
        }

        return retVal;
    } // extractIssuerCommonName

    public static String extractIssuerCommonName(final byte[] cert) {
        String retVal = null;

        try {
            retVal = CertUtils.getIssuerCN(CertUtils.getX509Certificate(cert));
        } catch (Exception ex) {
            retVal = "#FEHLER: " + ex.getMessage();
            _logger.error("<extractIssuerCommonName>", ex);
        }

        return retVal;
    }

    public static String extractIssuerCommonName(final String cert) {
        String retVal = "no name";

        try {
            retVal = CertUtils.getIssuerCN(CertUtils.getX509CertificateFromBase64(cert));
        } catch (Exception ex) {
            _logger.error("extractCommonName", ex);
        }

        return retVal;
    }

    /**
     * loads the t.61 escape code table once and returns it
     */
    public static synchronized Map<Byte, Map<Byte, Character>> getT61CharMap() {
        // Synchronized, so a concurrent caller waits until the map is filled.
        if (_t61_encoding_map == null) {
            _t61_encoding_map = new HashMap<Byte, Map<Byte, Character>>(57);
            final InputStream is = X509CertHelper.class.getResourceAsStream(T_61_ENCODING_FILE);

            // A missing resource leaves an empty map, with the error only logged.
            try (BufferedReader br = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    // Each line holds an escape byte, a following byte and the target character,
                    // separated by whitespace.
                    StringTokenizer st = new StringTokenizer(line);

                    if (st.hasMoreElements()) {
                        final String code = st.nextToken();
                        // byteValue keeps the low 8 bits, so codes above 0x7F become negative
                        // bytes matching signed data.
                        final Byte escapeCode = Integer.decode(code).byteValue();
                        Map<Byte, Character> charcodeMap = null;

                        // Several lines may share one escape byte; their entries merge into one
                        // inner map.
                        if (!_t61_encoding_map.containsKey(escapeCode)) {
                            charcodeMap = new HashMap<Byte, Character>();
                            _t61_encoding_map.put(escapeCode, charcodeMap);
                        } else {
                            charcodeMap = _t61_encoding_map.get(escapeCode);
                        }

                        final Byte charCode = Byte.decode(st.nextToken());
                        final String destCode = st.nextToken();
                        final Character val = destCode.charAt( 0 );
                        charcodeMap.put(charCode, val);
                    }
                }
            } catch (Exception ex) {
                _logger.error("error loading char map", ex);
            }
        }

        return _t61_encoding_map;
    } // getT61CharMap()

    /**
     * decodes the string using t.61 table
     * 
     * @param orgVal
     *            original String to be converted
     * @return converted string
     */
    public static String decodeT61(final String orgVal) {
        Map<Byte, Map<Byte, Character>> charMap = getT61CharMap();

        final StringBuffer buf = new StringBuffer(orgVal.length());
        byte[] data = null;
        try {
            // The string is re-encoded to Cp1252 so each char maps back to one byte.
            data = orgVal.getBytes("Cp1252");
        } catch (UnsupportedEncodingException e) {
            _logger.error("This should not be happening.", e);
        }

        for (int i = 0; i < data.length; i++) {
            final Map<Byte, Character> charcodeMap = charMap.get(data[i]);

            if (charcodeMap != null && i + 1 < data.length && charcodeMap.containsKey(data[i + 1])) {
                // escape code: the following byte selects the character; an escape byte
                // without a listed following byte stands for itself
                final Character destCode =  charcodeMap.get(data[i + 1]);
                buf.append(destCode.charValue());
                ++i;
            } else if (data[i] == -90) {
                buf.append('#');
            } else if (data[i] == -5) {
                buf.append('\u00df');
            } else {
                // The byte is taken unsigned, as the Latin-1 character.
                buf.append((char) (data[i] & 0xFF));
            }
        }

        return buf.toString();
    } // decodeT61

    public static String extractSubjectEMail (X509Certificate cert) {
        // The e-mail attribute has no keyword of its own in RFC 2253, so it is mapped to one.
        String dn = cert.getSubjectX500Principal().getName(X500Principal.RFC2253, Map.of("1.2.840.113549.1.9.1", "EMAILADDRESS"));
        // Falls back to the short attribute name when the long one is absent.
        String retVal = extractAttributeFromDN(dn, "EMAILADDRESS");
        if (retVal.length() == 0) {
            retVal = extractAttributeFromDN(dn, "E");
        }
        return retVal;
    }

    /**
     * Extracts the attribute value with the given attribute ID from the
     * distinguished name. If several attribute values have the same
     * attribute ID, the first one will be returned.
     * 
     * @param dn
     *            a <code>String</code> representation of the distinguished name
     *            from which to retrieve the attribute value
     * @param attr
     *            the attribute ID
     * 
     * @return the extracted attribute, or an empty string if there is no
     *         attribute with the given ID contained in the name
     */
    public static String extractAttributeFromDN(String dn, String attr) {
        String retVal = "";

        // Splits on every comma; a part ending in a backslash had its comma escaped, so the
        // next part is joined to it again.
        StringTokenizer tokenizer = new StringTokenizer(dn, ",");
        while (tokenizer.hasMoreTokens()) {
            String pair = tokenizer.nextToken();
            while (pair.endsWith("\\") && tokenizer.hasMoreTokens()) {
                pair += "," + tokenizer.nextToken();
            }

            int sep = pair.indexOf('=');
            // A part without '=' throws here, since sep is -1.
            String key = pair.substring(0, sep);
            String value = pair.substring(sep + 1);

            // Keys are matched case-sensitively and without trimming spaces after commas.
            if (key.equals(attr)) {
                retVal = value;
                break;
            } // if
        } // while

        return retVal;
    } // extractAttributeFromDN


    public static void main (String[] args) throws Exception {
    } // main

} // X509CertHelper
