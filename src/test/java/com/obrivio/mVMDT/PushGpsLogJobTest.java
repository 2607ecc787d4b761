package com.obrivio.mVMDT;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;

import com.obrivio.constants.FileConstants;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.ProsodyTestSupport;
import com.obrivio.structures.XMPPClient;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 16 (push messages, once over the real Prosody), 17 (GPS speed threshold) and 20 (crash trace and log uploads). */
public class PushGpsLogJobTest extends AppTestBase
{
	static final String NO_INTERNET = "Unable to connect to the internet - XMPP and GPS Upload will not work";
	@ClassRule
	public static final ExternalResource prosody = ProsodyTestSupport.around(DEVICE);
	List<XMPPTCPConnection> senders = new ArrayList<XMPPTCPConnection>();
	BlockingQueue<String> replies = new LinkedBlockingQueue<String>();
	long now = System.currentTimeMillis();

	@After
	public void disconnectSenders()
	{
		for (XMPPTCPConnection c : senders)
			c.disconnect();
	}

	/** The page's part for XMPP: app info and config (the INI's RefreshType=XMPP); then mVMDT logs in to Prosody. */
	void connectApp() throws Exception
	{
		HWEBJavascriptInterface js = js();
		js.setAppInfo("{siteId:'7',server:'127.0.0.1:18443',version:'1'}");
		js.setVMDTConfig("<Config></Config>");
		final XMPPClient xmpp = ReflectionHelpers.getField(app, "xmppClient");
		await(xmpp::isConnected);
	}

	/** A sender on Prosody (password "secret"); the chat messages it gets go to replies. */
	XMPPTCPConnection sender(String name, String domain) throws Exception
	{
		XMPPTCPConnection c = ProsodyTestSupport.login(name, domain);
		senders.add(c);
		c.addAsyncStanzaListener(s -> replies.add(((Message) s).getBody()), MessageWithBodiesFilter.INSTANCE);
		return c;
	}

	static void send(XMPPTCPConnection c, String body) throws Exception
	{
		ProsodyTestSupport.send(c, DEVICE + "@localhost", body);
	}

	/** A Message sent age ms ago (Time is ms since 1970). */
	String message(String body, long age)
	{
		return "<Message><Time>" + (now - age) + "</Time>" + body + "</Message>";
	}

