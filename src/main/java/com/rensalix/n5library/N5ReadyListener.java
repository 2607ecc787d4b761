package com.rensalix.n5library;

import android.content.Context;

import com.rensalix.n5library.receivers.LocalBroadcastReceiver;

/**
 * Base for receivers of the local ready and not-ready broadcasts that N5ReadyNotifier sends
 * ("com.rensalix.n5library.client.ACTION_N5_READY" and "...ACTION_N5_NOT_READY"). Subclasses
 * implement onReceive and read the new availability from N5Information.
 */
public abstract class N5ReadyListener
    extends LocalBroadcastReceiver
{
    /**
     * @param context the context whose LocalBroadcastManager is used
     * @param action the ready or not-ready action to listen for
     */
    public N5ReadyListener( final Context context, final String action )
    {
        super( context, action );
    }
}
