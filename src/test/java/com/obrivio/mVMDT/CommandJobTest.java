package com.obrivio.mVMDT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Base64;

import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWEBJavascriptInterface;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Jobs 11-15: sendToDevice commands, exchange actions, printing and charging, showMap, as the page calls them. */
public class CommandJobTest extends AppTestBase
{
	static final String T1 = "%B5555555555554444^BROWN/BOBBY^2811201000000?", T2 = ";5555555555554444=28112010000?";
	// name, expiry, number and the rest after the service code, which ChargeCard hands on as its 6th value
	static final String CARD = "'BROWN BOBBY', '112028', '5555555555554444', '000000?\\n\\r\\n\\r" + T2 + "')";

	static String b64(String s)
	{
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	static boolean logged(String text)
	{
		return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
	}

	void resolve(Intent intent)
	{
		ResolveInfo ri = new ResolveInfo();
		ri.activityInfo = new ActivityInfo();
		ri.activityInfo.packageName = "other.app";
		ri.activityInfo.name = "other.app.Main";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, ri);
	}

	static long gpsStarts(ShadowActivity sa)
	{
		return sa.getAllStartedServices().stream().filter(i -> i.getComponent() != null && i.getComponent().getClassName().equals(GPSManager.class.getName())).count();
	}

	@Test
	public void sendToDeviceCommands() throws Exception
	{
		launch();
		HWEBJavascriptInterface js = js();
		ShadowActivity sa = shadowOf(app);
		js.sendToDevice("NO_SUCH?a=1");
		assertTrue(logged("Failed to process command [NO_SUCH?a=1].  Not recognized"));
		js.sendToDevice("GET_LOCATION");
		assertFalse(logged("Failed to process command [GET_LOCATION]"));
		// no GPS yet: STOP_GPS has nothing to stop
		js.sendToDevice("STOP_GPS");
		// LOAD_URL waits wait_delay seconds, then opens the child browser; wait_delay=0 loads at once
		js.sendToDevice("LOAD_URL?url=" + b64(MAIN_URL + "?child") + "&title=T&wait_delay=1");
		js.sendToDevice("LOAD_PERSISTENT_URL?url=" + b64(MAIN_URL + "?persistent") + "&wait_delay=0");
		assertTrue(loaded().contains(MAIN_URL + "?persistent"));
		assertFalse(loaded().contains(MAIN_URL + "?child"));
		awaitLoaded(MAIN_URL + "?child", 10);
		assertTrue(app.childWVDialog.isShowing());
		// a page of another host gets no bridge, and a link to another host opens in the browser
		js.sendToDevice("LOAD_URL?url=" + b64("http://other.example/page") + "&wait_delay=0");
		assertNull(shadowOf(app.jsWebViewChild).getJavascriptInterface("HudAndrd"));
		shadowOf(app.jsWebViewChild).getWebViewClient().shouldOverrideUrlLoading(app.jsWebViewChild, "http://other.example/next");
		assertEquals("http://other.example/next", sa.getNextStartedActivity().getDataString());
		// Flight Track missing: an alert; installed: started with the flight
		js.sendToDevice("TRACK_FLIGHT");
		assertEquals("Flight Track not found.  Cannot track flight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		Intent flight = new Intent("com.mobiata.intent.action.FIND_FLIGHTS", Uri.parse("flight://search/bynumber?airline=AA&flightnum=91"));
		resolve(flight);
		resolve(new Intent("com.google.zxing.client.android.SCAN"));
		js.sendToDevice("TRACK_FLIGHT");
		assertEquals(flight.getData(), sa.getNextStartedActivity().getData());
		js.sendToDevice("SCAN_BARCODE");
		ShadowActivity.IntentForResult scan = sa.getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN 1", scan.intent.getAction() + " " + scan.requestCode);
		js.sendToDevice("VOICE");
		ShadowActivity.IntentForResult voice = sa.getNextStartedActivityForResult();
		assertEquals("android.speech.action.RECOGNIZE_SPEECH 4", voice.intent.getAction() + " " + voice.requestCode);
		// GPS starts with the login; STOP_GPS stops its uploads, START_GPS sets it up again at the new frequency
		js.setLogin("{\"parent_id\":\"p\",\"user_id\":\"u\",\"long_id\":\"l\",\"first_name\":\"A\",\"last_name\":\"B\",\"parent_type\":1}");
		idle();
		assertEquals(1, gpsStarts(sa));
		js.sendToDevice("STOP_GPS");
		assertTrue(logged("GPS - stopping uploads"));
		js.sendToDevice("START_GPS?UPLOAD_FREQUENCY=600");
		assertTrue(logged("every 600 seconds"));
		assertEquals(2, gpsStarts(sa));
		// the log folder is zipped and uploaded; the Chilkat licence stays refused, so nothing is sent
		js.sendToDevice("UPLOAD_FILES");
		await(() -> logged("Nothing to upload for [" + DEVICE + "_"));
		assertTrue(fleet.getUploads().isEmpty());
	}

	@Test
	public void exchangeActionReachesServerAndMapOpens() throws Exception
	{
		launch();
		HWEBJavascriptInterface js = js();
		js.setAppInfo("{\"siteId\":\"s1\",\"server\":\"127.0.0.1:18443\",\"version\":\"1\"}");
		String action = "<ExchangeAction><ResId>7</ResId><Note>a &amp; b</Note></ExchangeAction>";
		js.queueExchangeAction(action);
		await(() -> fleet.getExchangeActions().contains(action));
		// job 15: only a Google Maps URL is opened
		String map = "http://maps.google.com/?q=1+Main+St&output=embed";
		js.showMap(map);
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " " + map, view.getAction() + " " + view.getDataString());
		js.showMap("http://127.0.0.1:18080/map");
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void n5PrintsAndCharges() throws Exception
	{
		launchAs("n5-device", false, "NSSCAN=1\n[Hardware]\nSwiper=NONE\n");
		HWEBJavascriptInterface js = js();
		// N5 printer (cover open): printText and PRINT_TEXT each print, in this version, its demo receipt
		n5.setCoverOpen(true);
		idle();
		js.printText("<B>Hi</B><PAUSE time=1>there");
		js.sendToDevice("PRINT_TEXT");
		idle();
		assertEquals(3, new String(n5.getPrinted(), StandardCharsets.ISO_8859_1).split("TEST PRINT").length);
		// N5 MSR: wrong data closes the swipe dialog without a charge
		js.sendToDevice("CHARGE_CARD?res_id=7&name=Bob");
		idle();
		Dialog swipe = ShadowDialog.getLatestDialog();
		assertTrue(swipe.isShowing() && n5.isMsrDataEnabled());
		n5.swipeCard("no tracks".getBytes(StandardCharsets.ISO_8859_1));
		idle();
		assertTrue(logged("No Primary track Data"));
		assertFalse(swipe.isShowing() || n5.isMsrDataEnabled());
		assertFalse(loaded().stream().anyMatch(u -> u.contains("ChargeCard")));
		// a card: ChargeCard with the reservation, name, expiry, number and the rest of the tracks
		js.sendToDevice("CHARGE_CARD?res_id=7&name=Bob");
		idle();
		n5.swipeCard((T1 + "\r" + T2 + "\r").getBytes(StandardCharsets.ISO_8859_1));
		idle();
		assertEquals("javascript:window.ChargeCard('7', 'Bob', " + CARD, awaitLoaded("javascript:window.ChargeCard(", 5));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// encrypted reader data (first byte 2, track lengths at 5 and 6, tracks from 10) charges the same way
		js.sendToDevice("CHARGE_CARD?res_id=8&name=Ann");
		idle();
		String t1 = T1.replace("BROWN/BOBBY", "O'NEIL/ANN");
		byte[] enc = ("\2\0\0\0\0" + (char) t1.length() + (char) T2.length() + "\0\0\0" + t1 + T2).getBytes(StandardCharsets.ISO_8859_1);
		n5.swipeCard(enc);
		idle();
		// quotes in the card stay inside the JavaScript strings, and the log keeps no track data
		awaitLoaded("javascript:window.ChargeCard('8', 'Ann', 'O\\'NEIL ANN', '112028', '5555555555554444', '", 5);
		assertFalse(logged("^O'NEIL/ANN^"));
	}

	@Test
	public void dpp350WithoutPrinterFailsTheSwipe() throws Exception
	{
		launchAs("dpp-device", false, "[Hardware]\nSwiper=DPP-350\n");
		js().swipeCard();
		assertEquals("javascript:window.SwipeFailed()", awaitLoaded("javascript:window.SwipeFailed", 10));
	}
}
