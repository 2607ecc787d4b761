/*
 * Listens for the service's print-status-change broadcast, merges its flags into N5State and then
 * sends a library print-status action locally. The receiver starts in the constructor and runs
 * until stop is called. N5ResponseHandler also uses sendPrintStatusBroadcast after a polled status
 * reply differs from the stored flags, so both paths end in the same local action.
 */
package com.rensalix.n5library.client;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.rensalix.n5library.receivers.ContextBroadcastReceiver;
import com.rensalix.util.LogUtil;

public class PrintStatusNotifier {
    private ContextBroadcastReceiver printStatusReceiver;

    public PrintStatusNotifier(Context context) {
        // Initialize the PRT_STATUS_CHANGE broadcast receiver.
        printStatusReceiver = new ContextBroadcastReceiver(context,
                "com.rensalix.n5service.ACTION_N5_PRT_STATUS_CHANGE") {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts for every received intent even if no flag changed, unlike the polled
                // path, which broadcasts only on a difference.
                updatePrintStatus(intent);
                sendPrintStatusBroadcast(context);
            }
        };
        printStatusReceiver.startListening();
    }

    private void updatePrintStatus(Intent intent) {
        // Each flag's current value is the default, so an intent that omits a key keeps the stored
        // flag. An intent carrying only the paper-out extra changes that flag and leaves the other
        // five as they were.
        N5State.setPrintDone(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_DONE", N5State.isPrintDone()));
        N5State.setPrintCover(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_COVER", N5State.isPrintCover()));
        N5State.setPrintPlaten(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_PLATEN", N5State.isPrintPlaten()));
        N5State.setPrintPaperOut(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_PAPEROUT", N5State.isPrintPaperOut()));
        N5State.setPrintOverTemp(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_OVER_TEMP", N5State.isPrintOverTemp()));
        N5State.setPrintHwFault(intent.getBooleanExtra("com.rensalix.n5service.PRT_STATUS_HW_FAULT", N5State.isPrintHwFault()));
    }

    public void stop() {
        printStatusReceiver.stopListening();
    }

    void sendPrintStatusBroadcast(Context context) {
        LogUtil.log(this, "sendPrintStatusUpdated");
        Intent intent = new Intent("com.rensalix.n5library.printer.ACTION_PRT_STATUS_CHANGE");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

}
