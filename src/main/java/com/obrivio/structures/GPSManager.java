package com.obrivio.structures;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.os.Binder;
import android.os.IBinder;

import com.obrivio.constants.DBConstants;
import com.obrivio.constants.GeoConstants.GeoKeys;
import com.obrivio.mVMDT.R;
import com.obrivio.networking.UDPSocket;

import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the best location fix and uploads it every uploadFrequency seconds to the GPS end point
 * ("host:port", ini System/GPSUploadEndPoint or R.string.GPSUploadEndPoint) over UDP.
 *
 * One datagram per point, key=value pairs joined by '&' with URL-encoded values, e.g.
 * EVENTTYPE=USERLOCATION&ID=device&DRIVERID=user&Coordinates=lat,lon&SPEED=m/s&HEADING=degrees&TIME=ms.
 * The server replies ACK once it stored the point. Each point is kept in the gps_points table
 * until it is acknowledged, so points that failed to go out are sent, oldest first, by a later upload.
 *
 * The activity builds its own instance (the location listener that uploads); the instance the
 * system creates for startService only keeps the service running.
 */
public class GPSManager extends Service implements LocationListener
{
	public interface SpeedListener
	{
		void onLocChange(Location location);
		void uploadFailed(String msg);
		/** @param speed Speed in m/s */
		void onSpeed(float speed);
	}

	public class MyBinder extends Binder
	{
		public GPSManager getService()
		{
			return GPSManager.this;
		}
	}

	private static final int TWO_MINUTES = 1000 * 60 * 2;
	private static final String DBName = "gps.db";
	private static final String TIME = "TIME";
	private static final String Ack = "ACK";
	private static final String[] CompassPoints = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

	public User user;
	private String deviceID;
	private HWebLogging log;
	private Context context;
	private UDPSocket udp;
	private String endPoint;
	private volatile Location location;
	private volatile long lastUploadTime = 0;
	private Timer uploadTimer;
	private SQLiteDatabase db;
	private CopyOnWriteArrayList<SpeedListener> speedListeners = new CopyOnWriteArrayList<SpeedListener>();

	/** Used by the system when the service is started. */
	public GPSManager()
	{
	}

	public GPSManager(String deviceID, HWebLogging log, int uploadFrequency, Context context)
	{
		this(deviceID, log, uploadFrequency, context, context.getString(R.string.GPSUploadEndPoint));
	}

	public GPSManager(String deviceID, HWebLogging log, int uploadFrequency, Context context, String gpsEndPoint)
	{
		this.deviceID = deviceID;
		this.log = log;
		this.context = context;
		endPoint = gpsEndPoint.trim();
		String[] hostPort = endPoint.split(":");
		udp = new UDPSocket(hostPort[0], hostPort.length > 1 ? Integer.parseInt(hostPort[1]) : 0, log);
		setFrequency(uploadFrequency);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return new MyBinder();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		return START_STICKY;
	}

	public void addSpeedListener(SpeedListener listener)
	{
		speedListeners.add(listener);
	}

	@Override
	public void onLocationChanged(Location loc)
	{
		log.logd("GPS - fix from %s: %f,%f speed %f", loc.getProvider(), loc.getLatitude(), loc.getLongitude(), loc.getSpeed());
		if (!isBetterLocation(loc, location))
			return;
		location = loc;
		for (SpeedListener sl : speedListeners)
		{
			sl.onLocChange(loc);
			sl.onSpeed(loc.getSpeed());
		}
	}

	/**
	 * @param loc fix chosen by the activity from the last known ones (may be null)
	 */
	public void setLocationFromMain(Location loc)
	{
		if (loc != null && isBetterLocation(loc, location))
			location = loc;
	}

	/**
	 * @return the best fix so far, or null when there is none
	 */
	public Location getLocation()
	{
		return location;
	}

	/**
	 * @return time of the last acknowledged upload in ms, 0 when nothing was uploaded
	 */
	public long getLastUploadTime()
	{
		return lastUploadTime;
	}

