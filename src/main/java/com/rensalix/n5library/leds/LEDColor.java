package com.rensalix.n5library.leds;

/**
 * LED colours. The value is the colour sent to the service: bit 0 red, bit 1 green, bit 2 blue.
 */
public enum LEDColor
{
    OFF( 0x00 ),
    RED( 0x01 ),
    GREEN( 0x02 ),
    YELLOW( 0x03 ),
    BLUE( 0x04 ),
    MAGENTA( 0x05 ),
    CYAN( 0x06 ),
    WHITE( 0x07 );

    /**
     * @return the colour with this value, or OFF for a value outside 0-7
     */
    public static LEDColor getByValue( final int value )
    {
        for( final LEDColor color : LEDColor.values() )
        {
            if( color.getValue() == value )
            {
                return color;
            }
        }

        return OFF;
    }

    public final int getValue() { return value; }

    private final int value;

    private LEDColor( final int value )
    {
        this.value = value;
    }
}
