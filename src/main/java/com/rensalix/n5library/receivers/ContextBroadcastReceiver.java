package com.rensalix.n5library.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * This class is a base implementation which handles the most common case
 * of attaching a broadcast receiver within and activity or service.
 * One simply subclasses this receiver and implements {@link android.content.BroadcastReceiver#onReceive}
 * and the register and unregister methods are done for you.
 */
public abstract class ContextBroadcastReceiver
    extends BroadcastReceiver
{
    /** The context which will be used to attach/detach the receiver. */
    private Context       context;

    /** The filter used to register the receiver. */
    private IntentFilter  filter;


    /**
     * Construct a receiver object to listen for intents with the supplied action.
     * @param context the context used to register the receiver.
     * @param filterAction the action used to build the intent filter.
     */
    public ContextBroadcastReceiver( final Context context, final String filterAction )
    {
        this.context = context;
        this.filter = new IntentFilter( filterAction );
    }

    @Override
    public void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Register this class as a broadcast receiver with the context.
     */
    public void startListening()
    {
        context.registerReceiver( this, filter );
    }

    /**
     * Unregister this class as a broadcast receiver with the context.
     */
    public void stopListening()
    {
        context.unregisterReceiver( this );
    }
}
