package com.obrivio.networking;

import static org.junit.Assert.*;

import com.obrivio.structures.HWebLogging;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** UDPSocket against a UDP server on loopback that the test plays. */
@RunWith(RobolectricTestRunner.class)
public class UDPSocketTest
{
	HWebLogging log = HWebLogging.getInstance("ERROR|DEBUG|INFO|PARAMS|VERBOSE");
	DatagramSocket server;
	UDPSocket udp;

	@Before
	public void open() throws Exception
	{
		server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		server.setSoTimeout(5000);
		udp = new UDPSocket(InetAddress.getLoopbackAddress().getHostAddress(), server.getLocalPort(), log);
	}

	@After
	public void close()
	{
		server.close();
	}

	DatagramPacket receive() throws Exception
	{
		DatagramPacket p = new DatagramPacket(new byte[100], 100);
		server.receive(p);
		return p;
	}

	/** Plays the server on another thread: answers the next datagram with reply, or keeps quiet and ends the client's wait when reply is null. */
	void serve(final String reply)
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					DatagramPacket p = receive();
					if (reply == null)
						udp.socket.close();
					else
						server.send(new DatagramPacket((reply + new String(p.getData(), 0, p.getLength())).getBytes(), reply.length() + p.getLength(), p.getSocketAddress()));
				}
				catch (Exception e)
				{
				}
			}
		}.start();
	}

	@Test
	public void sendsDatagram() throws Exception
	{
		assertTrue(udp.sendData("ping".getBytes()));
		DatagramPacket p = receive();
		assertEquals("ping", new String(p.getData(), 0, p.getLength()));
		assertFalse(new UDPSocket("", server.getLocalPort(), log).sendData("ping".getBytes()));
	}

	@Test
	public void sendAndReplyGivesReplyOrNull() throws Exception
	{
		serve("pong:");
		assertEquals("pong:ping", udp.sendDataAndGetResponse("ping".getBytes()));
		// no reply: closing the waiting socket ends the wait the same way the 60 s timeout does
		serve(null);
		assertNull(udp.sendDataAndGetResponse("ping".getBytes()));
	}
}
