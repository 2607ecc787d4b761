package com.rensalix.n5library.leds;

import com.rensalix.n5library.ServiceLocator;

/**
 * Sets the colour of the platform's LEDs.
 */
public class LEDControl
{
    public LEDControl()
    {
    }

    /**
     * @param led LED number ( 0 is the first )
     * @param color colour to show
     */
    public void setLED( final int led, final LEDColor color )
    {
        ServiceLocator.getServiceClient().setLedColor( led, (short)color.getValue() );
    }
}
