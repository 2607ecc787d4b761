/*
 * Calls the page-to-app bridge object directly, as page scripts would. It then checks what the app
 * leaves behind: javascript: URLs recorded by the WebView shadow, messages and registrations at
 * the fleet server, dialogs, cached sound files, media players, notifications, toasts and logs.
 * Each test launches through start and then drives the bridge. Helpers read the recorded URLs by
 * position (since, last) and the fleet's messages by recency, so every assertion depends on the
 * order of the calls before it. A nested shadow gives WebView working focus for the
 * template-refresh test.
 */
package com.obrivio.mVMDT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.obrivio.constants.FileConstants;
import com.obrivio.structures.C2DMReceiver;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.ProsodyTestSupport;
import com.obrivio.structures.XMPPClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Jobs 6-10: the page's calls on the HudAndrd bridge. */
public class BridgeJobTest extends AppTestBase
{
	/**
	 * Login JSON for setLogin; its user_id is what the session test reads back from the manager.
	 */
	static final String USER = "{\"parent_id\":\"P1\",\"user_id\":\"U1\",\"long_id\":\"L1\",\"first_name\":\"Ann\",\"last_name\":\"Lee\",\"parent_type\":1}";
	/**
	 * App info naming site S1 and the https server from which relative alert sound paths are
	 * fetched.
	 */
	static final String APP_INFO = "{\"siteId\":\"S1\",\"server\":\"127.0.0.1:18443\",\"version\":\"9\"}";
	/**
	 * Bridge of the launched activity, set by start and used in place of the page's scripts.
	 */
	HWEBJavascriptInterface js;

	/** Starts as DEVICE, with the given INI lines after MainURL instead of its own (null: its own). */
	private void start(String ini) throws Exception
	{
		// With a null ini, launchAs adds nothing, so the fleet's own entry for DEVICE applies; GPS
		// is enabled either way.
		launchAs(DEVICE, true, ini);
		js = js();
	}

	/**
	 * Take n from loaded().size() just before the calls under test; subList throws if fewer than n
	 * URLs are recorded.
	 */
	private static List<String> since(int n)
	{
		List<String> l = loaded();
		return l.subList(n, l.size());
	}

	/**
	 * Drains the main looper first so that posted loads are recorded, then returns the newest one;
	 * this throws when nothing has loaded.
	 */
	private static String last()
	{
		idle();
		List<String> l = loaded();
		return l.get(l.size() - 1);
	}

	/**
	 * Newest device message received by the fleet server; tests match fragments of its XML.
	 */
	private String lastMessage()
	{
		List<String> m = fleet.getDeviceMessages();
		return m.get(m.size() - 1);
	}

	/**
	 * Depth-first search for the first WebView in a view tree; returns null when there is none.
	 * The persistent dialog's browser is found this way.
	 */
	private static WebView webViewIn(View v)
	{
		if (v instanceof WebView)
			return (WebView) v;
		// The loop condition also guards the cast, so a leaf view that is not a group ends its
		// branch at once.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
		{
			WebView w = webViewIn(((ViewGroup) v).getChildAt(i));
			if (w != null)
				return w;
		}
		return null;
	}

	private void openUrlChild()
	{
		// The url goes Base64-encoded, and wait_delay=0 opens the child URL browser at once,
		// giving child-browser scripts a target.
		js.sendToDevice("LOAD_URL?url=" + Base64.encodeToString(MAIN_URL.getBytes(), Base64.NO_WRAP) + "&wait_delay=0");
		idle();
	}

