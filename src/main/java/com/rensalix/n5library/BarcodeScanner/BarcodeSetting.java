package com.rensalix.n5library.BarcodeScanner;

/**
 * Barcode reader settings. The value is the setting's bit in the barcode settings bitmap
 * (N5State.getBarcodeSetting()) and is sent as such by BarcodeConfiguration.setSetting.
 */
public enum BarcodeSetting
{
    // Bits follow the order of the barcode commands in CommandCode: mode 0, audible 1, lower
    // button 2.
    LOWERBUTTON( 2 );

    private final int value;

    private BarcodeSetting( final int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