	void fix(float speed, long time)
	{
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setTime(time);
		l.setAccuracy(5);
		l.setLatitude(51.5);
		l.setLongitude(-0.125);
		l.setSpeed(speed);
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l);
		idle();
	}

	/** Waits for the alert that the internet check failed (the code's own host cannot be reached here). */
	static AlertDialog awaitNoInternetAlert() throws InterruptedException
	{
		final AlertDialog[] found = new AlertDialog[1];
		await(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d instanceof AlertDialog && NO_INTERNET.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
					found[0] = (AlertDialog) d;
			return found[0] != null && found[0].isShowing();
		});
		return found[0];
	}

	@Test
	public void xmppPushRefreshesGridAndAnswersGpsStatus() throws Exception
	{
		launch();
		connectApp();
		js().setLogin("{parent_id:3,user_id:42,long_id:L42,first_name:Ann,last_name:Lee,parent_type:1}");
		fix(10, now);
		XMPPTCPConnection server = sender("server", "xmpp.messaging.example");
		send(server, "<RefreshViewRequest><ViewId>dispatch</ViewId></RefreshViewRequest>");
		awaitLoaded("javascript:window.refreshGrid('dispatch', 0);", 10);
		send(server, message("<ReplyTo>server@xmpp.messaging.example</ReplyTo><Action type=\"GPS_STATUS\"/>", 0));
		assertEquals("<MessageReply><ResponseCode>100</ResponseCode><ResponseMessage>Success</ResponseMessage>"
				+ "<Lat>51.500000</Lat><Long>-0.125000</Long><Speed>22.360000</Speed></MessageReply>", replies.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void messageActionsAndMessagesOlderThanAnHour() throws Exception
	{
		launch();
		AudioManager am = app.getSystemService(AudioManager.class);
		am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
		app.xmppMessageReceived("<RefreshViewRequest><ViewId>a</ViewId><ForceVolume>1</ForceVolume><ViewId>O'Hare</ViewId></RefreshViewRequest>", "");
		assertTrue(loaded().containsAll(Arrays.asList("javascript:window.refreshGrid('a', 0);", "javascript:window.refreshGrid('O\\u0027Hare', 0);")));
		assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), am.getStreamVolume(AudioManager.STREAM_MUSIC));

		app.xmppMessageReceived(message("<Speech>Pick up at gate 4</Speech>", 0), "");
		assertEquals("Pick up at gate 4", shadowOf(app.tts).getLastSpokenText());

		app.xmppMessageReceived(message("<Action type=\"EXECUTE_HOTKEY\"><Alias>Arrive</Alias><RowData><Fields><F>1</F></Fields></RowData>"
				+ "<TranslatedRowData><TranslatedFields><T>one</T></TranslatedFields></TranslatedRowData><Params>a=1\n\tb=2</Params></Action>", 0), "");
		assertEquals("javascript:window.executeHotkeyByAlias('Arrive', '{\"rowXml\":\"<Fields><F>1<\\/F><\\/Fields>\","
				+ "\"translatedXml\":\"<TranslatedFields><T>one<\\/T><\\/TranslatedFields>\"}', '{\"params\":\"a=1b=2\"}');",
				unescape(awaitLoaded("javascript:window.executeHotkeyByAlias(", 5)));

		RecordingWebView.loaded.clear();
		app.xmppMessageReceived(message("<Action type=\"RELOAD_APPLICATION\"/>", 0), "");
		awaitLoaded(MAIN_URL, 40);

		app.xmppMessageReceived(message("<Action type=\"CLOSE_APPLICATION\"/>", 3700000), "");
		assertFalse(app.isFinishing());
		app.xmppMessageReceived(message("<Action type=\"CLOSE_APPLICATION\"/>", 3000000), "");
		assertTrue(app.isFinishing());
	}

	static String unescape(String s)
	{
		Matcher m = Pattern.compile("\\\\u([0-9a-f]{4})").matcher(s);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
		return m.appendTail(sb).toString();
	}

	@Test
	public void xmppErrorChecksInternetAndAlertsUntilConnected() throws Exception
	{
		launch();
		app.xmppErrorConnection();
		AlertDialog alert = awaitNoInternetAlert();
		app.xmppConnected();
		assertFalse(alert.isShowing());
	}

	@Test
	public void speedOverThresholdMasksAndFailedUploadChecksInternet() throws Exception
	{
		try (final DatagramSocket nak = new DatagramSocket(0, InetAddress.getLoopbackAddress()))
		{
			// the GPS end point does not store the points
			new Thread(() -> {
				try
				{
					DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
					for (;;)
					{
						nak.receive(p);
						nak.send(new DatagramPacket("NAK".getBytes(), 3, p.getSocketAddress()));
					}
				}
				catch (Exception closed)
				{
				}
			}).start();
			launchAs(DEVICE, true, "SpeedThreshold=20\nSpeedThresholdMsg=Stop now\n"
					+ "StartGPSWithoutLogin=1\nGPSMaxUpdate=1\nGPSUploadFrequency=1\nGPSUploadEndPoint=127.0.0.1:" + nak.getLocalPort() + "\n");
			// m/s: 5 = 11.2 mph, 10 = 22.4 mph, 12 = 26.8 mph, 4 = 8.9 mph against 20 mph
			fix(5, now);
			fix(10, now + 1000);
			fix(12, now + 2000);
			fix(4, now + 3000);
			List<String> masks = new ArrayList<String>();
			for (String url : loaded())
				if (url.contains("InMotionMask"))
					masks.add(url);
			assertEquals(Arrays.asList("javascript:showInMotionMask('Stop now')", "javascript:hideInMotionMask()"), masks);
			awaitNoInternetAlert();
		}
	}

	@Test
	public void crashTraceUploadedAtNextStartAndLogZipRefusalReported() throws Exception
	{
		launch();
		final File trace = new File(FileConstants.PrimaryDir + DEVICE + "_error.stacktrace");
		await(() -> !trace.exists()); // a trace left by an earlier run is sent at this start
		final String boom = "boom " + now;
		Thread t = new Thread(() -> {
			throw new IllegalStateException(boom);
		});
		t.start();
		t.join();
		assertTrue(trace.exists());
		// the crash is in the log folder too, which UPLOAD_LOGS zips
		StringBuilder logs = new StringBuilder();
		for (File f : new File(FileConstants.LogDir).listFiles())
			logs.append(new String(Files.readAllBytes(f.toPath())));
		assertTrue(logs.toString().contains("IllegalStateException: " + boom));

		controller.pause().stop().destroy();
		RecordingWebView.loaded.clear();
		launch();
		final String name = DEVICE + "_error.stacktrace";
		await(() -> fleet.getUploads().contains(name) && !trace.exists());
		assertEquals("StackTrace", fleet.getUploadType(name));
		assertTrue(new String(Files.readAllBytes(new File("target/fleet/uploads", name).toPath())).contains("IllegalStateException: " + boom));

		// UPLOAD_LOGS: the log folder is zipped, Chilkat's licence check refuses, the failure goes back to the asker
		connectApp();
		XMPPTCPConnection logs2 = sender("logs", "xmpp2.example");
		send(logs2, message("<ReplyTo>logs@xmpp2.example</ReplyTo><Action type=\"UPLOAD_LOGS\"/>", 0));
		String reply = null;
		for (int i = 0; i < 300 && reply == null; i++)
		{
			idle();
			reply = replies.poll(50, TimeUnit.MILLISECONDS);
		}
		assertEquals("Log upload Failed", reply);
		assertFalse(fleet.getUploads().stream().anyMatch(u -> u.endsWith(".zip")));
	}
}
