package com.rensalix.n5library.peripheralpower;

import com.rensalix.n5library.ServiceLocator;
import com.rensalix.n5library.client.N5State;

/**
 * Config class for Peripheral Power.
 * Via this class you can configure the power settings of peripherals.
 */
public class PeripPwrConfiguration
{
    /**
     * A setting is on when bit getValue() of the power bitmap is set; a value of 3 tests mask
     * 0x08.
     */
    public static boolean getSetting( PeripPwrSetting pps )
    {
        int nPwrBmp = N5State.getPowerSetting();
        int nMask = 1 << pps.getValue();

        return ( nPwrBmp & nMask ) == nMask;
    }


    /**
     * bEnable is sent as 1 or 0, and the first argument is always 0.
     */
    public static void setSetting( PeripPwrSetting pps, boolean bEnable )
    {
        ServiceLocator.getServiceClient().writeSetting( 0, pps.getValue(), bEnable ? 1 : 0 );
    }
}
