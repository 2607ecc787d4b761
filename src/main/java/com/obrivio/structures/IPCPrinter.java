package com.obrivio.structures;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.datecs.api.card.FinancialCard;

/**
 * Datecs DPP-350 Bluetooth printer with card reader. The constructors connect on the calling
 * thread to the bonded device whose name contains "DPP-350".
 */
public class IPCPrinter extends PrinterBase
{
	private final LinkedBlockingQueue<String[]> cards = new LinkedBlockingQueue<String[]>();

	public IPCPrinter(Context context, HWebLogging log, PrinterDiagnostics diagnostics)
	{
		this.log = log;
		this.diagnostics = diagnostics;
		BluetoothDevice d = findBondedDevice(".*DPP-350.*");
		if (d == null)
		{
			log.loge("No DPP-350 printer is paired");
			if (diagnostics != null)
				diagnostics.printerMessage("No DPP-350 printer is paired");
		}
		else
		{
			connect(d);
		}
	}

	public IPCPrinter(Context context, HWebLogging log)
	{
		this(context, log, null);
	}

	// Asks the reader for a card; the tracks (tracks[1] is track 2) or null when none came in time
	public String[] doReadMagstripe(int seconds)
	{
		cards.clear();
		try
		{
			write(new byte[] { DLE, 'M', (byte) seconds });
			return cards.poll(seconds, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			log.loge("Error reading card [%s]", e.toString());
			return null;
		}
	}

	public FinancialCard getCardInfo(String[] tracks)
	{
		return new FinancialCard(tracks[0], tracks[1]);
	}

	@Override
	protected void cardRead(String[] tracks)
	{
		cards.offer(tracks);
	}
}
