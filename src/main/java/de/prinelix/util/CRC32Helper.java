package de.prinelix.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static helpers for CRC32 checksums of text, streams and files; failures are logged and turn into
 * a sentinel result rather than an exception.
 */
public class CRC32Helper {
    private static final Logger _logger = LogManager.getLogger(CRC32Helper.class);

    /**
     * returns the hex encoded CRC32
     * @param source text to be checked
     * @param encoding charset used to convert the text into bytes
     */
     public static String getCRC32( String source, String encoding ) {
        String retVal = "";
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream( source.getBytes( encoding ) );
            retVal = Long.toHexString( getCRC32( bais ) );
            // Pads to an even number of hex digits, e.g. 0xABC becomes "0abc"; leading zeros
            // beyond that are not added, so the length varies.
            if( retVal.length() % 2 != 0 ) {
                retVal = "0" + retVal;
            }
        } catch( Exception ex ) {
            // On an unknown charset or a null source the result stays the empty string.
            _logger.error( "error calculationg CRC32 of " + source, ex );
        }

        return retVal;
     } // getCRC32

     /**
      * returns the CRC32 of the input stream as long
      * @param is InputStream containing the data
      * @return the CRC32 or -1 if an error occurs
      */
     public static long getCRC32( InputStream is ) {
        _logger.debug("<getCRC32> start..");
        // A read failure leaves -1, which callers hex-encode as "ffffffffffffffff".
        long retVal = -1;
        try {
            CRC32 crc = new CRC32();
            // The checksum is updated as a side effect of reading; the stream is drained but not
            // closed here.
            CheckedInputStream cis = new CheckedInputStream( is, crc );
            byte[] data = new byte[1024];
            // Reads until end of stream; the buffer content itself is discarded.
            while( cis.read( data ) != -1 ) {}
            retVal = crc.getValue();
        } catch( Exception ex ) {
            _logger.error( "error calculating CRC32", ex );
        }
        _logger.debug("<getCRC32> end.");
        return retVal;
     } // getCRC32

     /**
      * returns the hex encoded CRC32 of the file
      * @param filepath path of the file
      */
     public static String getCRC32File( String filepath ) {
        String retVal = "";
        // The try-with-resources closes the file, since the stream overload does not.
        try( FileInputStream fis = new FileInputStream( filepath ) ) {
            retVal = Long.toHexString( getCRC32( fis ) );
            if( retVal.length() % 2 != 0 ) {
                retVal = "0" + retVal;
            }
        } catch( Exception ex ) {
            _logger.error( "error calculationg CRC32 of " + filepath, ex );
        }

        return retVal;
     } // getCRC32File

     /**
      * returns the number of bytes of the specified file
      * @param filepath path of the file
      * @return the file size or -1 if the file does not exist
      */
     public static long getFileSize( String filepath ) {
        long retVal = -1L;

        File file = new File( filepath );
        // A missing file yields -1, while an existing empty file yields 0.
        if( file.exists() ) {
            retVal = file.length();
        }

        return retVal;
     } // getFileSize

} // CRC32Helper
