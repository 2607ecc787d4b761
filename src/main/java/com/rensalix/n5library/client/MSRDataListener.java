package com.rensalix.n5library.client;

import android.content.Context;

import com.rensalix.n5library.receivers.ContextBroadcastReceiver;

/**
 * Base for receivers of the service's card-swipe broadcast. The reader's bytes are in the byte[]
 * extra "MSRData". The service sends it only while MSR data is enabled (MSRSecurity.enableSwipe).
 */
public abstract class MSRDataListener extends ContextBroadcastReceiver {
    public MSRDataListener(final Context context) {
        super(context, "com.rensalix.n5service.ACTION_N5_MSR_DATA");
    }
}
