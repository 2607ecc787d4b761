package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.receivers.ContextBroadcastReceiver;

/**
 * Base for receivers of the service's barcode-data broadcast. The scanned text is in the String
 * extra "serial".
 */
public abstract class BarcodeDataListener extends ContextBroadcastReceiver {
    public BarcodeDataListener(final Context context) {
        super(context, "com.rensalix.n5service.ACTION_N5_BARCODE_DATA");
    }
}
