/*
 * Robolectric tests that start the app with a device name and INI text via launchAs. They drive
 * the N5 scanner, printer and card reader, the UniMag swiper menu and the CHARGE_CARD command,
 * two-finger taps and swipes on HWebWebView, and HWebInputMethodService's choice to show the soft
 * keyboard. Results are read from toasts, the latest dialog, the fragment manager, and the URLs in
 * RecordingWebView.loaded, which is cleared before the step being asserted. Work done on other
 * threads or after delays is awaited by loops of Thread.sleep and idle().
 */
package com.obrivio.mVMDT;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import IDTech.MSR.XMLManager.StructConfigParameters;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v4.app.DialogFragment;
import android.view.InputDevice;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.obrivio.TwoTech.BarcodeTestDialog;
import com.obrivio.component.HWebInputMethodService;
import com.obrivio.component.HWebWebView;
import com.obrivio.constants.FileConstants;
import com.obrivio.stubs.UniMagReaderDevice;
import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5TestSupport;
import com.rensalix.n5library.client.N5State;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 21-24: the N5 in the app, the UniMag menu paths, HWebWebView gestures, HWebInputMethodService. */
public class DeviceJobTest extends AppTestBase
{
	/**
	 * Event time for touch(); each call adds 10 ms first, so a new test instance's events run
	 * 1010, 1020, and so on, after the fixed down time of 1000.
	 */
	private long time = 1000;

	@Test
	public void n5ReadyLedStatusPollingPrinterAndCardTests() throws Exception
	{
		// These N5State values are set through static calls, so a new test instance does not reset
		// them; they are set before launch.
		N5State.setServiceId(null);
		N5State.setPrintCover(false);
		// NSSCAN=1 is what makes mnuBarcodeScan visible below; MenuDeviceJobTest launches without
		// it and finds the item hidden.
		launchAs("n5-device", false, "NSSCAN=1\n");
		// The LED value is pinned per state: 4 once the platform is ready, 1 after it stops being
		// ready.
		assertEquals(Short.valueOf((short) 4), n5.getLedColor(0));
		// The N5 items show in a menu built once the N5 is ready (nothing rebuilds it on ready)
		app.invalidateOptionsMenu();
		idle();
		assertTrue(menu().findItem(R.id.mnuBarcodeScan).isVisible());
		// Readiness is dropped and then restored, so the printer and card steps below run with the
		// platform ready.
		n5.setPlatformReady(false);
		idle();
		assertEquals(Short.valueOf((short) 1), n5.getLedColor(0));
		n5.setPlatformReady(true);
		// The library's status poller, started with the app, asks the service's identity
		for (int i = 0; i < 50 && N5Information.getServiceIdentity() == null; i++)
		{
			Thread.sleep(100);
			idle();
		}
		assertEquals("N5ServiceStandIn", N5Information.getServiceIdentity());

		// Printer test: the N5 demo receipt needs the cover open
		click(R.id.mnuPrinterTest);
		assertEquals("Open Printer Cover to Print and Try Again", ShadowToast.getTextOfLatestToast());
		// The same menu item prints once the cover is open; ISO-8859-1 maps each printer byte to
		// one char, so a text search works on the raw output.
		n5.setCoverOpen(true);
		idle();
		click(R.id.mnuPrinterTest);
		assertTrue(new String(n5.getPrinted(), StandardCharsets.ISO_8859_1).contains("Acme Transit Co"));
		// With the N5 present, the PrinterDebugDialog used without it is not opened.
		assertNull(app.getSupportFragmentManager().findFragmentByTag("printer_dialog"));

		// Reader data before any swipe dialog is dropped
		app.sendBroadcast(new Intent("com.rensalix.n5service.ACTION_N5_MSR_DATA").putExtra("MSRData", "%B4111111111111111^DOE/JOHN^2512101000?\r".getBytes()));
		idle();
		// Credit card test: MSR enabled and the swipe dialog shown
		click(R.id.mnuCreditCardTest);
		assertEquals("Swipe Now", ShadowToast.getTextOfLatestToast());
		assertTrue(n5.isMsrDataEnabled());
		assertEquals("Swipe Now", text(ShadowDialog.getLatestDialog(), R.id.lblAction));
		// The swipe dialog is closed through the activity's own method.
		app.closeCCSwipeDialog();
	}

