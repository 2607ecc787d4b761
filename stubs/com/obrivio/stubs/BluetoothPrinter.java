/*
 * Stand-in for the Bluetooth receipt printers with card readers (a device, not rebuilt): the Datecs
 * DPP-350 and the BlueBamboo P25, which take the same bytes from the app (see PrinterBase). It works on
 * the two streams of a serial connection: it keeps what the app writes as the printed bytes, except the
 * card read request DLE 'M' n (n seconds, 0 = no limit), which it answers, once swipe() gives it a card,
 * with STX track1 FS track2 FS track3 ETX (a null track is left empty). A request with no card in its
 * n seconds gets no answer. A run or test connects the streams (under Robolectric: the shadow socket's).
 */
package com.obrivio.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class BluetoothPrinter extends Thread {
	private final InputStream fromApp;
	private final OutputStream toApp;
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private String[] card;
	private long requestUntil;	// 0 = no request waiting
	private int cardRequests;

	public BluetoothPrinter(InputStream fromApp, OutputStream toApp) {
		this.fromApp = fromApp;
		this.toApp = toApp;
		setDaemon(true);
	}

	/** The card the next request is answered with (track1 null = slid backwards). */
	public synchronized void swipe(String track1, String track2) {
		card = new String[] { track1, track2 };
	}

	public synchronized byte[] getPrinted() {
		return printed.toByteArray();
	}

	public synchronized int getCardRequests() {
		return cardRequests;
	}

	@Override
	public void run() {
		int state = 0;	// 1 = after DLE, 2 = after DLE 'M'
		try {
			while (true) {
				int b = fromApp.available() > 0 ? fromApp.read() : -1;
				synchronized (this) {
					if (b < 0) {
						// nothing written: a waiting request lapses or gets the card
						if (requestUntil > 0 && System.currentTimeMillis() > requestUntil) {
							requestUntil = 0;
						} else if (requestUntil != 0 && card != null) {
							answer();
						}
					} else if (state == 2) {
						cardRequests++;
						requestUntil = b == 0 ? -1 : System.currentTimeMillis() + b * 1000L;
						state = 0;
					} else if (state == 1 && b == 'M') {
						state = 2;
					} else {
						if (state == 1) {
							printed.write(0x10);
						}
						state = b == 0x10 ? 1 : 0;
						if (state == 0) {
							printed.write(b);
						}
					}
				}
				if (b < 0) {
					Thread.sleep(10);
				}
			}
		} catch (IOException | InterruptedException e) {
			// connection gone
		}
	}

	private void answer() throws IOException {
		String frame = "\u0002" + (card[0] == null ? "" : card[0]) + "\u001c" + (card[1] == null ? "" : card[1]) + "\u001c\u0003";
		toApp.write(frame.getBytes(StandardCharsets.ISO_8859_1));
		toApp.flush();
		card = null;
		requestUntil = 0;
	}
}
