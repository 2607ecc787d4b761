/*
 * Reads and writes barcode scanner settings. A read tests one bit of the packed settings word
 * cached in N5State, while a write sends the setting's number and an on/off flag to the service
 * client.
 */
package com.rensalix.n5library.BarcodeScanner;

import com.rensalix.n5library.ServiceLocator;
import com.rensalix.n5library.client.N5State;

public class BarcodeConfiguration
{
    public BarcodeConfiguration()
    {

    }

    public boolean getSetting(final BarcodeSetting setting)
    {
        int settings = N5State.getBarcodeSetting();

        // Each setting's value is a bit position: value 3 gives mask 8, so the setting reads as on
        // only when bit 3 is set.
        int testMask = (1<< setting.getValue());

        return ((settings & testMask) == testMask );
    }

    public void setSetting(final BarcodeSetting setting, final boolean enabled )
    {
        // 1 identifies the barcode peripheral
        ServiceLocator.getServiceClient().writeSetting(1,
                                                       setting.getValue(),
                                                       enabled ? 1 : 0 /* 1 is enabled else disabled */ );

    }
}