	@Test
	public void n5BarcodeGoesToCommandScanTestScanOrPage() throws Exception
	{
		N5State.setPrintCover(false);
		launchAs("n5-device", false, "NSSCAN=1\n");
		// Command scan (menu Barcode = SCAN_BARCODE) is one-shot
		click(R.id.mnuBarcode);
		assertEquals("Scan Barcode Now", ShadowToast.getTextOfLatestToast());
		// Cleared just before the scans, so loaded() holds only what they produce.
		RecordingWebView.loaded.clear();
		// res_number=77 becomes an OptResID search for 77; the second scan, 78, adds nothing
		// because the command scan is used up.
		n5.scanBarcode("res_number=77");
		n5.scanBarcode("78");
		idle();
		assertEquals(singletonList("javascript:findResWithParams(\"OptResID\", \"77\", \"Any\", \"\", \"\", \"\");"), loaded());

		// Test scan (Barcode scan test dialog): printed as a barcode, its text shown
		n5.setCoverOpen(true);
		click(R.id.mnuBarcodeScan);
		DialogFragment bdd = (DialogFragment) app.getSupportFragmentManager().findFragmentByTag("barcode_dialog");
		n5.scanBarcode("AB-12");
		idle();
		assertEquals("Scanned Barcode is:  [AB-12]", ((TextView) bdd.getView().findViewById(R.id.msgTextView)).getText().toString());
		assertEquals(2, n5.getBarcodes().size());
		bdd.dismiss();
		idle();

		// A child browser open: the page gets HardwareScan
		js().loadHTML("<p>ticket</p>", "", 0, -1, 0);
		idle();
		RecordingWebView.loaded.clear();
		// The quote in T'1 comes out as \' inside the single-quoted JavaScript argument.
		n5.scanBarcode("T'1");
		idle();
		assertEquals(singletonList("javascript:window.HardwareScan('T\\'1')"), loaded());
		// The count stays at 2, so a scan sent to the page prints nothing.
		assertEquals(2, n5.getBarcodes().size());
	}

	@Test
	public void barcodeTestDialogTogglesFloatingButtonAndShowsScans()
	{
		// Binding and library setup are done by hand because this test builds BarcodeTestDialog
		// alone, without launchAs.
		n5 = N5TestSupport.bindStandIn(RuntimeEnvironment.getApplication());
		N5Library.initialize(RuntimeEnvironment.getApplication());
		ActivityController<BarcodeTestDialog> c = Robolectric.buildActivity(BarcodeTestDialog.class).setup();
		BarcodeTestDialog d = c.get();
		d.findViewById(R.id.buttonFloatToggle).performClick();
		idle();
		assertTrue(n5.isFloatingButton());
		d.findViewById(R.id.buttonFloatToggle).performClick();
		idle();
		assertFalse(n5.isFloatingButton());
		n5.scanBarcode("DF059352GT");
		idle();
		EditText text = (EditText) d.findViewById(R.id.editTextBarcode);
		assertEquals("DF059352GT", text.getText().toString());
		d.findViewById(R.id.buttonClearBarcode).performClick();
		assertEquals("", text.getText().toString());
		// Runs the activity through pause, stop and destroy so its teardown code runs inside the
		// test.
		c.pause().stop().destroy();
	}