	/**
	 * Tells whether location is a better fix than current: a much newer fix wins, a much older one
	 * loses, otherwise the more accurate one, or a newer one that is not much less accurate and
	 * comes from the same provider.
	 */
	public boolean isBetterLocation(Location location, Location current)
	{
		if (current == null)
			return true;

		long timeDelta = location.getTime() - current.getTime();
		if (timeDelta > TWO_MINUTES)
			return true;
		if (timeDelta < -TWO_MINUTES)
			return false;
		boolean isNewer = timeDelta > 0;

		int accuracyDelta = (int) (location.getAccuracy() - current.getAccuracy());
		boolean sameProvider = location.getProvider() == null ? current.getProvider() == null
				: location.getProvider().equals(current.getProvider());

		if (accuracyDelta < 0)
			return true;
		if (isNewer && accuracyDelta == 0)
			return true;
		return isNewer && accuracyDelta <= 200 && sameProvider;
	}

	/**
	 * @param bearing degrees east of north
	 * @return the nearest of the eight compass points (N, NE, E, SE, S, SW, W, NW)
	 */
	public String convertBearingToCompassPoint(float bearing)
	{
		float degrees = ((bearing % 360) + 360) % 360;
		return CompassPoints[Math.round(degrees / 45) % 8];
	}

	/**
	 * @param frequency seconds between uploads; 0 (or less) stops uploading
	 */
	public synchronized void setFrequency(int frequency)
	{
		stopUpload();
		if (frequency <= 0)
			return;
		log.logi("GPS - uploading to %s every %d seconds", endPoint, frequency);
		uploadTimer = new Timer("GPSUpload", true);
		uploadTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				upload();
			}
		}, frequency * 1000L, frequency * 1000L);
	}

	public synchronized void stopUpload()
	{
		if (uploadTimer != null)
		{
			log.logi("GPS - stopping uploads");
			uploadTimer.cancel();
			uploadTimer = null;
		}
	}

	/**
	 * Keeps the latest fix in the gps_points table, then sends the kept points oldest first and
	 * deletes each one the server acknowledges. Stops at the first failure.
	 */
	private void upload()
	{
		try
		{
			if (db == null)
			{
				db = context.openOrCreateDatabase(DBName, Context.MODE_PRIVATE, null);
				db.execSQL("CREATE TABLE IF NOT EXISTS " + DBConstants.Tables.GPSPoints + " ("
						+ DBConstants.Columns.id + " " + DBConstants.Columns.idParams + ", "
						+ DBConstants.Columns.message + " " + DBConstants.Columns.messageParams + ")");
			}
			Location loc = location;
			if (loc != null)
			{
				ContentValues values = new ContentValues();
				values.put(DBConstants.Columns.message, formatPoint(loc));
				db.insert(DBConstants.Tables.GPSPoints, null, values);
			}

			Cursor c = db.query(DBConstants.Tables.GPSPoints, new String[] { DBConstants.Columns.id, DBConstants.Columns.message },
					null, null, null, null, DBConstants.Columns.id);
			try
			{
				while (c.moveToNext())
				{
					String reply = udp.sendDataAndGetResponse(c.getString(1).getBytes("UTF-8"));
					if (!Ack.equals(reply))
					{
						uploadFailed(String.format("GPS point not stored by %s (reply [%s]), %d kept", endPoint, reply, c.getCount() - c.getPosition()));
						return;
					}
					db.delete(DBConstants.Tables.GPSPoints, DBConstants.Columns.id + " = ?", new String[] { c.getString(0) });
					lastUploadTime = System.currentTimeMillis();
				}
			}
			finally
			{
				c.close();
			}
		}
		catch (Exception e)
		{
			uploadFailed("Error uploading GPS point: " + e.toString());
		}
	}

	private void uploadFailed(String msg)
	{
		log.loge("GPS - %s", msg);
		for (SpeedListener sl : speedListeners)
			sl.uploadFailed(msg);
	}

	private String formatPoint(Location loc) throws Exception
	{
		User u = user;
		return GeoKeys.EVENTTYPE + "=" + GeoKeys.USERLOCATION
				+ "&" + GeoKeys.ID + "=" + URLEncoder.encode(deviceID, "UTF-8")
				+ "&" + GeoKeys.DRIVERID + "=" + URLEncoder.encode((u == null || u.userId == null) ? "" : u.userId, "UTF-8")
				+ "&" + GeoKeys.Coordinates + "=" + loc.getLatitude() + "," + loc.getLongitude()
				+ "&" + GeoKeys.SPEED + "=" + loc.getSpeed()
				+ "&" + GeoKeys.HEADING + "=" + loc.getBearing()
				+ "&" + TIME + "=" + loc.getTime();
	}
}
