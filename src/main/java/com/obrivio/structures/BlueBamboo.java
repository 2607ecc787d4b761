/*
 * Connects to a P25 printer, first among bonded devices and otherwise by Bluetooth discovery, then
 * passes connection, failure and card swipes to one listener. Connecting runs on a new thread
 * through PrinterBase.connect. Every listener call is posted to a main-looper handler, and the
 * listener field is read only when that post runs, so a listener set on the main thread right
 * after construction still gets the first callback. chargeCard stores a callBackInfo that cardRead
 * later returns with the swipe.
 */
package com.obrivio.structures;

import java.io.IOException;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

/**
 * BlueBamboo P25 Bluetooth printer with card reader. Connects in the background to the bonded or
 * discovered device named P25... and reports to its listener on the main thread.
 */
public class BlueBamboo extends PrinterBase
{
	public interface BlueBambooListener
	{
		// track1 is null if the card was slid backwards, track2 is null with no stripe
		public void onBlueBambooSwipe(String track1, String track2, CreditCard cc, Object callBackInfo);
		public void onBlueBambooConnected();
		public void onBlueBambooDiscoveryFailed();
	}

	/**
	 * Matches names that begin with P25 or p25, such as "P25-01"; both bonded and discovered
	 * devices are tested with it.
	 */
	private static final String P25 = "[Pp]25.*";

	private Context context;
	private BlueBambooListener listener;
	private Object callBackInfo;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BlueBamboo(Context context, HWebLogging log, PrinterDiagnostics diagnostics)
	{
		this.context = context;
		this.log = log;
		this.diagnostics = diagnostics;
		connectToDevice();
	}

	public BlueBamboo(HWebLogging log, Context context)
	{
		this(context, log, null);
	}

	public void setBlueBambooListener(BlueBambooListener listener)
	{
		this.listener = listener;
	}

	public void connectToDevice()
	{
		BluetoothDevice d = findBondedDevice(P25);
		if (d != null)
		{
			connectInBackground(d);
			return;
		}
		log.logi("No paired P25 printer.  Discovering");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BroadcastReceiver receiver = new BroadcastReceiver()
		{
			public void onReceive(Context c, Intent intent)
			{
				BluetoothDevice found = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
				{
					// A device that is not a P25 returns before unregistering, so the receiver
					// keeps waiting for other devices or for the end of discovery.
					if (found.getName() == null || !found.getName().matches(P25))
						return;
					connectInBackground(found);
				}
				else
				{
					discoveryFailed();
				}
				// Reached after the first matching device or when discovery finishes, so at most
				// one discovered printer is tried.
				context.unregisterReceiver(this);
			}
		};
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(receiver, filter);
		// With no adapter, or when discovery cannot start, no broadcast will arrive, so the
		// receiver is removed and failure is reported at once.
		if (adapter == null || !adapter.startDiscovery())
		{
			context.unregisterReceiver(receiver);
			discoveryFailed();
		}
	}

	// Asks the reader for a card; it comes back through onBlueBambooSwipe with callBackInfo
	public void chargeCard(Object callBackInfo)
	{
		this.callBackInfo = callBackInfo;
		try
		{
			// A limit byte of 0 asks the reader to wait for a card with no time limit.
			write(new byte[] { DLE, 'M', 0 });
		}
		catch (Exception e)
		{
			log.loge("Error asking the P25 for a card [%s]", e.toString());
		}
	}

	public void disconnect()
	{
		log.logi("Disconnecting from printer [%s]", getDeviceName());
		try
		{
			if (socket != null)
				socket.close();
		}
		catch (IOException e)
		{
			log.loge("Error closing the printer connection [%s]", e.toString());
		}
		// Cleared even when close fails, so isReady then returns false.
		socket = null;
	}

	@Override
	protected void cardRead(final String[] tracks)
	{
		final CreditCard cc = new CreditCard();
		cc.track1 = tracks[0];
		cc.track2 = tracks[1];
		cc.setDataFromTrack1();
		// Read here on the reader thread, so a later chargeCard does not change the info given
		// with this swipe.
		final Object info = callBackInfo;
		handler.post(new Runnable()
		{
			public void run()
			{
				if (listener != null)
					listener.onBlueBambooSwipe(tracks[0], tracks[1], cc, info);
			}
		});
	}

	private void connectInBackground(final BluetoothDevice d)
	{
		new Thread()
		{
			public void run()
			{
				if (!connect(d))
				{
					// A failed connection is reported as onBlueBambooDiscoveryFailed, the same as
					// finding no device.
					discoveryFailed();
					return;
				}
				handler.post(new Runnable()
				{
					public void run()
					{
						if (listener != null)
							listener.onBlueBambooConnected();
					}
				});
			}
		}.start();
	}

	private void discoveryFailed()
	{
		log.loge("No P25 printer to connect to");
		handler.post(new Runnable()
		{
			public void run()
			{
				if (listener != null)
					listener.onBlueBambooDiscoveryFailed();
			}
		});
	}
}
