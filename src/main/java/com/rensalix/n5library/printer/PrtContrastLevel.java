/*
 * Wraps an int print contrast level; fromInt builds one without any range check, and getValue
 * returns that number unchanged.
 */
package com.rensalix.n5library.printer;

/**
 * Print contrast level, set through PrtActionRequest.setPrintContrast.
 */
public class PrtContrastLevel
{
    private final int value;

    private PrtContrastLevel( final int value )
    {
        this.value = value;
    }

    public static PrtContrastLevel fromInt( final int level )
    {
        return new PrtContrastLevel( level );
    }

    public int getValue()
    {
        return value;
    }
}
