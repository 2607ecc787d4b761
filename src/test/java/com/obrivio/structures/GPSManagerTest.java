/*
 * Tests GPSManager wired up the way the main activity wires it: built for a device ID with an
 * upload frequency and an optional end point, given a user, then registered as a GPS listener on
 * the Robolectric LocationManager. fix pushes a location through the shadow and idles the main
 * looper so the manager handles it at once. Uploads go over UDP either to a GpsPointReceiver stub
 * or to a socket the test plays. The test is also the speed listener, collecting speeds and upload
 * failures, and stop ends uploads and closes the receiver after each test.
 */
package com.obrivio.structures;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.obrivio.constants.GeoConstants.GeoKeys;
import com.obrivio.stubs.GpsPointReceiver;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** GPSManager joined as mVMDT joins it, fed fixes through the shadow LocationManager, uploading to GpsPointReceiver. */
@RunWith(RobolectricTestRunner.class)
public class GPSManagerTest implements GPSManager.SpeedListener
{
	Application app = RuntimeEnvironment.getApplication();
	LocationManager lm = app.getSystemService(LocationManager.class);
	HWebLogging log = HWebLogging.getInstance("ERROR|DEBUG|INFO|PARAMS|VERBOSE");
	List<Float> speeds = new ArrayList<Float>();
	/**
	 * A thread-safe list for upload failure messages.
	 */
	List<String> failures = new CopyOnWriteArrayList<String>();
	GPSManager gps;
	GpsPointReceiver receiver;
	/**
	 * Base time for every fix; offsets below are milliseconds from it.
	 */
	long now = System.currentTimeMillis();

	public void onLocChange(Location location) { }
	public void uploadFailed(String msg) { failures.add(msg); }
	public void onSpeed(float speed) { speeds.add(speed); }

	/** As mVMDT.setupGPSWithUser: the end point comes from the ini, or the default one when it is empty. */
	void start(int frequency, String endPoint) throws Exception
	{
		// A null end point uses the constructor without one, which must upload to the receiver's
		// default port.
		gps = endPoint == null ? new GPSManager("dev-7", log, frequency, app) : new GPSManager("dev-7", log, frequency, app, endPoint);
		gps.addSpeedListener(this);
		// user_id 42 must come back as the driver ID in each upload.
		gps.user = new User(new JSONObject("{parent_id:3,user_id:42,long_id:L42,first_name:Ann,last_name:Lee,parent_type:1}"));
		// Minimum time and distance of 0, so every simulated fix reaches the manager.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, gps);
	}