	@Test
	public void unimagAutoConfigureThenChargeCard() throws Exception
	{
		// The reader is detached both here and in finally, so the test starts and ends with no
		// reader attached.
		UniMagReaderDevice.detach();
		try
		{
			launchAs("unimag-device", false, "[Hardware]\nSwiper=UNIMAG\n");
			// no reader: the swipe dialog says so and closes 2 s later, without holding up the UI thread
			long start = System.nanoTime();
			js().sendToDevice("CHARGE_CARD?res_id=R0&name=N0");
			// 1.5e9 ns is 1.5 s, below the 2 s the dialog stays open, so sendToDevice has to
			// return before the dialog closes.
			assertTrue(System.nanoTime() - start < 1500000000L);
			Dialog none = ShadowDialog.getLatestDialog();
			assertEquals("Swiper not connected", text(none, R.id.lblAction));
			await(() -> !none.isShowing());
			assertTrue(menu().findItem(R.id.mnuPrntrAutoConf).isVisible());
			// With no reader attached, auto config reports failure.
			click(R.id.mnuPrntrAutoConf);
			assertEquals("Auto config failed", text(ShadowDialog.getLatestDialog(), R.id.lblAction));

			UniMagReaderDevice.attach(new StructConfigParameters());
			click(R.id.mnuPrntrAutoConf);
			Dialog d = ShadowDialog.getLatestDialog();
			// Shown for 2 s, then closed
			assertEquals("Auto config complete", text(d, R.id.lblAction));
			assertTrue(d.isShowing());
			// Waits at most 100 × 50 ms = 5 s for the 2 s close.
			for (int i = 0; i < 100 && d.isShowing(); i++)
			{
				Thread.sleep(50);
				idle();
			}
			assertFalse(d.isShowing());

			// CHARGE_CARD from the page, the card through the reader
			RecordingWebView.loaded.clear();
			js().sendToDevice("CHARGE_CARD?res_id=R1&name=N1");
			assertEquals("Swipe Card", text(ShadowDialog.getLatestDialog(), R.id.lblAction));
			// This swipe carries track 1 only, with no line ending, and yields SwipeFailed. The
			// next swipe has both tracks: DOE/JOHN becomes 'DOE JOHN', 2512 becomes '122025', and
			// track 2 loses its closing '?'.
			UniMagReaderDevice.swipe("%B4111111111111111^DOE/JOHN^2512101000?".getBytes());
			idle();
			js().sendToDevice("CHARGE_CARD?res_id=R1&name=N1");
			UniMagReaderDevice.swipe("%B4111111111111111^DOE/JOHN^2512101000?;4111111111111111=25121010000?\r\n".getBytes());
			idle();
			assertEquals(asList("javascript:window.SwipeFailed()",
					"javascript:window.ChargeCard('', '', 'DOE JOHN', '122025', '4111111111111111', ';4111111111111111=25121010000')"), loaded());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
		finally
		{
			UniMagReaderDevice.detach();
			// The swiper profile under PrimaryDir is deleted so later tests start without it.
			new File(FileConstants.PrimaryDir + "swiper_profile.xml").delete();
		}
	}

	/**
	 * xy holds x,y pairs, one per finger, so n = xy.length / 2 and an odd last value is dropped.
	 * Pointer ids run 0..n-1, and each event comes from the touchscreen with the down time fixed
	 * at 1000.
	 */
	private MotionEvent touch(int action, float... xy)
	{
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++)
		{
			p[i] = new MotionEvent.PointerProperties();
			p[i].id = i;
			p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		time += 10;
		return MotionEvent.obtain(1000, time, action, n, p, c, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
	}

	/**
	 * Down at the start point, a move to the midpoint, a move to the end, then up: four events 10
	 * ms apart.
	 */
	private void fling(HWebWebView b, float x0, float y0, float x1, float y1)
	{
		b.onTouchEvent(touch(MotionEvent.ACTION_DOWN, x0, y0));
		b.onTouchEvent(touch(MotionEvent.ACTION_MOVE, (x0 + x1) / 2, (y0 + y1) / 2));
		b.onTouchEvent(touch(MotionEvent.ACTION_MOVE, x1, y1));
		b.onTouchEvent(touch(MotionEvent.ACTION_UP, x1, y1));
	}

	@Test
	public void twoFingerTapAndSwipeGestures() throws Exception
	{
		launchAs("gesture-device", false, "");
		HWebWebView b = browser();
		// Pointer index 1 is packed into the action, so these events are the second finger's lift
		// and press.
		int up2 = MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		int down2 = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		RecordingWebView.loaded.clear();
		// A pinch (a move before the lift) is no tap
		b.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		b.onTouchEvent(touch(down2, 100, 200, 300, 200));
		b.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 200, 350, 200));
		b.onTouchEvent(touch(up2, 100, 200, 350, 200));
		b.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
		// The same two fingers without a move make a tap, reported at the first pointer (100, 200)
		// with six decimals.
		b.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 200));
		b.onTouchEvent(touch(down2, 100, 200, 300, 200));
		b.onTouchEvent(touch(up2, 100, 200, 300, 200));
		b.onTouchEvent(touch(MotionEvent.ACTION_UP, 100, 200));
		// Swipes reach the page only when enabled (here by the page's config)
		fling(b, 600, 300, 300, 300);
		assertEquals(singletonList("javascript:window.twoFingerTouch(100.000000, 200.000000)"), loaded());
		js().setVMDTConfig("<Config><SWIPE>true</SWIPE></Config>");
		idle();
		RecordingWebView.loaded.clear();
		// A leftward fling gives swipe(0) and an upward one swipe(2); the 50/50 diagonal move
		// gives nothing.
		fling(b, 600, 300, 300, 300);
		fling(b, 300, 600, 300, 300);
		fling(b, 300, 300, 350, 350);
		assertEquals(asList("javascript:window.swipe(0);", "javascript:window.swipe(2);"), loaded());
		// a USB swiper's card is shown with its number masked
		b.setCCSwiperEnabled(true);
		// The card text is typed as key events from the virtual keyboard map; the alert shows 12
		// asterisks and the last four of the 16 digits.
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents("%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?\n".toCharArray()))
			b.dispatchKeyEvent(e);
		assertEquals("Got a credit card number [************1111] name [DOE JOHN]", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void softKeyboardOnlyWithoutHardwareKeyboard()
	{
		HWebInputMethodService ime = Robolectric.setupService(HWebInputMethodService.class);
		// Only a visible hardware QWERTY keyboard (the first case) hides the soft keyboard; a
		// hidden keyboard or NOKEYS shows it.
		assertEquals(asList(false, true, true), asList(keyboard(ime, Configuration.KEYBOARD_QWERTY, Configuration.HARDKEYBOARDHIDDEN_NO),
				keyboard(ime, Configuration.KEYBOARD_QWERTY, Configuration.HARDKEYBOARDHIDDEN_YES),
				keyboard(ime, Configuration.KEYBOARD_NOKEYS, Configuration.HARDKEYBOARDHIDDEN_NO)));
	}

	/**
	 * Copies the current configuration, sets the two keyboard fields, and applies it to the
	 * service's resources before asking onEvaluateInputViewShown. Each call leaves that
	 * configuration in place for the next one.
	 */
	private static boolean keyboard(HWebInputMethodService ime, int keyboard, int hidden)
	{
		Configuration c = new Configuration(ime.getResources().getConfiguration());
		c.keyboard = keyboard;
		c.hardKeyboardHidden = hidden;
		ime.getResources().updateConfiguration(c, null);
		return ime.onEvaluateInputViewShown();
	}
}