	/**
	 * Feeds one fix to the shadow LocationManager and drains the looper so the app's listeners see
	 * it; speed is in metres per second, as Location takes it.
	 */
	private void fix(double lat, double lon, float speed, float bearing)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		idle();
	}

	@Test
	public void pageSessionRegistersEachRefreshTypeAndLogsOut() throws Exception
	{
		// Local XMPP server for the Refresh_Type 3 step; the finally block stops it even when an
		// assertion fails.
		File dir = ProsodyTestSupport.start(DEVICE);
		try
		{
			// The INI names an XMPP host but no RefreshType, so the page's config chooses the type
			// below.
			start("XMPPServer=localhost\n");
			int n = loaded().size();
			js.updateDivs(); // no site yet: asks the page for its flag, driver, beep sound and delay
			assertEquals(Arrays.asList("javascript:window.setDeviceFlag()", "javascript:window.HudAndrd.setDriverID(window.getDriverID())",
					"javascript:window.HudAndrd.setAlertSound(window.getAlertSound())", "javascript:window.HudAndrd.setAlertDelay(window.getAlertDelay())"), since(n));
			n = loaded().size();
			// Once driver D1 and site S1 are known, the app asks for app info, sound, delay and
			// config, and passes the device id to the page.
			js.setDeviceInfo("D1", "S1");
			idle();
			assertEquals(Arrays.asList("javascript:window.HudAndrd.setAppInfo(window.getAppInfo(true))",
					"javascript:window.HudAndrd.setAlertSound(window.getAlertSound())", "javascript:window.HudAndrd.setAlertDelay(window.getAlertDelay())",
					"javascript:window.setDeviceInfo('Android', '35', '1.0', 'test-device-1')",
					"javascript:window.HudAndrd.setVMDTConfig(window.getVMDTConfig())"), since(n));
			js.setAppInfo(APP_INFO);
			js.setAppInfo("{broken"); // ignored
			n = loaded().size();
			js.updateDivs(); // site known: nothing to ask
			assertEquals(n, loaded().size());

			// POLL from the page's config (the INI names none), GPS from its speed threshold (mph)
			js.setVMDTConfig("<Config><Refresh_Type>1</Refresh_Type><Speed_Threshold><Enabled>true</Enabled><Threshold>20</Threshold>"
					+ "<Frequency>30</Frequency><Message>Slow down</Message></Speed_Threshold></Config>");
			// Applying the config registers with the fleet and then asks the page to log the
			// driver in.
			assertEquals("javascript:window.setDriverLogin()", last());
			// Refresh_Type 1 registers as SendType 4 with an empty SendId; ParentId is the driver
			// id from setDeviceInfo.
			assertTrue(lastMessage().contains("Type=\"register\"><SiteId>S1</SiteId><ParentId>D1</ParentId><SendId></SendId><ParentType>1</ParentType><SendType>4<"));
			fix(45.5, -122.6, 10, 0);
			// 10 m/s is about 22.4 mph, over the config's 20 mph threshold, so the page is given
			// the in-motion mask with its message.
			assertEquals("javascript:showInMotionMask('Slow down')", last());

			// Stores a push registration key where the app reads it, so the type 2 registration
			// can send it as SendId.
			app.getSharedPreferences(C2DMReceiver.KEY, Context.MODE_PRIVATE).edit().putString(C2DMReceiver.REGISTRATION_KEY, "REG-1").commit();
			js.setVMDTConfig("<Config><Refresh_Type>2</Refresh_Type></Config>");
			// Refresh_Type 2 maps to SendType 5, carrying the stored key.
			assertTrue(lastMessage().contains("<SendId>REG-1</SendId><ParentType>1</ParentType><SendType>5<"));

			js.setVMDTConfig("<Config><Refresh_Type>3</Refresh_Type></Config>");
			// Refresh_Type 3 maps to SendType 3, with the device's address at the INI's XMPP host
			// as SendId.
			assertTrue(lastMessage().contains("<SendId>test-device-1@localhost</SendId><ParentType>1</ParentType><SendType>3<"));
			assertTrue(fleet.isRegistered(DEVICE));
			// The client held in the activity's private field; it must connect to the local server
			// before the login steps.
			final XMPPClient xmpp = ReflectionHelpers.getField(app, "xmppClient");
			await(xmpp::isConnected);

			js.setLogin(USER);
			idle();
			assertEquals("U1", mVMDT.getManager().user.userId);

			// Clearing the login drops the site, so updateDivs asks for the flag again; app info
			// and a new driver id are then given before logout.
			js.clearLoginInfo();
			n = loaded().size();
			js.updateDivs();
			assertEquals("javascript:window.setDeviceFlag()", since(n).get(0));
			js.setAppInfo(APP_INFO);
			js.setDriverID("D2");
			// Logout unregisters in the background, and await drains the looper until the fleet
			// drops the device. The unregister names site S1 and driver D2, and the XMPP client
			// ends disconnected.
			js.logout();
			await(() -> !fleet.isRegistered(DEVICE));
			assertTrue(lastMessage().contains("Type=\"unregister\"><SiteId>S1</SiteId><ParentId>D2</ParentId><SendId>test-device-1@xmpp.vendor.example</SendId>"));
			assertFalse(xmpp.isConnected());
		}
		finally
		{
			ProsodyTestSupport.stop(dir);
		}
	}

	/** Robolectric's WebView has no engine to take or report focus; this one keeps it as a plain view does. */
	@Implements(WebView.class)
	public static class FocusWebView extends RecordingWebView
	{
		/**
		 * The WebView being shadowed, injected by Robolectric so the methods below can act on the
		 * real view.
		 */
		@RealObject
		WebView real;

		/**
		 * Runs View's internal focus-gain step on the real view by reflection, so isFocused turns
		 * true; it reports success in every case.
		 */
		@Implementation
		protected boolean requestFocus(int direction, Rect previous)
		{
			ReflectionHelpers.callInstanceMethod(View.class, real, "handleFocusGainInternal",
					ClassParameter.from(int.class, direction), ClassParameter.from(Rect.class, previous));
			return true;
		}

		/**
		 * Reports focus only on the WebView itself, never on a child view.
		 */
		@Implementation
		protected View findFocus()
		{
			return real.isFocused() ? real : null;
		}
	}

	/**
	 * Uses FocusWebView because loadRefreshTemplate loads only into a template that holds focus.
	 */
	@Test
	@Config(shadows = FocusWebView.class)
	public void childBrowserShowsHtmlAndTemplatesAndHandsParamsBack() throws Exception
	{
		start(null);
		js.loadHTML("<p>Hi</p>", "Note", 300, -1, 0);
		idle();
		Dialog first = app.childWVDialog;
		assertTrue(first.isShowing());
		assertEquals("Note", shadowOf(first).getTitle());
		assertEquals("command://", shadowOf(app.jsWebView).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("<p>Hi</p>", shadowOf(app.jsWebView).getLastLoadDataWithBaseURL().data);
		String page = "<BASE HREF=\"https://fleet.example/site/images/\"><p>Later</p>";
		js.loadHTML2(page, "", 0, -1, 1, 1); // after a second, replacing the first; images from the page's base
		// The delayed load builds a new dialog; await drains the looper until it replaces the
		// first, which is then closed.
		await(() -> app.childWVDialog != first);
		assertFalse(first.isShowing());
		assertEquals("https://fleet.example/site", shadowOf(app.jsWebView).getLastLoadDataWithBaseURL().baseUrl);

		// With data present the page's loadTemplateWithData is called, and single quotes in the
		// name and data get a backslash in the generated script.
		js.loadAndProcessTemplate("pick'up", "", "{\"grid\":\"g1\",\"resId\":\"r7\",\"data\":\"Bob's\"}");
		assertEquals("javascript:window.HudAndrd.loadTemplate(window.loadTemplateWithData('pick\\'up', 'Bob\\'s'));", last());
		// A refreshable template: the page loads it, its grid refresh reloads it, its link hands the params back
		js.loadAndProcessTemplate("pickup", "done('%PARAMS%');", "{\"grid\":\"g1\",\"resId\":\"r7\",\"data\":\"d1\"}");
		assertEquals("javascript:window.HudAndrd.loadTemplate(window.loadTemplateWithData('pickup', 'd1'));", last());
		// The page's reply carries the built HTML and opens the template dialog.
		js.loadTemplate("<p>Form</p>");
		idle();
		Dialog tpl = app.childWVDialog;
		WebView tplView = app.jsWebView;
		assertTrue(tpl.isShowing());
		// A grid refresh asks the page again for the refreshable template, by name, grid and
		// resource id.
		js.gridRefreshed();
		assertEquals("javascript:window.HudAndrd.loadRefreshTemplate('pickup', 'g1', 'r7');", last());
		tplView.setVisibility(View.INVISIBLE); // nothing in the template has focus: not loaded
		js.loadRefreshTemplate("<p>Form 2</p>");
		assertEquals("<p>Form</p>", shadowOf(tplView).getLastLoadDataWithBaseURL().data);
		tplView.setVisibility(View.VISIBLE);
		assertTrue(tplView.requestFocus()); // the user taps the template
		js.loadRefreshTemplate("<p>Form 2</p>");
		assertEquals("<p>Form 2</p>", shadowOf(tplView).getLastLoadDataWithBaseURL().data);
		assertTrue(shadowOf(tplView).getWebViewClient().shouldOverrideUrlLoading(tplView, "command://PROCESS_PARAM?42"));
		assertFalse(tpl.isShowing());
		assertEquals("javascript:done('42');", last());
		int loads = loaded().size();
		js.gridRefreshed(); // the closed template is not refreshed
		assertEquals(loads, loaded().size());

		// A plain template is not refreshed; processParam hands the params to the parent and closes the child
		js.loadAndProcessTemplate("drop", "pick('%PARAMS%');");
		// Without a data argument the page's plain loadTemplate is called.
		assertEquals("javascript:window.HudAndrd.loadTemplate(window.loadTemplate('drop'));", last());
		js.loadTemplate("<p>Drop</p>");
		idle();
		int n = loaded().size();
		js.gridRefreshed();
		assertEquals(n, loaded().size());
		// processParam substitutes 7 into the stored callback, closes the child and clears
		// childWVDialog.
		js.processParam("7");
		assertEquals("javascript:pick('7');", last());
		assertNull(app.childWVDialog);

		// Opens a child URL browser; after closeChildBrowser a script is no longer loaded, so the
		// newest recorded URL stays x().
		openUrlChild();
		js.loadOnChildBrowser("x()");
		idle();
		assertEquals("javascript:x()", shadowOf(app.jsWebViewChild).getLastLoadedUrl());
		js.closeChildBrowser();
		js.loadOnChildBrowser("y()");
		assertEquals("javascript:x()", last());
	}

	@Test
	public void persistentBrowserKeepsItsPageUntilCleared() throws Exception
	{
		start(null);
		// The dialog stays hidden until the page reports 100% progress.
		js.loadPersistentHTML("<p>P1</p>", "", 200, -1, 0, -1, 0);
		Dialog p = ReflectionHelpers.getField(app, "persistentWVDialog");
		WebView wv = webViewIn(p.getWindow().getDecorView());
		assertEquals("<p>P1</p>", shadowOf(wv).getLastLoadData().data);
		assertFalse(p.isShowing());
		shadowOf(wv).getWebChromeClient().onProgressChanged(wv, 100); // shown once loaded
		assertTrue(p.isShowing());
		js.hidePersistantBrowser();
		assertFalse(p.isShowing());
		js.showPersistantBrowser();
		assertTrue(p.isShowing());
		js.hidePersistantBrowser();
		js.loadPersistentHTML("<p>P2</p>", "", 200, -1, 0, -1, 0); // not cleared: the kept page is shown again
		assertSame(p, ReflectionHelpers.getField(app, "persistentWVDialog"));
		assertTrue(p.isShowing());
		assertEquals("<p>P1</p>", shadowOf(wv).getLastLoadData().data);
		js.closePersistantBrowser();
		assertFalse(p.isShowing());
		// After closing, the next load builds a new dialog, here loading a URL under the title
		// Map.
		js.loadPersistentHTML(MAIN_URL, "Map", 200, -1, 0, -1, 1);
		Dialog q = ReflectionHelpers.getField(app, "persistentWVDialog");
		assertNotSame(p, q);
		assertEquals("Map", shadowOf(q).getTitle());
		assertEquals(MAIN_URL, shadowOf(webViewIn(q.getWindow().getDecorView())).getLastLoadedUrl());
	}

	@Test
	public void parentBrowserRunsPageScriptsWithPositionAndLogsOut() throws Exception
	{
		// The INI fixes POLL and a GPS upload frequency of 30.
		start("RefreshType=poll\nGPSUploadFrequency=30\n");
		js.setAppInfo(APP_INFO);
		js.setVMDTConfig("<Config><Refresh_Type>3</Refresh_Type></Config>"); // the INI's POLL wins
		// SendType 4 is the POLL registration, as in the session test.
		assertTrue(lastMessage().contains("<SendType>4<"));
		js.loadHTML("<p>c</p>", "", 0, -1, 0);
		idle();
		Dialog child = app.childWVDialog;
		// This variant runs the script in the main page and leaves the child open.
		js.loadOnParentBrowser2("a()");
		assertEquals("javascript:a()", last());
		js.findReservations("g1", "smith");
		assertEquals("javascript:window.findReservations('g1', 'smith')", last());
		assertTrue(child.isShowing());
		// Running logout() here closes the child, and an unregister reaches the fleet as its
		// second device message.
		js.loadOnParentBrowser("logout();");
		assertEquals("javascript:logout();", last());
		assertFalse(child.isShowing());
		await(() -> fleet.getDeviceMessages().size() == 2);
		assertTrue(lastMessage().contains("Type=\"unregister\"><SiteId>S1</SiteId>"));

		js.setLogin(USER);
		idle();
		// setCurrentPos gets latitude, longitude, speed and bearing as strings; the float speed 3
		// and bearing 90 print as '3.0' and '90.0'.
		fix(45.5, -122.6, 3, 90);
		String pos = "javascript:window.setCurrentPos('45.5', '-122.6', '3.0', '90.0')";
		openUrlChild();
		int n = loaded().size();
		// The position script is loaded first, then the given script, which lands in the child
		// browser.
		js.setGPSRunOnChildBrowser("c()");
		idle();
		assertEquals(Arrays.asList(pos, "javascript:c()"), since(n));
		assertEquals("javascript:c()", shadowOf(app.jsWebViewChild).getLastLoadedUrl());
		n = loaded().size();
		// Same on the parent: logout clears the child dialog, and a third device message, an
		// unregister, follows.
		js.setGPSRunOnParentBrowser("logout();");
		idle();
		assertEquals(Arrays.asList(pos, "javascript:logout();"), since(n));
		assertNull(app.childWVDialog);
		await(() -> fleet.getDeviceMessages().size() == 3);
		assertTrue(lastMessage().contains("Type=\"unregister\""));
	}

	@Test
	public void alertSoundIsFetchedOnceAndBeepsUntilStopped() throws Exception
	{
		start(null);
		js.setAppInfo(APP_INFO);
		// Fetched sounds are kept under CacheDir by file name, whether the sound was given as a
		// relative or an absolute URL.
		File cached = new File(FileConstants.CacheDir + "alert.wav");
		js.setAlertSound("files/alert.wav"); // relative: fetched from the app's https server
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/fleet/files/alert.wav")), Files.readAllBytes(cached.toPath()));
		js.setAlertSound("files/none.wav"); // not on the server: nothing cached, so it is asked for again
		assertFalse(new File(FileConstants.CacheDir + "none.wav").exists());
		assertTrue(cached.delete());
		js.setAlertSound("http://127.0.0.1:18080/files/alert.wav");
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/fleet/files/alert.wav")), Files.readAllBytes(cached.toPath()));
		// Overwrites the cached file with one byte; its length staying 1 shows the next call reads
		// the cache and fetches nothing.
		Files.write(cached.toPath(), new byte[] { 1 });
		js.setAlertSound("http://127.0.0.1:18080/files/alert.wav"); // cached: not fetched again
		assertEquals(1, cached.length());

		// Every MediaPlayer created is recorded in creation order; the indexes below count them.
		final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((mp, s) -> players.add(s));
		// Gives the cached sound 400 ms of length so the shadow player can reach playback
		// completion.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FileConstants.CacheDir + "alert.wav"), new MediaInfo(400, 0));
		// With a 2 s period and 400 ms of sound, 2000 − 400 leaves the 1.6 s gap awaited below.
		js.setAlertDelay("2");
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.other";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(other));
		js.beepStart(); // app not among the running processes and beeping not asked for: silent
		assertNull(ReflectionHelpers.getField(js, "beepThread"));
		js.setPlayBeep(true);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		controller.windowFocusChanged(true); // in the foreground: no notification
		js.beepStart();
		await(() -> players.size() == 1 && players.get(0).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
		js.beepStop();
		controller.windowFocusChanged(false); // in the background
		js.beepStart();
		await(() -> players.size() == 2 && players.get(1).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		// Kept to check that a second beepStart reuses the running thread, and to join it after
		// stopping.
		Thread beep = ReflectionHelpers.getField(js, "beepThread");
		js.beepStart(); // already beeping
		assertSame(beep, ReflectionHelpers.getField(js, "beepThread"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400)); // the sound has played...
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(1).getState());
		await(() -> players.get(1).getState() == ShadowMediaPlayer.State.STARTED); // ...and plays again 1.6 s later
		js.beepStop();
		// Stopping ends the thread within 5 s and releases the player, and no further player is
		// created.
		beep.join(5000);
		assertFalse(beep.isAlive());
		assertEquals(2, players.size());
		assertEquals(ShadowMediaPlayer.State.END, players.get(1).getState()); // released once stopped
		await(() -> players.get(0).getState() == ShadowMediaPlayer.State.END);
		// The cached source now fails to load, while any other source gets 400 ms of media, so the
		// default alert can play.
		ShadowMediaPlayer.addException(DataSource.toDataSource(FileConstants.CacheDir + "alert.wav"), new IOException("bad"));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(400, 0));
		js.beepStart(); // a sound that can't be played: the default alert plays once, then is released
		// Players 3 and 4: the failing one ends released, and the default alert starts, then ends
		// after playing its 400 ms once.
		await(() -> players.size() == 4 && players.get(3).getState() == ShadowMediaPlayer.State.STARTED);
		assertEquals(ShadowMediaPlayer.State.END, players.get(2).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals(ShadowMediaPlayer.State.END, players.get(3).getState());

		// The toast shows the text as given, and logHTML logs the HTML inside brackets with the %
		// unchanged.
		js.showToast("Saved");
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		js.logHTML("<b>100%</b>");
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("HTML is [<b>100%</b>]")));
	}
}
