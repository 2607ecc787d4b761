package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.receivers.ContextBroadcastReceiver;

/**
 * Base for receivers of the service's broadcast that a barcode scan has completed. The scanned
 * text itself comes with the barcode-data broadcast (see BarcodeDataListener).
 */
public abstract class BarcodeListener extends ContextBroadcastReceiver {
    public BarcodeListener(final Context context) {
        super(context, "com.rensalix.n5service.ACTION_N5_BARCODE_COMPLETE");
    }
}
