package com.obrivio.mVMDT;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.obrivio.component.HWebWebView;
import com.obrivio.constants.FileConstants;
import com.obrivio.stubs.FleetServer;
import com.obrivio.stubs.N5ServiceStandIn;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
		N5Library.close();
		idle();
		fleet.stop();
	}

	/** Starts the activity as the given device and waits until it has loaded its MainURL (or until url). */
	protected mVMDT launch(String deviceId, String url) throws Exception
	{
		writeDeviceId(deviceId);
		// Static in mVMDT: a GPSManager left by an earlier test would be restarted by onResume.
		ReflectionHelpers.setStaticField(mVMDT.class, "gpsManager", null);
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

	protected HWebWebView browser()
	{
		return (HWebWebView) app.findViewById(R.id.browser);
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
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

	/**
	 * Writes the device id where the app reads it: FileConstants fixes its paths (the files dir of the first
	 * test of this sandbox) when it first loads.
	 */
	protected static void writeDeviceId(String deviceId) throws Exception
	{
		if (mVMDT.getAppContext() == null)
		{
			ReflectionHelpers.setStaticField(mVMDT.class, "appContext", RuntimeEnvironment.getApplication());
		}
		File uid = new File(FileConstants.UUIDFileLocal);
		uid.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(uid))
		{
			out.write(deviceId.getBytes("UTF-8"));
		}
	}
}
