package com.obrivio.mVMDT;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Menu;
import android.widget.TextView;

import com.obrivio.component.HWebWebView;
import com.obrivio.constants.FileConstants;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.stubs.FleetServer;
import com.obrivio.stubs.N5ServiceStandIn;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts mVMDT as Android would, with the fleet server and N5 service stand-ins, and lets a test
 * wait for what the app loads into its WebViews.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingWebView.class)
public abstract class AppTestBase
{
	protected static final String DEVICE = "test-device-1";
	protected static final String MAIN_URL = "http://127.0.0.1:18080/files/main.html";
	protected FleetServer fleet;
	protected N5ServiceStandIn n5;
	protected ActivityController<mVMDT> controller;
	protected mVMDT app;

	@Before
	public void startStandIns() throws Exception
	{
		// FileConstants fixes its paths from the app context when it first loads, which a test may do before any activity.
		if (mVMDT.getAppContext() == null)
		{
			ReflectionHelpers.setStaticField(mVMDT.class, "appContext", RuntimeEnvironment.getApplication());
		}
		RecordingWebView.loaded.clear();
		fleet = new FleetServer();
		fleet.start();
	}

	@After
	public void stopStandIns()
	{
		if (controller != null)
		{
			try
			{
				controller.pause().stop().destroy();
			}
			catch (RuntimeException e)
			{
				// The test may have finished the activity already.
			}
		}
		forgetGps();
		N5Library.close();
		idle();
		fleet.stop();
	}

	/** Starts the activity as the given device and waits until it has loaded its MainURL (or until url). */
	protected mVMDT launch(String deviceId, String url) throws Exception
	{
		// The id goes where the app reads it: FileConstants keeps the files dir of this sandbox's first test.
		File uid = new File(FileConstants.UUIDFileLocal);
		uid.getParentFile().mkdirs();
		Files.write(uid.toPath(), deviceId.getBytes("UTF-8"));
		forgetGps();
		n5 = N5TestSupport.bindStandIn(RuntimeEnvironment.getApplication());
		controller = Robolectric.buildActivity(mVMDT.class).setup();
		app = controller.get();
		awaitLoaded(url, 40);
		return app;
	}

	protected mVMDT launch() throws Exception
	{
		return launch(DEVICE, MAIN_URL);
	}

	/** Launches as device id, first added to the fleet with the given INI lines after MainURL when ini is not null. */
	protected mVMDT launchAs(String id, boolean gpsEnabled, String ini) throws Exception
	{
		if (ini != null)
		{
			fleet.addDevice(id, true, false, gpsEnabled, "[System]\nMainURL=" + MAIN_URL + "\n" + ini);
		}
		return launch(id, MAIN_URL);
	}

	/** gpsManager is a static of mVMDT: on a device the process dies with the activity, here the next test would inherit it. */
	private static void forgetGps()
	{
		ReflectionHelpers.setStaticField(mVMDT.class, "gpsManager", null);
	}

	protected HWebWebView browser()
	{
		return (HWebWebView) app.findViewById(R.id.browser);
	}

	protected HWEBJavascriptInterface js()
	{
		return (HWEBJavascriptInterface) shadowOf(browser()).getJavascriptInterface("HudAndrd");
	}

	/** The options menu as the activity's window built it. */
	protected Menu menu()
	{
		return ReflectionHelpers.getField(app, "currentMenu");
	}

	protected void click(int id)
	{
		app.onOptionsItemSelected(menu().findItem(id));
		idle();
	}

	protected static String text(Dialog d, int id)
	{
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until done holds; fails after 30 seconds. */
	protected static void await(BooleanSupplier done) throws InterruptedException
	{
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++)
		{
			idle();
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Runs the main looper until some WebView has loaded a URL starting with prefix; fails after seconds. */
	protected static String awaitLoaded(String prefix, int seconds) throws InterruptedException
	{
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end)
		{
			idle();
			synchronized (RecordingWebView.loaded)
			{
				for (String url : RecordingWebView.loaded)
				{
					if (url.startsWith(prefix))
					{
						return url;
					}
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("Not loaded: " + prefix + " in " + loaded());
	}

	protected static List<String> loaded()
	{
		synchronized (RecordingWebView.loaded)
		{
			return new ArrayList<String>(RecordingWebView.loaded);
		}
	}
}
