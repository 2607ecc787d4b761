/*
 * Holds process-wide shared objects: one service connection, a status poller built on it, and the
 * Android context that N5Library sets and clears. The context is null before initialization and
 * after close; isContextSet lets callers check this.
 */
package com.rensalix.n5library;

import android.content.Context;

import com.rensalix.n5library.client.N5MessageSender;
import com.rensalix.n5library.client.N5ServiceConnection;
import com.rensalix.n5library.status.StatusPoller;

public class ServiceLocator
{
    private static Context context;
    private static final StatusPoller hub;
    private static final N5ServiceConnection client;

    public static N5ServiceConnection getClient()
    {
        return client;
    }

    /**
     * Delegates to the connection each time instead of storing a sender here.
     */
    public static N5MessageSender getServiceClient()
    {
        return client.getCommandSender();
    }

    public static Context getContext()
    {
        return context;
    }

    public static StatusPoller getHub()
    {
        return hub;
    }

    public static boolean isContextSet()
    {
        return context != null;
    }

    public static void setContext( final Context newContext )
    {
        context = newContext;
    }
    
    static
    {
        // The connection is created first because the poller's constructor takes it.
        client = new N5ServiceConnection();
        hub = new StatusPoller(client);
    }
}
