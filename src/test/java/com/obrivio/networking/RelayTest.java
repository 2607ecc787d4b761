/*
 * Tests Relay by playing its server on a loopback socket: the test accepts the relay's connection,
 * reads what the relay writes line by line and writes raw bytes back. Messages and connection
 * notices come through a notifier into two queues, which the tests poll with timeouts. Each test
 * starts from a relay already connected under a fixed user name and ID 7, and teardown reaches the
 * private socket by reflection to disconnect it.
 */
package com.obrivio.networking;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Relay (through AsyncSocket) against a relay server on loopback that the test plays. */
public class RelayTest
{
	ServerSocket server;
	Socket peer;
	Relay relay;
	/**
	 * Each received message as its type, sender and text joined by single spaces.
	 */
	BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/**
	 * Keeps only log lines starting with Connection, the notices that a connection ended or
	 * failed.
	 */
	BlockingQueue<String> told = new LinkedBlockingQueue<String>();
	RelayMessageNotifier notifier = new RelayMessageNotifier()
	{
		public void MessageReceived(int type, String sender, String message) { received.add(type + " " + sender + " " + message); }
		public void LogMessage(String data) { if (data.startsWith("Connection")) told.add(data); }
	};

	@Before
	public void connect() throws Exception
	{
		// Port 0 picks a free port; a backlog of 1 is enough for the single relay.
		server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		relay = new Relay(InetAddress.getLoopbackAddress().getHostAddress(), "" + server.getLocalPort(), "bob", 7);
		relay.AddNotifier(notifier);
		relay.StartRelay();
		// accept blocks until StartRelay has connected.
		peer = server.accept();
		// A 5 s read timeout makes a missing write fail the test instead of hanging it.
		peer.setSoTimeout(5000);
	}

	@After
	public void close() throws Exception
	{
		// as is private, so reflection reaches the AsyncSocket to disconnect it.
		Field as = Relay.class.getDeclaredField("as");
		as.setAccessible(true);
		((AsyncSocket) as.get(relay)).Disconnect();
		peer.close();
		server.close();
	}

	/** One line as the server reads it, up to CR; the end-of-message char goes out as the single byte 0xFF. */
	String line() throws Exception
	{
		InputStream in = peer.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		// Reads byte by byte up to CR and drops LF, so the LF left over from one line is skipped
		// at the start of the next.
		for (int c; (c = in.read()) != '\r'; )
			if (c != '\n')
				b.write(c);
		return b.toString("ISO-8859-1");
	}

	String send(int type, String msg, String dest) throws Exception
	{
		relay.SendMessage(type, msg, dest);
		return line();
	}

	@Test
	public void logsInAndSendsMessages() throws Exception
	{
		// The login line, which the relay sends before anything else.
		assertEquals("1|7|bob|g1|\u00ff", line());
		assertEquals("3|bob|hello", send(relay.gRMxGeneral, "hello", null));
		// A group message ends with a separator, and the LF after its CR is read on its own just
		// below.
		assertEquals("13|drivers|hi all|", send(relay.gRMxMsgGroup, "hi all", "drivers"));
		assertEquals('\n', peer.getInputStream().read());
		// Queued while the reader thread is writing earlier ones.
		int n = 0;
		// Sends as many messages as fit in 500 ms, then checks that every one arrives, in order,
		// as type 8.
		for (long end = System.currentTimeMillis() + 500; System.currentTimeMillis() < end; n++)
			relay.SendMessage(relay.gRMxCmd, "m" + n, null);
		for (int i = 0; i < n; i++)
			assertEquals("8|bob|m" + i, line());
	}

	@Test
	public void parsesMessageSplitAcrossReads() throws Exception
	{
		line();
		OutputStream out = peer.getOutputStream();
		// One message is split inside a field, and two later messages share a write with no CRLF
		// between them.
		for (String part : new String[] { "3|", "alice|on my w", "ay|\u00ff\r\n10|carl|ok|\u00ff6|", "note\u00ff\r\n" })
		{
			out.write(part.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			// The pause makes each part arrive as a separate read.
			Thread.sleep(300);
		}
		assertEquals("3 alice on my way", received.poll(5, TimeUnit.SECONDS));
		assertEquals("10 carl ok", received.poll(5, TimeUnit.SECONDS));
		// Type 6 with an empty sender, hence the two spaces.
		assertEquals("6  note", received.poll(5, TimeUnit.SECONDS));
	}

	/** A server close, a message the relay cannot parse, or a refused connect: the socket is closed and the client told. */
	@Test
	public void endOfConnectionIsTold() throws Exception
	{
		// First case: the server closes its side.
		peer.shutdownOutput();
		while (peer.getInputStream().read() != -1) { }	// times out unless the relay closes
		assertNotNull(told.poll(5, TimeUnit.SECONDS));

		// Second case: a line whose type field is not a number, which the relay cannot parse.
		ServerSocket s2 = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Relay r2 = new Relay(InetAddress.getLoopbackAddress().getHostAddress(), "" + s2.getLocalPort(), "bob", 7);
		r2.AddNotifier(notifier);
		r2.StartRelay();
		Socket p2 = s2.accept();
		p2.setSoTimeout(5000);
		p2.getOutputStream().write("x|y\u00ff\r\n".getBytes(StandardCharsets.ISO_8859_1));
		while (p2.getInputStream().read() != -1) { }	// times out unless the relay closes
		assertNotNull(told.poll(5, TimeUnit.SECONDS));
		p2.close();
		s2.close();

		// Third case: s2 is already closed, so the connect to its port fails.
		Relay r3 = new Relay(InetAddress.getLoopbackAddress().getHostAddress(), "" + s2.getLocalPort(), "bob", 7);
		r3.AddNotifier(notifier);
		r3.StartRelay();
		assertNotNull(told.poll(5, TimeUnit.SECONDS));
	}
}
