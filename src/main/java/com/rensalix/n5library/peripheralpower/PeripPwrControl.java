package com.rensalix.n5library.peripheralpower;

import com.rensalix.n5library.ServiceLocator;
import com.rensalix.n5library.client.N5State;

/**
 * <pre>
 * Controller class for Peripheral Power.
 * Via this class you can query and set the power settings of individual peripherals:
 *      MSR  - Magnetic Stripe Reader
 *      FPR  - Fingerprint Reader
 *      BR   - Barcode Reader
 *      NFC  - Near-Field Comm. (RFID)
 *      SC   - Smart Card Reader
 * </pre>
 */
public class PeripPwrControl
{
//////////////////////////////////////////////////////////////////////////

    /** Magnetic Stripe Reader */
    public static final int MSR = 1;
    /** Fingerprint Reader */
    public static final int FPR = 2;
    /** Barcode Reader */
    public static final int BR  = 3;
    /** Near-Field Comm. (RFID) */
    public static final int NFC_EMV = 4;
    /** Smart Card Reader */
    public static final int SC  = 5;

//////////////////////////////////////////////////////////////////////////

    /**
     * Query state of a given peripheral power setting.
     * @param pwrOption - requested peripheral power setting
     * @return on/off state of the setting
     */
    public boolean getSetting( PeripPwrSetting pwrOption )
    {
        int option     = pwrOption.getValue();
        int pwrSetting = N5State.getPowerSetting();
        // The setting's bit sits at position getValue() in the power bitmap, so a value of 2 gives
        // mask 0x04. Java uses only the low five bits of a shift count, so values of 32 or more
        // wrap.
        int pwrMask    = 1 << option;

        return (( pwrSetting & pwrMask ) == pwrMask );
    }


    /**
     *  Set state of a peripheral.
     *  @param pwrOption - requested peripheral power setting
     *  @param bArgForOn - on/off state to set
     */
    public void setSetting( PeripPwrSetting pwrOption, boolean bArgForOn )
    {
        // This is the same call as PeripPwrConfiguration.setSetting: the first argument is 0 and
        // the state is sent as 1 or 0.
        ServiceLocator.getServiceClient().writeSetting( 0, pwrOption.getValue(), ( bArgForOn ? 1 : 0 ));
    }

    public static int GetMe()
    {
        return 0;
    }
}
