/*
 * Listens for the service's ready and not-ready broadcasts and turns each into a local broadcast
 * under the library's own action names. Both receivers start listening in the constructor and stay
 * registered until stop is called. Each receiver updates N5State's platform-available flag before
 * rebroadcasting, so local listeners read the new value. N5ResponseHandler also calls
 * sendReadyBroadcast when a polled availability reply changes the flag.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rensalix.n5library.ServiceLocator;
import com.rensalix.n5library.receivers.ContextBroadcastReceiver;
import com.rensalix.util.LogUtil;

public class N5ReadyNotifier {
    private ContextBroadcastReceiver readyReceiver;
    private ContextBroadcastReceiver notReadyReceiver;

    public N5ReadyNotifier(final Context context) {
        // Initialize the N5Ready broadcast receiver.
        readyReceiver = new ContextBroadcastReceiver(context, "com.rensalix.n5service.ACTION_N5_READY") {
            @Override
            public void onReceive(Context context, Intent intent) {
                N5State.setPlatformAvailable(true);
                sendReadyBroadcast(context, true);
            }
        };
        readyReceiver.startListening();

        // Initialize the N5NotReady broadcast receiver.
        notReadyReceiver = new ContextBroadcastReceiver(context, "com.rensalix.n5service.ACTION_N5_NOT_READY") {
            @Override
            public void onReceive(Context context, Intent intent) {
                N5State.setPlatformAvailable(false);
                sendReadyBroadcast(context, false);
            }
        };
        notReadyReceiver.startListening();
    }

    public void stop() {
        notReadyReceiver.stopListening();
        readyReceiver.stopListening();
    }

    /**
     * isReady is unboxed for the log text and for the choice of action, so it must not be null.
     * The intent goes through LocalBroadcastManager, so only receivers registered in this app
     * process see it.
     */
    void sendReadyBroadcast(Context context, Boolean isReady) {
        LogUtil.log(this, String.format("sendN5Ready(%s)", Boolean.toString(isReady)));
        String notifyMsg = (isReady) ? "com.rensalix.n5library.client.ACTION_N5_READY"
                : "com.rensalix.n5library.client.ACTION_N5_NOT_READY";
        Intent readyIntent = new Intent(notifyMsg);
        LocalBroadcastManager.getInstance(context).sendBroadcast(readyIntent);

        // Reset status polling so every item is requested again.
        ServiceLocator.getHub().reset();
    }
}
