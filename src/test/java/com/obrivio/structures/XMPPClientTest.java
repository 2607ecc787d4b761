/*
 * Tests XMPPClient against a real Prosody server that the class rule starts once for the class,
 * with an account for DEVICE. Each test logs in and reads listener events from blocking queues
 * with a ten-second poll, so a missing event fails as a null rather than hanging. tearDown
 * disconnects the client after every test.
 */
package com.obrivio.structures;

import static org.junit.Assert.*;

import com.obrivio.utilities.Utils;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** XMPPClient against the real Prosody started by stubs/prosody/start-prosody.sh. */
@RunWith(RobolectricTestRunner.class)
public class XMPPClientTest
{
	static final String DEVICE = "test-device", DISPATCH = "dispatch@xmpp.acme-transit.example";
	@ClassRule
	public static final ExternalResource prosody = ProsodyTestSupport.around(DEVICE);
	/**
	 * JUnit creates a fresh instance per test, so every test gets a new client and new recorders.
	 */
	XMPPClient client = new XMPPClient(HWebLogging.getInstance());
	Rec rec = new Rec(), rec2 = new Rec();

	static class Rec implements XMPPClient.XMPPListener
	{
		/**
		 * A blocking queue because callbacks arrive on connection threads while the test waits in
		 * next().
		 */
		BlockingQueue<String> events = new LinkedBlockingQueue<String>();
		public void xmppMessageReceived(String message, String from) { events.add(message + " from " + from); }
		public void xmppErrorConnection() { events.add("error"); }
		public void xmppConnected() { events.add("connected"); }
		public void xmppDisconnected() { events.add("disconnected"); }
		public void xmppReconnected() { events.add("reconnected"); }
		/**
		 * Returns null if nothing arrives within ten seconds.
		 */
		String next() throws InterruptedException { return events.poll(10, TimeUnit.SECONDS); }
	}

	@After
	public void tearDown()
	{
		client.disconnect();
	}

	private void login(String password) throws Exception
	{
		client.addXMPPListener(rec);
		client.addXMPPListener(rec2);
		client.addXMPPListener(rec); // again, as ChatDFragment does each time it is shown: still heard once
		// A plain connection to the local server on port 5222.
		client.setEncryptionEnabled(false);
		client.connect("localhost", "5222", DEVICE + "@localhost", password);
	}

	private void loginAsDevice() throws Exception
	{
		login(Utils.generateMD5Hash("hgts_" + DEVICE + "@xmpp.vendor.example"));
		assertEquals("connected", rec.next());
		assertEquals("connected", rec2.next());
		assertTrue(client.isConnected());
	}

	@Test
	public void wrongPasswordReportsErrorThenDeviceLogsIn() throws Exception
	{
		login("wrong");
		assertEquals("error", rec.next());
		assertEquals("error", rec2.next());
		// After a failed login the client is disconnected and can log in again.
		assertFalse(client.isConnected());
		loginAsDevice();
	}

	@Test
	public void messagesReachEveryListenerAndSendMsgReachesDispatch() throws Exception
	{
		loginAsDevice();
		// Zero until the first message arrives.
		assertEquals(0, client.getLastMessageTime());
		XMPPTCPConnection d = ProsodyTestSupport.login("dispatch", "xmpp.acme-transit.example");
		final BlockingQueue<String> got = new LinkedBlockingQueue<String>();
		d.addAsyncStanzaListener(new StanzaListener()
		{
			public void processStanza(Stanza s) { got.add(((Message) s).getBody() + " from " + s.getFrom().asBareJid()); }
		}, MessageWithBodiesFilter.INSTANCE);
		// Taken before sending, so the recorded message time must be at or after it.
		long before = System.currentTimeMillis();
		ProsodyTestSupport.send(d, DEVICE + "@localhost", "<Message/>");
		assertEquals("<Message/> from " + DISPATCH, rec.next());
		assertEquals("<Message/> from " + DISPATCH, rec2.next());
		// rec's queue is empty after one event, which proves the duplicate registration delivered
		// only once.
		assertTrue(rec.events.isEmpty());
		assertTrue(client.getLastMessageTime() >= before);

		client.sendMsg("on my way", DISPATCH);
		// Dispatch sees the sender as the device's bare JID.
		assertEquals("on my way from " + DEVICE + "@localhost", got.poll(10, TimeUnit.SECONDS));
		d.disconnect();
	}

	@Test
	public void disconnectClosesTheConnection() throws Exception
	{
		loginAsDevice();
		client.disconnect();
		assertEquals("disconnected", rec.next());
		assertFalse(client.isConnected());
	}
}
