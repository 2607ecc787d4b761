package com.rensalix.n5library.printer;

/**
 * Image scaling for PrtGraphics.printImage. The value is the divisor applied to the image's width
 * and height. SCALE_FULL_IMAGE has none of its own: printImage picks 1:1, 2:1 or 4:1 so the
 * image fits the paper width.
 */
public enum ImageScale
{
    SCALE_FULL_IMAGE( 0 ),
    SCALE_ONE_TO_ONE( 1 ),
    SCALE_TWO_TO_ONE( 2 ),
    SCALE_FOUR_TO_ONE( 4 );

    private final int value;

    private ImageScale( final int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
