/*
 * Stopwatch for elapsed milliseconds since construction or the latest begin(). Each span() or
 * toString() reads the clock again without resetting the start, so repeated calls report growing
 * times.
 */
package de.prinelix.util;

/**
 *  measures elapsed time in milliseconds
 */
public final class Duration {
    private long _begin;
    private long _end;
    private String _comment;

    public Duration() {
        begin();
    }

    public Duration( final String comment ) {
        this();
        _comment = comment;
    }

    public void begin() {
        _begin = System.currentTimeMillis();
    } // begin

    public long span() {
        _end = System.currentTimeMillis();
        return( _end - _begin );
    } // span

    @Override
    public String toString() {
        // Output looks like "load (42 ms)", or "(42 ms)" when there is no comment.
        long duration = span();
        if( _comment == null ) {
            return "(" + Long.toString( duration ) + " ms)";
        } else {
            return _comment + " (" + Long.toString( duration ) + " ms)";
        }
    } // toString

} // Duration