	void fix(double lat, double lon, float speed, float bearing, long time)
	{
		// Every fix has an accuracy of 5 m.
		shadowOf(lm).simulateLocation(location(LocationManager.GPS_PROVIDER, time, 5, lat, lon, speed, bearing));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Location location(String provider, long time, float accuracy, double lat, double lon, float speed, float bearing)
	{
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setBearing(bearing);
		return l;
	}

	@After
	public void stop()
	{
		if (gps != null)
			gps.stopUpload();
		if (receiver != null)
			receiver.close();
	}

	@Test
	public void uploadsFixWithUserSpeedAndHeading() throws Exception
	{
		receiver = new GpsPointReceiver(GpsPointReceiver.DefaultPort);
		start(1, null);
		fix(51.5, -0.125, 12.5f, 90, now);
		// Waits up to 10 s for the first point.
		Map<String, String> p = receiver.awaitPoint(0, 10000);
		assertEquals("dev-7", p.get(GeoKeys.ID));
		assertEquals("42", p.get(GeoKeys.DRIVERID));
		// Coordinates as lat,lon; speed and heading as Java float strings.
		assertEquals("51.5,-0.125", p.get(GeoKeys.Coordinates));
		assertEquals("12.5", p.get(GeoKeys.SPEED));
		assertEquals("90.0", p.get(GeoKeys.HEADING));
	}

	@Test
	public void failedUploadIsKeptAndSentLater() throws Exception
	{
		// The test plays the server here so it can answer NAK itself.
		DatagramSocket server = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		server.setSoTimeout(10000);
		int port = server.getLocalPort();
		start(1, "127.0.0.1:" + port);
		fix(10, 20, 0, 0, now);
		DatagramPacket p = new DatagramPacket(new byte[2048], 2048);
		server.receive(p);
		// the server could not store the point
		server.send(new DatagramPacket("NAK".getBytes(), 3, p.getSocketAddress()));
		// A second fix after the NAK; both points must then reach the receiver on the same port,
		// the kept one first.
		fix(11, 21, 0, 0, now + 1000);
		server.close();
		// The receiver takes over the port once the test's socket is closed.
		receiver = new GpsPointReceiver(port);
		assertEquals("10.0,20.0", receiver.awaitPoint(0, 10000).get(GeoKeys.Coordinates));
		assertEquals("11.0,21.0", receiver.awaitPoint(1, 10000).get(GeoKeys.Coordinates));
		// Only the NAK counts as a failure.
		assertEquals(1, failures.size());
	}

	@Test
	public void speedOfEachNewFixReachesListenerWithoutUploads() throws Exception
	{
		// Frequency 0, with port 1 as the end point: only speeds are checked here.
		start(0, "127.0.0.1:1");
		fix(1, 1, 0, 0, now);
		fix(1, 2, 5, 0, now + 1000);
		fix(1, 3, 20, 0, now + 2000);
		// A fix 180 s before the first is not better, so its speed 9 is never reported and the
		// location stays at longitude 3.
		fix(1, 4, 9, 0, now - 180000);
		assertEquals(Arrays.asList(0f, 5f, 20f), speeds);
		assertEquals(3, gps.getLocation().getLongitude(), 0);
	}

	@Test
	public void isBetterLocationRules()
	{
		GPSManager gps = new GPSManager();
		Location current = location("gps", now, 50, 0, 0, 0, 0);
		// Any location beats none.
		assertTrue(gps.isBetterLocation(current, null));
		// Newer by 180 s wins even with much worse accuracy.
		assertTrue(gps.isBetterLocation(location("network", now + 180000, 900, 0, 0, 0, 0), current));
		// Older by 180 s loses even with better accuracy.
		assertFalse(gps.isBetterLocation(location("gps", now - 180000, 1, 0, 0, 0, 0), current));
		// Slightly older but more accurate, 10 against 50, wins.
		assertTrue(gps.isBetterLocation(location("network", now - 1000, 10, 0, 0, 0, 0), current));
		// Newer and just as accurate wins.
		assertTrue(gps.isBetterLocation(location("network", now + 1000, 50, 0, 0, 0, 0), current));
		// Newer, 150 less accurate, same provider: wins.
		assertTrue(gps.isBetterLocation(location("gps", now + 1000, 200, 0, 0, 0, 0), current));
		// The same case from another provider loses.
		assertFalse(gps.isBetterLocation(location("network", now + 1000, 200, 0, 0, 0, 0), current));
		// 250 less accurate loses even from the same provider.
		assertFalse(gps.isBetterLocation(location("gps", now + 1000, 300, 0, 0, 0, 0), current));
		// Older and less accurate loses.
		assertFalse(gps.isBetterLocation(location("gps", now - 1000, 60, 0, 0, 0, 0), current));
	}

	@Test
	public void bearingToCompassPoint()
	{
		GPSManager gps = new GPSManager();
		String[] points = { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };
		for (int i = 0; i < points.length; i++)
			assertEquals(points[i], gps.convertBearingToCompassPoint(i * 45 - 20));
		// 22 and 23 sit on either side of the N/NE boundary, so N reaches up to 22.
		assertEquals("N", gps.convertBearingToCompassPoint(22));
		assertEquals("NE", gps.convertBearingToCompassPoint(23));
	}
}
