package com.obrivio.structures;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.UUID;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

/**
 * Base of the Bluetooth printers with card readers (Datecs DPP-350, BlueBamboo P25). Both talk over
 * the serial port profile: printText turns the app's print markup into ESC/POS commands, and a
 * card read request (DLE 'M' seconds, 0 = no limit) is answered with
 * STX track1 FS track2 FS track3 ETX, an empty field being a track that was not read.
 */
public abstract class PrinterBase
{
	public interface PrinterDiagnostics
	{
		public void foundBTDevice(String name, String macAddress);
		public void printingStarted();
		public void printingFinished();
		public void printerConnected();
		public void printerMessage(String msg);
	}

	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final byte ESC = 0x1B, GS = 0x1D, STX = 0x02, ETX = 0x03, FS = 0x1C;
	protected static final byte DLE = 0x10;

	// Markup tags and the commands they become
	private static final String[] TAGS = { "<B>", "</B>", "<I>", "</I>", "<U>", "</U>", "<C>", "</C>",
			"<R>", "</R>", "<FONT2>", "</FONT2>", "<SMALL>", "</SMALL>" };
	private static final byte[][] COMMANDS = {
			{ ESC, 'E', 1 }, { ESC, 'E', 0 },	// bold
			{ ESC, '4' }, { ESC, '5' },			// italic
			{ ESC, '-', 1 }, { ESC, '-', 0 },	// underline
			{ ESC, 'a', 1 }, { ESC, 'a', 0 },	// centred
			{ ESC, 'a', 2 }, { ESC, 'a', 0 },	// right aligned
			{ GS, '!', 0x11 }, { GS, '!', 0 },	// double width and height
			{ ESC, 'M', 1 }, { ESC, 'M', 0 } };	// small font

	protected HWebLogging log;
	protected PrinterDiagnostics diagnostics;
	protected BluetoothDevice device;
	protected BluetoothSocket socket;
	private OutputStream out;

	public void setPrinterDiagnostics(PrinterDiagnostics diagnostics)
	{
		this.diagnostics = diagnostics;
	}

	// The connected printer's name, null until one is connected
	public String getDeviceName()
	{
		return device == null ? null : device.getName();
	}

	public boolean isReady()
	{
		return socket != null && socket.isConnected();
	}

	public void printText(String text)
	{
		if (diagnostics != null)
			diagnostics.printingStarted();
		try
		{
			write(toCommands(text));
		}
		catch (Exception e)
		{
			log.loge("Error printing [%s]", e.toString());
			if (diagnostics != null)
				diagnostics.printerMessage("Error printing: " + e.toString());
		}
		if (diagnostics != null)
			diagnostics.printingFinished();
	}

	// Called on the reader thread with tracks 1 to 3 of a card (null = not read)
	protected abstract void cardRead(String[] tracks);

	protected synchronized void write(byte[] data) throws IOException
	{
		out.write(data);
		out.flush();
	}

	// The first bonded device whose name matches
	protected BluetoothDevice findBondedDevice(String nameRegex)
	{
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = adapter == null ? null : adapter.getBondedDevices();
		if (bonded != null)
		{
			for (BluetoothDevice d : bonded)
			{
				if (d.getName() != null && d.getName().matches(nameRegex))
					return d;
			}
		}
		return null;
	}

	// Connects to the device's serial port on this thread and starts reading its replies
	protected boolean connect(BluetoothDevice d)
	{
		log.logi("Connecting to printer [%s] [%s]", d.getName(), d.getAddress());
		if (diagnostics != null)
			diagnostics.foundBTDevice(d.getName(), d.getAddress());
		try
		{
			BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
			BluetoothSocket s = d.createRfcommSocketToServiceRecord(SERIAL_PORT);
			s.connect();
			out = s.getOutputStream();
			startReader(s.getInputStream());
			device = d;
			socket = s;
		}
		catch (IOException e)
		{
			log.loge("Could not connect to printer [%s]: %s", d.getName(), e.toString());
			if (diagnostics != null)
				diagnostics.printerMessage("Could not connect to " + d.getName());
			return false;
		}
		log.logi("Connected to printer [%s]", d.getName());
		if (diagnostics != null)
			diagnostics.printerConnected();
		return true;
	}

	private void startReader(final InputStream in)
	{
		Thread reader = new Thread()
		{
			public void run()
			{
				StringBuilder frame = null;
				try
				{
					int b;
					while ((b = in.read()) != -1)
					{
						if (b == STX)
						{
							frame = new StringBuilder();
						}
						else if (b == ETX && frame != null)
						{
							String[] fields = frame.toString().split(String.valueOf((char) FS), -1);
							String[] tracks = new String[3];
							for (int i = 0; i < fields.length && i < 3; i++)
								tracks[i] = fields[i].length() > 0 ? fields[i] : null;
							frame = null;
							cardRead(tracks);
						}
						else if (frame != null)
						{
							frame.append((char) b);
						}
					}
				}
				catch (IOException e)
				{
					log.logd("Printer connection closed [%s]", e.toString());
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	private static byte[] toCommands(String text)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int i = 0;
		while (i < text.length())
		{
			int t = 0;
			while (t < TAGS.length && !text.startsWith(TAGS[t], i))
				t++;
			int end;
			if (t < TAGS.length)
			{
				bytes.write(COMMANDS[t], 0, COMMANDS[t].length);
				i += TAGS[t].length();
			}
			else if (text.startsWith("<BARCODE>", i) && (end = text.indexOf("</BARCODE>", i)) > 0)
			{
				// CODE128, code set B
				byte[] data = ("{B" + text.substring(i + 9, end)).getBytes(StandardCharsets.ISO_8859_1);
				bytes.write(new byte[] { GS, 'k', 73, (byte) data.length }, 0, 4);
				bytes.write(data, 0, data.length);
				i = end + 10;
			}
			else if (text.startsWith("<QRCODE>", i) && (end = text.indexOf("</QRCODE>", i)) > 0)
			{
				// store the QR code's data, then print it
				byte[] data = text.substring(i + 8, end).getBytes(StandardCharsets.ISO_8859_1);
				int n = data.length + 3;
				bytes.write(new byte[] { GS, '(', 'k', (byte) n, (byte) (n >> 8), 49, 80, 48 }, 0, 8);
				bytes.write(data, 0, data.length);
				bytes.write(new byte[] { GS, '(', 'k', 3, 0, 49, 81, 48 }, 0, 8);
				i = end + 9;
			}
			else
			{
				// text, \n and \t are LF and HT
				char c = text.charAt(i++);
				bytes.write(c > 0xFF ? '?' : c);
			}
		}
		return bytes.toByteArray();
	}
}
