/*
 * Stand-in for the N5 device's service (package com.rensalix.n5service, bound through the action
 * com.rensalix.n5service.MsgService.MSG_BINDER). That service belongs to the N5 handheld and is not
 * rebuilt: this plain Service lets the N5 library (com.rensalix.n5library) run without the device.
 * Its Messenger answers the library's requests in the Bundle keys N5ResponseHandler reads, keeps
 * what it is sent for a run to read, and sends the service's broadcasts. A run plays the device's
 * part through scanBarcode, swipeCard, setCoverOpen and setPlatformReady.
 */
package com.obrivio.stubs;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.rensalix.protocol.CommandCode;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class N5ServiceStandIn extends Service
{
	private static final String KEY = "com.rensalix.n5service.";
	private static final String ACTION = "com.rensalix.n5service.ACTION_N5_";

	// What the device reports.
	private boolean platformReady = true;
	private boolean coverOpen = false;
	private boolean printDone = true;
	// Power bitmap: bit 1 MSR, 2 fingerprint, 3 barcode, 4 NFC, 5 smart card; all powered.
	private int powerSetting = 0x3E;
	private int barcodeSetting = 0;
	private boolean msrDataEnabled = false;

	// What the service was sent.
	private final List<CommandCode> requests = new ArrayList<CommandCode>();
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private final List<byte[]> barcodes = new ArrayList<byte[]>();
	private final List<byte[]> graphics = new ArrayList<byte[]>();
	private final List<Short> seeks = new ArrayList<Short>();
	private final Map<Integer, Short> ledColors = new HashMap<Integer, Short>();
	private int contrast = -1;
	private boolean floatingButton = false;

	private final IBinder target = new Messenger(new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			onRequest(msg);
		}
	}).getBinder();

	// Passes each call on as a parcel, as between the app's and the device's processes, so the
	// service handles a copy and the client's Message objects (which StatusQueue sends again on
	// every poll) are never queued or recycled here.
	private final Binder binder = new Binder()
	{
		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
		{
			return target.transact(code, data, reply, flags);
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	private void onRequest(Message msg)
	{
		CommandCode code = CommandCode.getByValue(msg.what);
		Bundle in = msg.getData();
		Bundle out = new Bundle();
		requests.add(code);
		switch (code)
		{
			case SEND_CONNECTION_INFO:
				sendReadyBroadcast();
				sendSettingsBroadcast();
				return;
			case SERVICE_ID:
				out.putString(KEY + "SIMPLE_STRING", "N5ServiceStandIn");
				break;
			case PLATFORM_AVAILABLE:
				out.putBoolean(KEY + "SIMPLE_BOOL", platformReady);
				break;
			case MICROCONTROLLER_IDS:
				out.putStringArray(KEY + "ARRAY_STRING", new String[] { "MCU0 stand-in", "MCU1 stand-in" });
				break;
			case DOCKED_STATUS:
				out.putBoolean(KEY + "SIMPLE_BOOL", false);
				break;
			case KEYMAP_ID:
				out.putString(KEY + "SIMPLE_STRING", "N5-STANDARD");
				break;
			case PRINT_GET_TEMP:
				out.putDouble(KEY + "SIMPLE_DOUBLE", 30.0);
				break;
			case PRINT_GET_STATUS:
				putPrintStatus(out);
				break;
			case HOT_SWAP_FULL_PERCENT:
				out.putInt(KEY + "SIMPLE_INT", 100);
				break;
			case PRINT_DATA:
				byte[] data = in.getByteArray(KEY + "ARRAY_BYTE");
				printed.write(data, 0, data.length);
				setPrintDone(false);
				return;
			case PRINT_BARCODE:
				barcodes.add(in.getByteArray(KEY + "ARRAY_BYTE"));
				setPrintDone(false);
				return;
			case PRINT_GRAPHIC:
				graphics.add(in.getByteArray(KEY + "ARRAY_BYTE"));
				setPrintDone(false);
				return;
			case PRINT_OP_SEEK:
				seeks.add(in.getShort(KEY + "SIMPLE_SHORT"));
				return;
			case PRINT_OP_CONTRAST:
				contrast = in.getByte(KEY + "SIMPLE_BYTE") & 0xFF;
				return;
			case PRINT_OP_EOJ:
			case PRINT_OP_CANCEL:
				setPrintDone(true);
				return;
			case SETTING_WRITE:
				writeSetting(in.getByte(KEY + "SIMPLE_BYTE"), in.getShort(KEY + "SIMPLE_SHORT"), in.getInt(KEY + "SIMPLE_INT"));
				return;
			case MSR_DATA_ENABLE:
				msrDataEnabled = in.getBoolean(KEY + "SIMPLE_BOOL");
				return;
			case BARCODE_FLOATING_BUTTON:
				floatingButton = in.getBoolean(KEY + "SIMPLE_BOOL");
				return;
			case LED_SETCOLOR:
				ledColors.put((int) in.getByte(KEY + "SIMPLE_BYTE"), in.getShort(KEY + "SIMPLE_SHORT"));
				return;
			default:
				// Kept in requests only (reset, elapsed time, status update, scan, preferences).
				return;
		}
		Message reply = Message.obtain(null, msg.what);
		reply.setData(out);
		try
		{
			msg.replyTo.send(reply);
		}
		catch (RemoteException e)
		{
			// The client has gone; nothing to answer.
		}
	}

	// Peripheral 0 is the power bitmap, 1 the barcode settings; the setting is a bit number.
	private void writeSetting(int peripheral, int setting, int on)
	{
		int mask = 1 << setting;
		if (peripheral == 0)
			powerSetting = (on != 0) ? (powerSetting | mask) : (powerSetting & ~mask);
		else if (peripheral == 1)
			barcodeSetting = (on != 0) ? (barcodeSetting | mask) : (barcodeSetting & ~mask);
		sendSettingsBroadcast();
	}

	private void putPrintStatus(Bundle b)
	{
		b.putBoolean(KEY + "PRT_STATUS_DONE", printDone);
		b.putBoolean(KEY + "PRT_STATUS_COVER", coverOpen);
		b.putBoolean(KEY + "PRT_STATUS_PLATEN", false);
		b.putBoolean(KEY + "PRT_STATUS_PAPEROUT", false);
		b.putBoolean(KEY + "PRT_STATUS_OVER_TEMP", false);
		b.putBoolean(KEY + "PRT_STATUS_HW_FAULT", false);
	}

	private void setPrintDone(boolean done)
	{
		if (printDone != done)
		{
			printDone = done;
			sendPrintStatusBroadcast();
		}
	}

	private void sendPrintStatusBroadcast()
	{
		Bundle status = new Bundle();
		putPrintStatus(status);
		sendBroadcast(new Intent(ACTION + "PRT_STATUS_CHANGE").putExtras(status));
	}

	private void sendReadyBroadcast()
	{
		sendBroadcast(new Intent(ACTION + (platformReady ? "READY" : "NOT_READY")));
	}

	private void sendSettingsBroadcast()
	{
		sendBroadcast(new Intent(ACTION + "SETTINGS_CHANGED").putExtra("power", powerSetting).putExtra("barcode", barcodeSetting));
	}

	/// region The device's part
	/** The barcode reader reads serial: the barcode-data broadcast, then barcode-complete. */
	public void scanBarcode(String serial)
	{
		sendBroadcast(new Intent(ACTION + "BARCODE_DATA").putExtra("serial", serial));
		sendBroadcast(new Intent(ACTION + "BARCODE_COMPLETE"));
	}

	/** A card is swiped; its data is broadcast only while MSR data is enabled. */
	public void swipeCard(byte[] msrData)
	{
		if (msrDataEnabled)
			sendBroadcast(new Intent(ACTION + "MSR_DATA").putExtra("MSRData", msrData));
	}

	/** The printer cover is opened or closed. */
	public void setCoverOpen(boolean open)
	{
		coverOpen = open;
		sendPrintStatusBroadcast();
	}

	/** The platform becomes ready or stops being ready. */
	public void setPlatformReady(boolean ready)
	{
		platformReady = ready;
		sendReadyBroadcast();
	}
	/// endregion

	/// region What the service was sent
	public List<CommandCode> getRequests() { return requests; }
	/** All PRINT_DATA bytes in the order received (text, formatting and feed sequences). */
	public byte[] getPrinted() { return printed.toByteArray(); }
	public List<byte[]> getBarcodes() { return barcodes; }
	public List<byte[]> getGraphics() { return graphics; }
	public List<Short> getSeeks() { return seeks; }
	/** The last contrast set, or -1 if none was. */
	public int getContrast() { return contrast; }
	/** The colour last set for the LED, or null if none was. */
	public Short getLedColor(int led) { return ledColors.get(led); }
	public int getPowerSetting() { return powerSetting; }
	public int getBarcodeSetting() { return barcodeSetting; }
	public boolean isMsrDataEnabled() { return msrDataEnabled; }
	public boolean isFloatingButton() { return floatingButton; }
	/// endregion
}
