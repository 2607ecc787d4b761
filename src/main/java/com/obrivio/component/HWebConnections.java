/*
 * Shows a status dialog for GPS and XMPP, built once by init, which every constructor calls after
 * the superclass is set up. Only the constructor taking a GPSManager and an XMPPClient supplies
 * them; the others leave both null, so both headers read "NOT Created". Tapping the GPS header
 * toggles its detail block and refreshes it through updateGps when opened, and tapping the XMPP
 * header toggles its own block. Any touch the dialog itself receives dismisses it.
 */
package com.obrivio.component;

import android.animation.LayoutTransition;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrivio.mVMDT.R;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.XMPPClient;

import java.text.SimpleDateFormat;

public class HWebConnections extends Dialog
{
	Context _context;
	GPSManager _manager;
	XMPPClient _xmppClient;
	
	public HWebConnections(Context context)
	{
		super(context);
		_context = context;
		init();
	}

	public HWebConnections(Context context, int theme)
	{
		super(context, theme);
		_context = context;
		init();
	}

	public HWebConnections(Context context, boolean cancelable, OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		_context = context;
		init();
	}

	public HWebConnections(Context context, GPSManager gpsManager, XMPPClient xmppClient)
	{
		super(context);
		_context = context;
		_manager = gpsManager;
		_xmppClient = xmppClient;
		init();
	}

	private void init()
	{
		setContentView(R.layout.connections);
		setTitle("Connections");
		LinearLayout llPage = (LinearLayout) findViewById(R.id.loPage); // set transition
		// LayoutTransition exists only from API level 11, so older devices get the page without
		// animated layout changes.
		if (Build.VERSION.SDK_INT >= 11)
			llPage.setLayoutTransition(new LayoutTransition());
		final LinearLayout loGPS = (LinearLayout) findViewById(R.id.loGPS);
		final TextView txtGPS = (TextView) findViewById(R.id.txtGPS);
		if (_manager != null)
		{
			Location loc = _manager.getLocation();
			String connected = "";
			// A null location is shown as not connected; the latitude, longitude, speed and
			// heading rows are then left as the layout defines them.
			if (loc == null)
			{
				connected = "<font color=#FF6347>NOT Connected</font>";
			}
			else
			{
				connected = "<font color=#ADFF2F>Connected</font>";
			}		
			txtGPS.setText(Html.fromHtml("GPS Status:  " + connected));
			
			txtGPS.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (loGPS.getVisibility() != View.VISIBLE)
					{
						loGPS.setVisibility(View.VISIBLE);
						updateGps();
					}
					else
						loGPS.setVisibility(View.GONE);
					
				}
			});
						
			// Position details are only available once a location is known
			if (loc != null)
			{
				TextView txtLat = (TextView) findViewById(R.id.txtLat);
				txtLat.setText("Lat:  " + loc.getLatitude()); 
				TextView txtLong = (TextView) findViewById(R.id.txtLong);
				txtLong.setText("Long:  " + loc.getLongitude());
				TextView txtSpeed = (TextView) findViewById(R.id.txtSpeed);
				// getSpeed() is in metres per second and is scaled by 2.236 for display; 10 m/s
				// gives about 22.36.
				txtSpeed.setText("Speed:  " + loc.getSpeed() * 2.236);
				TextView txtHeading = (TextView) findViewById(R.id.txtHeading);
				txtHeading.setText("Direction:  " + _manager.convertBearingToCompassPoint(loc.getBearing()));
			}
			TextView txtLastUpload = (TextView) findViewById(R.id.txtLastUploadTime);
			// A last upload time of 0 is shown as "NONE"; any other value is formatted as
			// HH:mm:ss, so only the time of day appears.
			String timeText = (_manager.getLastUploadTime() == 0) ? "NONE" : getDate(_manager.getLastUploadTime(), "HH:mm:ss");
			txtLastUpload.setText("Last Upload:  " + timeText);
		}
		else
		{
			txtGPS.setText(Html.fromHtml("GPS Status:  " + "<font color=#FF6347>NOT Created</font>"));
		}
		
		final TextView txtXMPP = (TextView) findViewById(R.id.txtXMPP);
		final LinearLayout loXMPP = (LinearLayout) findViewById(R.id.loXMPP);
		if (_xmppClient == null)
			txtXMPP.setText(Html.fromHtml("XMPP Status: " + "<font color=#FF6347>NOT Created</font>"));
		else
		{
			String connected;
			if (_xmppClient.isConnected())
				connected = "<font color=#ADFF2F>Connected</font>";
			else	
				connected = "<font color=#FF6347>NOT Connected</font>";
			txtXMPP.setText(Html.fromHtml("XMPP Status:  " + connected));
			
			txtXMPP.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					if (loXMPP.getVisibility() != View.VISIBLE)
						loXMPP.setVisibility(View.VISIBLE);
					else	
						loXMPP.setVisibility(View.GONE);
					
				}
			});
			
			TextView txtLastMsgRec = (TextView) findViewById(R.id.txtLastReceived);
			String lastReceived = "Last Received:  ";
			// Same rule as the upload time: 0 means no message yet, otherwise the time of day is
			// shown.
			long lastReceivedTime = _xmppClient.getLastMessageTime();
			if (lastReceivedTime == 0)
				lastReceived += "NONE";
			else
				lastReceived += getDate(lastReceivedTime, "HH:mm:ss");
			
			txtLastMsgRec.setText(lastReceived);
		}
	}
	
	/**
	 * Formats an epoch-millisecond value with SimpleDateFormat in the default locale and time
	 * zone; the long is boxed to a Long, which format accepts as a Number.
	 */
	private String getDate(long milliseconds, String format)
	{
		SimpleDateFormat sdf = new SimpleDateFormat(format);
	    return sdf.format(milliseconds);
	}

	/**
	 * Any touch event the dialog handles closes it and is reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		dismiss();
		return true;
	}

	/**
	 * Repeats init's GPS detail filling with a fresh location read, so opening the block shows
	 * current values. It does nothing without a manager, and it keeps the old position rows when
	 * the location is null.
	 */
	public void updateGps()
	{
		if (_manager != null)
		{
			Location loc = _manager.getLocation();
			if (loc != null)
			{
				TextView txtLat = (TextView) findViewById(R.id.txtLat);
				txtLat.setText("Lat:  " + loc.getLatitude());
				TextView txtLong = (TextView) findViewById(R.id.txtLong);
				txtLong.setText("Long:  " + loc.getLongitude());
				TextView txtSpeed = (TextView) findViewById(R.id.txtSpeed);
				txtSpeed.setText("Speed:  " + loc.getSpeed() * 2.236);
				TextView txtHeading = (TextView) findViewById(R.id.txtHeading);
				txtHeading.setText("Direction:  " + _manager.convertBearingToCompassPoint(loc.getBearing()));
			}
			TextView txtLastUpload = (TextView) findViewById(R.id.txtLastUploadTime);
			String timeText = (_manager.getLastUploadTime() == 0) ? "NONE" : getDate(_manager.getLastUploadTime(), "HH:mm:ss");
			txtLastUpload.setText("Last Upload:  " + timeText);
		}
	}
}
