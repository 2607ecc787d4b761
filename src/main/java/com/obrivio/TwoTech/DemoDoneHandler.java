package com.obrivio.TwoTech;

import android.content.Context;
import android.content.Intent;

import com.rensalix.n5library.client.N5State;
import com.rensalix.n5library.receivers.LocalBroadcastReceiver;

/**
 * Waits for the end of a demo print job. PrinterNSScan marks each job once it is sent and starts
 * listening; the handler stops at the first print status change that reports the printer done.
 */
public class DemoDoneHandler extends LocalBroadcastReceiver {
	private boolean printMarked = false;

	public DemoDoneHandler(Context context) {
		super(context, "com.rensalix.n5library.printer.ACTION_PRT_STATUS_CHANGE");
	}

	/**
	 * Marks the job just sent as not done yet, so a done flag left from an earlier job does not
	 * end the wait.
	 */
	public void setPrintMarker() {
		N5State.setPrintDone(false);
		printMarked = true;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (printMarked && N5State.isPrintDone()) {
			printMarked = false;
			stopListening();
		}
	}
}
