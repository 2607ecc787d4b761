/*
 * Base receiver for a single action that registers through the app-local broadcast manager, so it
 * gets only broadcasts sent inside this app. Subclasses implement onReceive. Each startListening
 * should be matched by a stopListening on the same context.
 */
package com.rensalix.n5library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

public abstract class LocalBroadcastReceiver
    extends BroadcastReceiver
{
    private Context context;
    private IntentFilter filter;

    protected LocalBroadcastReceiver( final Context context, final String filterAction )
    {
        this.context = context;
        filter = new IntentFilter(filterAction);
    }

    public void startListening()
    {
        LocalBroadcastManager.getInstance( context ).
                registerReceiver( this, filter );
    }

    public void stopListening()
    {
        LocalBroadcastManager.getInstance( context ).
                unregisterReceiver( this );
    }
}
