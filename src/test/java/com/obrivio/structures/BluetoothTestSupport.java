package com.obrivio.structures;

import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.obrivio.stubs.BluetoothPrinter;

import org.robolectric.shadows.ShadowBluetoothSocket;

/** Robolectric glue: a Bluetooth printer device whose socket streams are joined to the stand-in. */
public class BluetoothTestSupport
{
	public static BluetoothDevice device(String name)
	{
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(d).setName(name);
		return d;
	}

	/** A bonded device with the stand-in on the other end of its RFCOMM socket. */
	public static BluetoothPrinter pair(String name) throws Exception
	{
		BluetoothDevice d = device(name);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(d));
		return attach(d);
	}

	/** Robolectric hands every device the same socket, so the app connects to this stand-in. */
	public static BluetoothPrinter attach(BluetoothDevice d) throws Exception
	{
		ShadowBluetoothSocket s = shadowOf(d.createRfcommSocketToServiceRecord(UUID.randomUUID()));
		BluetoothPrinter printer = new BluetoothPrinter(s.getOutputStreamSink(), s.getInputStreamFeeder());
		printer.start();
		return printer;
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
