package com.rensalix.n5library.printer;

/**
 * Printer fonts, named by face and characters per inch. The value is the font number sent by
 * PrtFormatting.setFont.
 */
public enum Fonts
{
    SAN_SERIF_5_5_CPI( 0 ),
    SAN_SERIF_10_7_CPI( 1 ),
    COURIER_13_5_CPI( 2 );

    private final int value;

    private Fonts( final int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
