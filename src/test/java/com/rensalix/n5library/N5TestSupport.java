package com.rensalix.n5library;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obrivio.stubs.N5ServiceStandIn;

import org.robolectric.Robolectric;

/**
 * Robolectric glue for N5ServiceStandIn (kept in test code, where Robolectric is): makes the bind
 * intent of N5ServiceConnection reach the stand-in, as the N5 device's service would.
 */
public final class N5TestSupport
{
    /**
     * Creates the stand-in and registers its binder for the library's bind intent. Call before
     * N5Library.initialize; the connection is made on the next idle().
     */
    public static N5ServiceStandIn bindStandIn( final Application app )
    {
        N5ServiceStandIn device = Robolectric.setupService( N5ServiceStandIn.class );
        Intent bind = new Intent( "com.rensalix.n5service.MsgService.MSG_BINDER" ).setPackage( "com.rensalix.n5service" );
        shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( bind,
                new ComponentName( "com.rensalix.n5service", "com.rensalix.n5service.MsgService" ), device.onBind( bind ) );
        return device;
    }

    /** Runs everything posted to the main looper: requests, replies and broadcasts. */
    public static void idle()
    {
        shadowOf( Looper.getMainLooper() ).idle();
    }
}
