/*
 * Stand-in for the fleet server's GPS end point (part of the fleet server stand-in): receives the GPS
 * points GPSManager sends on UDP (127.0.0.1:18081 by default), parses each datagram of key=value pairs
 * joined by '&' (URL-encoded values), keeps the points in a list a test or run can read, and replies
 * ACK for a kept point or NAK for a datagram that is not a point (no ID or Coordinates).
 */
package com.obrivio.stubs;

import java.io.Closeable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GpsPointReceiver implements Closeable
{
	public static final int DefaultPort = 18081;

	private final DatagramSocket socket;
	private final List<Map<String, String>> points = new ArrayList<>();

	/** Binds 127.0.0.1:port (0 = any free port) and starts receiving. */
	public GpsPointReceiver(int port) throws Exception
	{
		socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::receive, "GpsPointReceiver");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return socket.getLocalPort();
	}

	/** The points received so far, in arrival order; each maps field name (GeoKeys) to value. */
	public synchronized List<Map<String, String>> getPoints()
	{
		return new ArrayList<>(points);
	}

	/** Waits up to timeoutMillis until more than index points arrived; returns that point or null. */
	public synchronized Map<String, String> awaitPoint(int index, long timeoutMillis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + timeoutMillis;
		while (points.size() <= index && System.currentTimeMillis() < end)
			wait(Math.max(1, end - System.currentTimeMillis()));
		return points.size() > index ? points.get(index) : null;
	}

	@Override
	public void close()
	{
		socket.close();
	}

	private void receive()
	{
		byte[] buf = new byte[2048];
		while (!socket.isClosed())
		{
			try
			{
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				socket.receive(p);
				Map<String, String> point = parse(new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8));
				boolean ok = point != null && point.containsKey("ID") && point.containsKey("Coordinates");
				if (ok)
				{
					synchronized (this)
					{
						points.add(point);
						notifyAll();
					}
				}
				byte[] reply = (ok ? "ACK" : "NAK").getBytes(StandardCharsets.UTF_8);
				socket.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
			}
			catch (Exception e)
			{
				// socket closed: the loop ends
			}
		}
	}

	/** Parses key=value pairs joined by '&'; null when a value is not URL-encoded properly. */
	private static Map<String, String> parse(String text)
	{
		Map<String, String> point = new LinkedHashMap<>();
		try
		{
			for (String pair : text.split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
					point.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		catch (IllegalArgumentException e)
		{
			return null;
		}
		return point;
	}
}
