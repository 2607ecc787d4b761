package com.rensalix.n5library.peripheralpower;

/**
 * Peripheral power settings. The value is the peripheral's bit in the power bitmap
 * (N5State.getPowerSetting()), numbered as the PeripPwrControl constants.
 */
public enum PeripPwrSetting
{
    /** Magnetic Stripe Reader */
    MAGNETICSTRIPEREADER( PeripPwrControl.MSR );

    private final int value;

    private PeripPwrSetting( final int value )
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
