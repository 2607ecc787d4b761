/*
 * Robolectric tests that drive printing and card charging through the mVMDT activity against a
 * stub Bluetooth printer. They check the bytes the stub receives, the diagnostic events and the
 * JavaScript URL handed back to a WebView. Each test pairs or discovers a stub device with the
 * BluetoothTestSupport helpers, builds the activity with app(), and issues a print or CHARGE_CARD
 * command. It then polls with waitFor until the asynchronous Bluetooth work has produced its
 * result. IPCPrinter's read failures and P25 discovery through broadcasts are covered as well.
 */
package com.obrivio.structures;

import static com.obrivio.structures.BluetoothTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.webkit.WebView;

import com.datecs.api.card.FinancialCard;
import com.obrivio.constants.IniConstants.Swipers;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.stubs.BluetoothPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PrinterTest
{
	/**
	 * Track 1 and track 2 of one test card. The charge tests expect the expiry field 2512 (year,
	 * then month) to come back as 122025, and the track 1 name field to come back with its '/'
	 * turned into a space.
	 */
	static final String T1 = "%B4111111111111111^DOE/JOHN^2512101?", T2 = ";4111111111111111=2512101?";
	static final HWebLogging log = HWebLogging.getInstance("ERROR|DEBUG|INFO");
	/**
	 * Synchronized because the diagnostics callbacks can run on other threads while waitFor reads
	 * the list from the test thread.
	 */
	final List<String> events = Collections.synchronizedList(new LinkedList<String>());
	/**
	 * Records each callback as a string, so a test can compare the whole sequence with one
	 * assertion.
	 */
	final PrinterBase.PrinterDiagnostics diagnostics = new PrinterBase.PrinterDiagnostics()
	{
		public void foundBTDevice(String name, String mac) { events.add(name + " " + mac); }
		public void printingStarted() { events.add("started"); }
		public void printingFinished() { events.add("finished"); }
		public void printerConnected() { events.add("connected"); }
		public void printerMessage(String msg) { events.add(msg); }
	};

	// The activity as printing and charging use it: the logger, the context and the ini's swiper
	static mVMDT app(Swipers swiper)
	{
		// get() returns the activity without running onCreate, so the fields onCreate would set
		// are filled in by reflection below.
		mVMDT a = Robolectric.buildActivity(mVMDT.class).get();
		// Code that reaches mVMDT statically finds this logger and this activity instance.
		ReflectionHelpers.setStaticField(mVMDT.class, "log", log);
		ReflectionHelpers.setStaticField(mVMDT.class, "myApp", a);
		ReflectionHelpers.setField(a, "swiper", swiper);
		return a;
	}

	/**
	 * Builds expected output: each String becomes its ISO-8859-1 bytes and each Integer becomes
	 * one byte, so bytes(27, "E", 1) gives {27, 69, 1}.
	 */
	static byte[] bytes(Object... parts)
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (Object p : parts)
			b.writeBytes(p instanceof String ? ((String) p).getBytes(StandardCharsets.ISO_8859_1) : new byte[] { ((Integer) p).byteValue() });
		return b.toByteArray();
	}

	static String url(WebView wv)
	{
		// Holds the last URL the code loaded, and stays null until loadUrl is called.
		return shadowOf(wv).getLastLoadedUrl();
	}

	@Test
	public void dpp350PrintsMarkupInPartsSplitAtPause() throws Exception
	{
		BluetoothPrinter p = pair("DPP-350 7");
		// The PAUSE tag splits the text into two print jobs, which is why started/finished appears
		// twice in the events.
		app(Swipers.DPP350).printTemplateText("<B>Hi</B>\n<PAUSE time=0><C>x</C>\t<BARCODE>12</BARCODE><QRCODE>q</QRCODE>", diagnostics);
		byte[] expected = bytes(27, "E", 1, "Hi", 27, "E", 0, "\n", 27, "a", 1, "x", 27, "a", 0, "\t",
				29, "k", 73, 4, "{B12", 29, "(k", 4, 0, 49, 80, 48, "q", 29, "(k", 3, 0, 49, 81, 48);
		// Waits for both the six events and the full byte count, because the bytes arrive
		// asynchronously and an earlier check could see a partial buffer.
		waitFor(() -> events.size() == 6 && p.getPrinted().length == expected.length);
		assertArrayEquals(expected, p.getPrinted());
		// The name and MAC come first from foundBTDevice, then one connected event, then a
		// started/finished pair for each part.
		assertEquals("[DPP-350 7 00:11:22:33:44:55, connected, started, finished, started, finished]", events.toString());
	}

	@Test
	public void dpp350ChargeCardReadsTheCard() throws Exception
	{
		// The stub is given the swipe before the charge command asks it for a card.
		pair("DPP-350").swipe(T1, T2);
		WebView wv = new WebView(RuntimeEnvironment.getApplication());
		app(Swipers.DPP350).processCommand("CHARGE_CARD?res_id=7&name=Bob", wv);
		waitFor(() -> url(wv) != null);
		// The arguments are res_id, name, the track 1 cardholder, the expiry as MMYYYY, the number
		// and the raw track 2.
		assertEquals("javascript:window.ChargeCard('7', 'Bob', 'DOE JOHN', '122025', '4111111111111111', '" + T2 + "')", url(wv));
	}

	@Test
	public void dpp350ReadFailures() throws Exception
	{
		// With no printer paired, getDeviceName returns null.
		assertNull(new IPCPrinter(RuntimeEnvironment.getApplication(), log).getDeviceName());
		BluetoothPrinter p = pair("DPP-350");
		IPCPrinter printer = new IPCPrinter(RuntimeEnvironment.getApplication(), log);
		// The request reaches the stub once, but with no swipe set the read returns null.
		assertNull(printer.doReadMagstripe(1));
		assertEquals(1, p.getCardRequests());
		// no track 1: the card's number and expiry come from track 2
		FinancialCard fc = printer.getCardInfo(new String[] { null, T2, null });
		// The name is null because only track 1 carries it; track 2's 2512 becomes month 12, year
		// 25.
		assertEquals("4111111111111111 12/25 null", fc.getNumber() + " " + fc.getExpiryMonth() + "/" + fc.getExpiryYear() + " " + fc.getName());
	}

	@Test
	public void p25ConnectDrainsQueuedPrint() throws Exception
	{
		BluetoothPrinter p = pair("P25-Printer");
		mVMDT a = app(Swipers.P25);
		a.printTemplateText("<U>ok</U>");
		byte[] expected = bytes(27, "-", 1, "ok", 27, "-", 0);
		waitFor(() -> p.getPrinted().length == expected.length);
		assertArrayEquals(expected, p.getPrinted());
		// The queue is empty once the bytes have arrived, so the print left no pending action
		// behind.
		assertTrue(((LinkedList<?>) ReflectionHelpers.getField(a, "bbActions")).isEmpty());
	}

	@Test
	public void p25SwipeReachesOnBlueBambooSwipe() throws Exception
	{
		BluetoothPrinter p = pair("p25");
		p.swipe(T1, T2);
		mVMDT a = app(Swipers.P25);
		WebView wv = new WebView(RuntimeEnvironment.getApplication());
		a.processCommand("CHARGE_CARD?res_id=1&name=x", wv);
		waitFor(() -> url(wv) != null);
		// On the P25 path the first two arguments come back empty even though res_id and name were
		// passed.
		assertEquals("javascript:window.ChargeCard('', '', 'DOE JOHN', '122025', '4111111111111111', '" + T2 + "')", url(wv));
		// slid backwards: no track 1
		p.swipe(null, T2);
		a.processCommand("CHARGE_CARD?res_id=1&name=x", wv);
		// The WebView still holds the earlier ChargeCard URL, so the wait is for a URL containing
		// SwipeFailed.
		waitFor(() -> url(wv).contains("SwipeFailed"));
		assertEquals("javascript:window.SwipeFailed()", url(wv));
	}

	@Test
	public void p25Discovery() throws Exception
	{
		mVMDT a = app(Swipers.P25);
		// No device is paired and no WebView is given, so the charge waits on discovery.
		a.processCommand("CHARGE_CARD", null);
		// Discovery ends with nothing found, and the pending printer and its queued actions are
		// dropped.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		waitFor(() -> ReflectionHelpers.getField(a, "bbPrinter") == null);
		assertNull(ReflectionHelpers.getField(a, "bbPrinter"));
		assertTrue(((LinkedList<?>) ReflectionHelpers.getField(a, "bbActions")).isEmpty());
		// a P25 found by discovery is connected and the queued charge asks it for a card
		BluetoothDevice d = device("P25 B");
		BluetoothPrinter p = attach(d);
		a.processCommand("CHARGE_CARD", null);
		// The found broadcast carries the stub device, and that connects it and runs the queued
		// charge.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		waitFor(() -> p.getCardRequests() == 1);
		assertEquals(1, p.getCardRequests());
	}
}
