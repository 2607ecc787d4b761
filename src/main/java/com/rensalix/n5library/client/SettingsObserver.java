/*
 * Registers a receiver for the service's settings-changed broadcast on construction and copies its
 * power and barcode values into N5State.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.receivers.ContextBroadcastReceiver;

public class SettingsObserver {
    private ContextBroadcastReceiver settingsReceiver;

    public SettingsObserver(final Context context) {
        settingsReceiver = new ContextBroadcastReceiver(context, "com.rensalix.n5service.ACTION_N5_SETTINGS_CHANGED") {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as 0 and overwrites the stored setting, so a broadcast
                // carrying only power resets barcode to 0.
                int power = intent.getIntExtra("power", 0);
                int barcode = intent.getIntExtra("barcode", 0);

                N5State.setPowerSetting(power);
                N5State.setBarcodeSetting(barcode);
            }
        };
        settingsReceiver.startListening();
    }
}
