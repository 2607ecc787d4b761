/*
 * Tests the main activity's start-up job under Robolectric, using the launch, idle, loaded,
 * browser and js helpers of AppTestBase against a local FleetServer stub that serves device
 * configuration and records what devices send it. Each test launches the activity as a device ID
 * the stub knows. It then checks what the WebView loaded (captured by RecordingWebView), what the
 * activity started, or what reached the server. The configuration is fetched on its own thread, so
 * tests wait for that thread with joinConfigThread before idling the main looper; scheduled work
 * is found by scanning thread stacks. Tests that tear the activity down themselves set controller
 * to null afterwards.
 */
package com.obrivio.mVMDT;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.location.LocationManager;
import android.os.PowerManager;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;

import com.obrivio.component.HWebWebView;
import com.obrivio.constants.FileConstants;
import com.obrivio.structures.GPSManager;
import com.obrivio.stubs.FleetServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class StartJobTest extends AppTestBase
{
	/**
	 * Device ID whose new-software flag on the fleet stub the update tests check: cleared when the
	 * update is the same version, still set when the update is refused.
	 */
	private static final String UPDATE = "update-device";

	@Test
	public void startFetchesConfigAndLoadsMainUrl() throws Exception
	{
		launch();
		// Only the first recorded load is checked, and it must be the loading page.
		assertTrue(loaded().get(0).endsWith("loading.html"));
	}

	@Test
	public void startAppliesIniOptions() throws Exception
	{
		// DisableZoom sits ahead of any section header and the other four options sit under
		// [Developer]; each one is checked below in turn.
		launchAs("opts", false, "DisableZoom=1\n[Developer]\nShowConsoleMsg=1\nVoiceRecognition=1\nSwipeEnabled=1\n");
		// Join the configuration thread first so the options are applied before the main looper
		// runs the UI work they cause.
		joinConfigThread();
		idle();
		assertTrue(app.voiceRecognitionSupported);
		assertFalse(browser().getSettings().supportZoom() || browser().getSettings().getBuiltInZoomControls());
		// Fires the browser's private swipe listener directly; the activity should answer by
		// calling window.swipe in the page with that swipe's code.
		ReflectionHelpers.<HWebWebView.SwipeListener>getField(browser(), "swipeListener").onSwipe(HWebWebView.SWIPE_RIGHT);
		assertTrue(loaded().contains("javascript:window.swipe(" + HWebWebView.SWIPE_RIGHT + ");"));
		// With ShowConsoleMsg on, a console message becomes a toast of the form message |at line
		// [n]; here the message is hi and the line is 7.
		shadowOf(browser()).getWebChromeClient().onConsoleMessage(new ConsoleMessage("hi", "p", 7, ConsoleMessage.MessageLevel.LOG));
		assertEquals("hi |at line [7]", ShadowToast.getTextOfLatestToast());
		// a confirm box closed with the back key answers cancel
		JsResult answer = Shadow.newInstanceOf(JsResult.class);
		// Robolectric's JsResult shadow records whether cancel was called, so the answer can be
		// checked after the dialog closes.
		shadowOf(browser()).getWebChromeClient().onJsConfirm(browser(), MAIN_URL, "Sure?", answer);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		// The cancel listener runs through the main looper, so idle before checking the answer.
		idle();
		assertTrue(shadowOf(answer).wasCancelled());
	}

	@Test
	public void noConfigReplyAfterFiveTriesShowsConfigError() throws Exception
	{
		// Stops the fleet stub so this server can take its HTTP port and answer every request with
		// an empty 200.
		fleet.stop();
		AtomicInteger tries = new AtomicInteger();
		HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", FleetServer.HTTP_PORT), 0);
		empty.createContext("/", ex -> {
			tries.incrementAndGet();
			// A length of -1 sends the headers with no response body at all.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		empty.start();
		try
		{
			// The expected page is the configuration-error page the activity loads once it gives
			// up.
			launch(DEVICE, "file:///android_asset/config_error.html");
			// Joining the configuration thread lets every retry finish before the finally block
			// stops the server.
			joinConfigThread();
		}
		finally
		{
			empty.stop(0);
		}
		// Five requests: the empty reply is retried until five tries in all have been made.
		assertEquals(5, tries.get());
		File trace = new File(FileConstants.PrimaryDir + app.deviceID + "_error.stacktrace");
		// The crash file named after the device must not hold a trace through loadInitialUrl, so
		// the empty replies must end on the error page and not in an uncaught exception.
		assertFalse(trace.exists() && new String(Files.readAllBytes(trace.toPath())).contains("loadInitialUrl"));
	}

	@Test
	public void unknownOrDisabledDeviceShowsNotEnabled() throws Exception
	{
		// One ID the stub does not list and one it lists as disabled; both must lead to the
		// not-enabled page and never to MAIN_URL.
		for (String device : new String[] { "no-such-device", "disabled-device" })
		{
			// The record is static and shared, so it is cleared to check each launch's loads on
			// their own.
			RecordingWebView.loaded.clear();
			launch(device, "file:///android_asset/not_enabled.html");
			joinConfigThread();
			idle();
			assertFalse(loaded().contains(MAIN_URL));
			// Each pass ends its own activity so the next launch starts fresh; controller is
			// nulled once after the loop.
			controller.pause().stop().destroy();
		}
		controller = null;
	}

	@Test
	public void updateOfSameVersionClearsServerFlag() throws Exception
	{
		// With no signers set up, the served archive is the project's own package at the installed
		// version; the flag must be cleared and no installer started.
		launchUpdate(null, null);
		assertFalse(fleet.isNewSoftware(UPDATE));
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	@Test
	public void updateNotSignedLikeAppIsRefused() throws Exception
	{
		// The installed and downloaded signers differ, so the update is refused and the server
		// flag stays set.
		launchUpdate("0a0b", "0c0d");
		assertTrue(fleet.isNewSoftware(UPDATE));
		assertNull(shadowOf(app).getNextStartedActivityForResult());
	}

	@Test
	public void updateSignedLikeAppStartsInstaller() throws Exception
	{
		// Same signer on both, with the installed version older, so the activity must start the
		// package installer.
		launchUpdate("0a0b", "0a0b");
		idle();
		org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		// The installer is started for a result with request code 3, viewing the APK saved as
		// mVMDT.apk under the cache directory.
		assertEquals(3, started.requestCode);
		assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
		assertEquals("application/vnd.android.package-archive", started.intent.getType());
		assertTrue(started.intent.getData().getPath().endsWith("/Cache/mVMDT.apk"));
	}

	@Test
	public void gridRefreshThreadRefreshesEachGrid() throws Exception
	{
		// Refresh every 2 minutes over grids a and b; below, the thread's timeout must be 2 × 60
		// 000 = 120000 ms.
		launchAs("grids", false, "GridRefreshFrequency=2\nGrids=a|b\n");
		String a = "javascript:window.refreshGridWithoutAlert(\"a\");";
		String b = "javascript:window.refreshGridWithoutAlert(\"b\");";
		// Waits up to 10 s for b, the last grid of the round; a must already have been loaded by
		// then.
		awaitLoaded(b, 10);
		assertTrue(loaded().contains(a));
		// refreshThread is private to the activity, and its timeout field is the sleep between
		// rounds.
		Thread thread = ReflectionHelpers.getField(app, "refreshThread");
		assertEquals(120000L, (long) ReflectionHelpers.getField(thread, "timeout"));
		// Waking it from its sleep runs the next round at once.
		RecordingWebView.loaded.clear();
		thread.interrupt();
		awaitLoaded(a, 10);
		awaitLoaded(b, 10);
		// Clearing the run flag and interrupting once more ends the loop, so the thread must exit
		// within 5 s.
		ReflectionHelpers.setField(thread, "run", false);
		thread.interrupt();
		thread.join(5000);
		assertFalse(thread.isAlive());
	}

	@Test
	public void dataUsageIsScheduledAndUploadedToBridgeCommand() throws Exception
	{
		// Counts idle scheduled-executor threads before launch, so the one the DataUsageUploadTime
		// option adds shows up as a rise of one.
		int workers = scheduledWorkers();
		launchAs("usage", false, "DataUsageUploadTime=600\n");
		// Polls at most 100 × 50 ms = 5 s for the new worker to appear.
		for (int i = 0; i < 100 && scheduledWorkers() == workers; i++)
		{
			Thread.sleep(50);
		}
		assertEquals(workers + 1, scheduledWorkers());
		// Sets the site ID and server the upload goes to; the command below must carry site S1.
		js().setAppInfo("{\"siteId\":\"S1\",\"server\":\"127.0.0.1:18443\",\"version\":\"2\"}");
		// The schedule's first run is DataUsageUploadTime minutes away, so the test runs its body now.
		ReflectionHelpers.callInstanceMethod(app, "uploadDataUsage");
		// Exactly one bridge command must reach the stub.
		assertEquals(1, fleet.getBridgeCommands().size());
		String xml = fleet.getBridgeCommands().get(0);
		// The XML must carry site S1, command type 22 and a ParamStr that starts with the site and
		// device IDs.
		assertTrue(xml, xml.contains("<SiteId>S1</SiteId><CommandType>22</CommandType><ParamStr>SITEID=S1,DEVICEID=usage,"));
		assertTrue(xml, xml.contains("EventCategory=4,EventType=100,"));
		// (?s) lets .* span newlines; Uptime must be all digits and be followed by an empty Info1.
		assertTrue(xml, xml.matches("(?s).*,Uptime=\\d+,Info1=,.*"));
	}

	@Test
	public void lifecycleKeepsAwakeRestartsGpsAndLogsOutOnDestroy() throws Exception
	{
		// The options turn on the wake lock, keep the screen on and start the GPS service without
		// waiting for a login.
		launchAs("life", true, "KeepAwake=1\nStartGPSWithoutLogin=1\nGPSUploadFrequency=30\n");
		joinConfigThread();
		idle();
		// The latest wake lock the shadow power manager saw is taken to be the activity's.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		assertTrue((app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		// startedGps drains the queue of started services, so the later check sees only starts
		// made after this one.
		assertTrue(startedGps());
		app.onBackPressed();
		// Back must not finish the activity.
		assertFalse(app.isFinishing());

		controller.pause();
		// Pausing must release the wake lock.
		assertFalse(lock.isHeld());
		controller.stop();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Posts a notification while stopped so the test can see restart clear it.
		nm.notify(1, new Notification.Builder(app, "c").setContentTitle("t").build());
		// Restart and resume must clear every notification, take the lock again and start GPS
		// again.
		controller.restart().resume();
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
		assertTrue(lock.isHeld());
		assertTrue(startedGps());

		// Gives the activity the server the unregister message on destroy is sent to.
		js().setAppInfo("{\"siteId\":\"S1\",\"server\":\"127.0.0.1:18443\",\"version\":\"2\"}");
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, GPSManager.class);
		// Reports GPSManager as running, so destroy has a service to stop.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
		// The static gpsManager is read before destroy so its listener can be searched for
		// afterwards.
		Object gps = ReflectionHelpers.getStaticField(mVMDT.class, "gpsManager");
		controller.pause().stop().destroy();
		controller = null;
		assertEquals(GPSManager.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The GPS manager must no longer be a location listener after destroy.
		assertFalse(shadowOf(lm).getLocationUpdateListeners().contains(gps));
		String logs = "";
		// Joins every file in the log directory into one string.
		for (File f : new File(FileConstants.LogDir).listFiles())
		{
			logs += new String(Files.readAllBytes(f.toPath()));
		}
		assertTrue(logs.contains("In onDestroy.  Forcefully destroying app"));
		// Polls at most 200 × 50 ms = 10 s, since the unregister message reaches the stub
		// asynchronously.
		for (int i = 0; i < 200 && fleet.getDeviceMessages().isEmpty(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(fleet.getDeviceMessages().get(0).contains("Type=\"unregister\""));
	}

	/**
	 * Serves the project's own resources.ap_ (this app, same version) as the update package and launches as UPDATE.
	 * Robolectric cannot read APK signatures (StrictJarFile is native), so when installedSigner is not null the
	 * package manager is told the signer of the installed app (an older version) and of the downloaded archive.
	 */
	private void launchUpdate(String installedSigner, String archiveSigner) throws Exception
	{
		// The stub's files directory; the build's resources.ap_ is copied in as mVMDT.apk to be
		// served as the update.
		File files = new File("target/fleet/files");
		files.mkdirs();
		Files.copy(new File("target/resources.ap_").toPath(), new File(files, "mVMDT.apk").toPath(), StandardCopyOption.REPLACE_EXISTING);
		// Restarts the stub on this files directory so it serves the copied archive.
		fleet.stop();
		fleet = new FleetServer(new File("stubs/fleet/devices.txt"), files, new File("target/fleet/uploads"));
		fleet.start();
		if (installedSigner != null)
		{
			Context context = RuntimeEnvironment.getApplication();
			// Edits the installed package info in place: version name 0.9 and the given signer.
			PackageInfo installed = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
			installed.versionName = "0.9";
			installed.signatures = new Signature[] { new Signature(installedSigner) };
			PackageInfo archive = new PackageInfo();
			archive.packageName = context.getPackageName();
			archive.versionName = "1.0";
			archive.signatures = new Signature[] { new Signature(archiveSigner) };
			// The archive info is keyed by the path under the cache directory where the activity
			// saves the download.
			shadowOf(context.getPackageManager()).setPackageArchiveInfo(FileConstants.CacheDir + "mVMDT.apk", archive);
		}
		launch(UPDATE, MAIN_URL);
	}

	/** Whether a GPSManager service start is among the services started since the last call. */
	private boolean startedGps()
	{
		boolean started = false;
		// Drains every queued started-service intent; any one naming GPSManager makes the result
		// true.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
		{
			started |= i.getComponent() != null && i.getComponent().getClassName().equals(GPSManager.class.getName());
		}
		return started;
	}

	/** Waits until the thread that fetches the config (loadInitialUrl) has ended. */
	private static void joinConfigThread() throws InterruptedException
	{
		// The configuration thread is found by any frame of its stack naming loadInitialUrl; if it
		// has already ended, nothing is joined.
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (Arrays.toString(t.getStackTrace()).contains("loadInitialUrl"))
			{
				// Waits at most 30 s.
				t.join(30000);
			}
		}
	}

	/** Threads of scheduled executors waiting for their next task. */
	private static int scheduledWorkers()
	{
		int n = 0;
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
		{
			// A thread blocked in DelayedWorkQueue.take is an idle worker of a
			// ScheduledThreadPoolExecutor.
			n += Arrays.toString(stack).contains("DelayedWorkQueue.take") ? 1 : 0;
		}
		return n;
	}
}
