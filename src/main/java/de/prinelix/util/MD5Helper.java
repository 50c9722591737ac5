package de.prinelix.util;

import java.io.FileInputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;

import org.apache.commons.codec.binary.Hex;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helper for the MD5 checksum of a file; failures are logged and turn into an empty result.
 */
public class MD5Helper {
    /**
     * Failures are logged here and never thrown to the caller.
     */
    private static final Logger _logger = LogManager.getLogger(MD5Helper.class);

    /**
     * returns the hex encoded MD5 of the file
     * @param filepath path of the file
     */
    public static String getMD5FromFile( String filepath ) {
        String retVal = "";
        try( FileInputStream fis = new FileInputStream( filepath ) ) {
            MessageDigest md = MessageDigest.getInstance( "MD5" );
            DigestInputStream dis = new DigestInputStream( fis, md );
            byte[] data = new byte[1024];
            // The loop only drains the stream; every byte read also updates md, so the buffer
            // contents are thrown away.
            while( dis.read( data ) != -1 ) {}
            // 32 lowercase hex characters.
            retVal = Hex.encodeHexString( md.digest() );
        } catch( Exception ex ) {
            // A missing file or unreadable data gives "", not null.
            _logger.error( "error calculating MD5 of " + filepath, ex );
        }

        return retVal;
    } // getMD5FromFile

} // MD5Helper
