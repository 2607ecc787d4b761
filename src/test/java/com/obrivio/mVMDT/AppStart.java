package com.obrivio.mVMDT;

import android.app.Dialog;
import android.view.Menu;
import android.view.MenuItem;

import com.obrivio.structures.ProsodyTestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README): hosts mVMDT in Robolectric as Android would, with the fleet server and
 * N5 service stand-ins (and Prosody when the device's INI asks for XMPP), and prints what the app
 * loads, shows and sends. Not a test: surefire runs it only when named with -Dtest=AppStart.
 */
public class AppStart extends AppTestBase
{
	@Test
	public void run() throws Exception
	{
		File prosody = null;
		if (new String(Files.readAllBytes(new File("stubs/fleet/devices.txt").toPath())).contains("RefreshType=XMPP"))
		{
			prosody = ProsodyTestSupport.start(DEVICE);
		}
		try
		{
			launch(DEVICE, "http");
			long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 10);
			while (System.currentTimeMillis() < end)
			{
				idle();
				Thread.sleep(100);
			}
			System.out.println("== Loaded into the WebViews:");
			for (String url : loaded())
			{
				System.out.println("  " + url);
			}
			System.out.println("== Options menu:");
			Menu menu = new RoboMenu(app);
			app.onCreateOptionsMenu(menu);
			for (int i = 0; i < menu.size(); i++)
			{
				MenuItem item = menu.getItem(i);
				System.out.println("  " + item.getTitle() + (item.isVisible() ? "" : " (hidden)"));
			}
			System.out.println("== Dialogs shown:");
			for (Dialog d : ShadowDialog.getShownDialogs())
			{
				System.out.println("  " + d.getClass().getSimpleName() + (d.isShowing() ? " (showing)" : ""));
			}
			System.out.println("== Fleet server received: device_msg " + fleet.getDeviceMessages() + ", bridge_command "
					+ fleet.getBridgeCommands() + ", exchange_action " + fleet.getExchangeActions() + ", uploads " + fleet.getUploads());
			System.out.println("== N5 service received: " + n5.getRequests());
		}
		finally
		{
			if (prosody != null)
			{
				ProsodyTestSupport.stop(prosody);
			}
		}
	}
}
