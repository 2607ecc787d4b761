package com.rensalix.n5library.BarcodeScanner;

import com.rensalix.n5library.ServiceLocator;

/**
 * Direct control of the barcode reader.
 */
public class BarcodeManualControl
{
    /**
     * Shows or hides the on-screen floating scan button.
     */
    public static void SetFloatingButton( final boolean enable )
    {
        ServiceLocator.getServiceClient().setBarcodeFloatingButton( enable );
    }
}
