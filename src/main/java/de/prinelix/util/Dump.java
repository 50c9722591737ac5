/*
 * Writes diagnostic dumps to the debug log through one shared instance created on first request.
 * Property sets come out sorted by key, one "key: value" line each, and byte arrays come out as
 * text with control characters shown as hex in parentheses.
 */
package de.prinelix.util;

import java.util.Iterator;
import java.util.Properties;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Dump {
    private static Dump theInstance = null;
    private static Logger _logger = LogManager.getLogger( Dump.class );

    private Dump() {

    }

    public static synchronized Dump getInstance() {
        if (theInstance == null) {
            theInstance = new Dump();
        }
        return theInstance;
    }

    public void dumpSystemProperties() {
        dumpProperties(System.getProperties());
    }

    public void dumpProperties( Properties props ) {
        // Copying into a TreeMap orders the output by key.
        TreeMap<Object,Object> map = new TreeMap<Object,Object>(props);
        Iterator<Object> iter = map.keySet().iterator();

        while(iter.hasNext()) {
            Object key = iter.next();
            Object val = map.get(key);

            debug(key + ": " + val);
        }
    } // dumpProperties

    public void dumpBytes( String context, byte[] b ) {
        debug( context );
        // A null array logs only the context line.
        if( b != null ) {
            StringBuffer buff = new StringBuffer( b.length );
            for( int i=0; i<b.length; ++i ) {
                // A control byte such as a line feed is written as "(a)", and every other byte as
                // its character.
                if( Character.isISOControl( (char)b[i] ) ) {
                    buff.append( "(" + Integer.toHexString( b[i] ) + ")" );
                } else {
                    buff.append( (char)b[i] );
                }
            }
            debug( buff.toString() );
        }
    } // dumpBytes

    private void debug(String msg) {
        _logger.debug(msg);
    } // debug

} // Dump
