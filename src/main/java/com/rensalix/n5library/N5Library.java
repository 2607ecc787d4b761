package com.rensalix.n5library;

import android.content.Context;

public class N5Library
{
    public N5Library()
    {
    }

    public static void initialize(final Context context)
    {
        // Set the context to the service locator.
        ServiceLocator.setContext(context);
   
        // Set the client in the N5Information Package.
        N5Information.setClient(ServiceLocator.getClient());

        // Bind the service.
        ServiceLocator.getClient().bind(context);
        
        ServiceLocator.getHub().start();

        ServiceLocator.getServiceClient().requestHotSwapPercent();
    }

    public static void close()
    {
        if( ServiceLocator.isContextSet() )
        {
            ServiceLocator.getHub().stop();           
            ServiceLocator.getClient().unbind(ServiceLocator.getContext());
            ServiceLocator.setContext( null );
        }
    }
}
