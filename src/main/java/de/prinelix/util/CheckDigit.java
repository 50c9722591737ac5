/*
 * Computes a single decimal check digit for a string over a fixed alphabet. On first use, init()
 * fills two lookup maps, one for each position weight, with the digit sum of each allowed
 * character's code multiplied by 1 or 5. getCheckDigit() then walks the string, switching between
 * the maps at each position and starting with the factor-1 map. It adds up the looked-up values
 * and turns the total into a digit from 0 to 9.
 */
package de.prinelix.util;

import java.util.HashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CheckDigit {
    /** digit code */
    private static final char[] ASCII_CODE = {
          'A', 'B', 'C', 'D', 'E', 'F',
          'G', 'H', 'I', 'J', 'K', 'L',
          'M', 'N', 'O', 'P', 'Q', 'R',
          'S', 'T', 'U', 'V', 'W', 'X',
          'Y', 'Z',
          '0', '1', '2', '3', '4', '5',
          '6', '7', '8', '9',
          '-', '\u00c4', '\u00d6', '\u00dc', '#'
    };

    /** divisor/modulo */
    private static final int MODULO = 10;
    /** multiplication factor for characters at odd positions */
    private static final int FACTOR_ODD = 1;
    /** multiplication factor for characters at even positions */
    private static final int FACTOR_EVEN = 5;

    private static final Logger _logger = LogManager.getLogger( CheckDigit.class );

    /**
     * Maps each permitted character to the digit sum of its code times FACTOR_ODD; _evenMap does
     * the same with FACTOR_EVEN. A character not in ASCII_CODE has no entry in either map.
     */
    private static HashMap<Character,Integer> _oddMap = new HashMap<Character,Integer>();
    private static HashMap<Character,Integer> _evenMap = new HashMap<Character,Integer>();
    private static boolean _initialized = false;

    /** fills the maps with the digit sums of the weighted character codes */
    private static void init() {
        Character ch;
        int numVal;
        int sum;
        int checksum;

        for( int i=0; i<ASCII_CODE.length; ++i ) {
            ch = ASCII_CODE[i];
            // The char is widened to its numeric code, e.g. 'A' gives 65: at odd weight 65 sums to
            // 6+5=11, and at even weight 325 sums to 3+2+5=10.
            numVal = ASCII_CODE[i];
            sum = numVal * FACTOR_ODD;

            checksum = 0;
            // Adds up the decimal digits; sum is positive for every table character, so the loop
            // ends.
            while( sum != 0 ) {
                checksum += sum % MODULO;
                sum = sum / MODULO;
            } // while

            _logger.debug("<init> ODD ASCII: " + ch + ", numVal=" + numVal + ", checkSum=" + checksum );
            _oddMap.put( ch, checksum );

            sum = numVal * FACTOR_EVEN;

            checksum = 0;
            while( sum != 0 ) {
                checksum += sum % MODULO;
                sum = sum / MODULO;
            } // while

            _logger.debug("<init> EVEN ASCII: " + ch + ", numVal=" + numVal + ", checkSum=" + checksum );
            _evenMap.put( ch, checksum );
        } // for

        _initialized = true;
    } // init

    /**
     * calculates the check digit for the given character sequence
     * @param source character sequence
     * @return the check digit or -1 if the sequence contains an invalid character
     */
    public static final int getCheckDigit( String source ) {
        // The maps are filled on the first call.
        if( !_initialized ) {
            init();
        }
        int sum = 0;
        int factor = FACTOR_ODD;

        for( int i=0; i<source.length(); ++i ) {
            Character ch = source.charAt( i );
            Integer val = null;

            // Positions 1, 3, 5 and so on use the odd map, positions 2, 4 and so on the even map;
            // for "AB", A gives 11 and B (66*5=330) gives 3+3+0=6, so the sum is 17.
            if( factor == FACTOR_ODD ) {
                val = _oddMap.get( ch );
                factor = FACTOR_EVEN;
            } else {
                val = _evenMap.get( ch );
                factor = FACTOR_ODD;
            }

            // Any character outside ASCII_CODE, such as a lower-case letter, ends the calculation
            // with -1.
            if( val == null ) {
                _logger.debug("Ung\u00fcltiges Zeichen: " + ch);
                return -1;
            }

            int value = val.intValue();

            _logger.debug("<getCheckDigit> ch=" + ch + ", val=" + value );

            sum += value;
        }

        // Yields 9 minus the last digit of the sum: for "AB" that is 9-7=2, and an empty string
        // gives 9.
        return MODULO - 1 - (sum % MODULO);
    } // getCheckDigit

    /**
     * main-method for simple test
     */
    public static void main (String[] argv) {
        // Logs at INFO so the result line is shown.
        LogUtils.initLogging( Level.INFO );

        String input = "C#4567890";
        _logger.info( "input=" + input + ", checksum=" + getCheckDigit( input ) );
    } // main

} // CheckDigit
