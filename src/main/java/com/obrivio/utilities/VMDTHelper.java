/*
 * Static Android helpers for the app: checks whether the GPSManager service is running, splits
 * millisecond durations into clock parts, shows a result dialog that closes itself, posts a "no
 * internet" notification that reopens the app, and reports whether the screen is interactive.
 */
package com.obrivio.utilities;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.obrivio.mVMDT.R;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.structures.GPSManager;

public class VMDTHelper
{
	/**
	 * The same id names the channel made on API 26+ and the builder's channel; if they differ the
	 * notification is not shown there.
	 */
	private static final String CHANNEL = "mVMDT";
	/**
	 * A fixed id, so a repeated alert replaces the earlier one instead of stacking.
	 */
	private static final int LOCK_SCREEN_NOTIFICATION = 2;

	/**
	 * @return true when the GPSManager service of this app is running
	 */
	@SuppressWarnings("deprecation")
	public static boolean isServiceRunning(Context context)
	{
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : am.getRunningServices(Integer.MAX_VALUE))
		{
			// Matched by the fully qualified class name.
			if (GPSManager.class.getName().equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * The seconds, minutes and hours parts of a duration in milliseconds (3723000 gives "3", "2", "1").
	 */
	public static String secondsFromMili(long ms)
	{
		// 3723000 ms gives 3723 s, and 3723 % 60 gives "3".
		return String.valueOf(ms / 1000 % 60);
	}

	public static String minsFromMili(long ms)
	{
		// 3723000 / 60000 gives 62 minutes, and 62 % 60 gives "2".
		return String.valueOf(ms / 60000 % 60);
	}

	public static String hoursFromMili(long ms)
	{
		// Hours are not wrapped, so 90000000 ms gives "25".
		return String.valueOf(ms / 3600000);
	}

	/**
	 * Shows text in a dialog (titled Success or Failed) that closes itself after delayTime seconds. Call on
	 * the UI thread.
	 */
	public void showCustomTimer(Context context, int delayTime, String text, boolean success)
	{
		final AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(success ? "Success" : "Failed")
				.setIcon(success ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert)
				.setMessage(text)
				.create();
		dialog.show();
		// Posted to the main looper so the dismiss runs on the UI thread.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				// Skips the dismiss when the user or the activity has already closed the dialog.
				if (dialog.isShowing())
				{
					dialog.dismiss();
				}
			}
		}, delayTime * 1000L);
	}

	/**
	 * While the app is in the background: a notification that the internet cannot be reached, which
	 * brings the app back when touched.
	 */
	public static void showLockScreenAlert(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26)
		{
			// Creating a channel that already exists does not add a second one, so calling this
			// every time is harmless.
			nm.createNotificationChannel(new NotificationChannel(CHANNEL, "mVMDT", NotificationManager.IMPORTANCE_HIGH));
		}
		Intent intent = new Intent(context, mVMDT.class);
		// Brings back the existing mVMDT activity instead of starting a new one on top.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent; FLAG_IMMUTABLE is
		// required on newer Android versions.
		PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
				.setSmallIcon(R.drawable.ic_stat_grid_update)
				.setContentTitle("mVMDT")
				.setContentText("Unable to connect to the internet - XMPP and GPS Upload will not work")
				.setPriority(NotificationCompat.PRIORITY_HIGH)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(pi)
				.setAutoCancel(true);
		nm.notify(LOCK_SCREEN_NOTIFICATION, builder.build());
	}

	public static boolean isScreenOn(Context context)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// True while the device is ready to interact, which in practice means the screen is on.
		return pm.isInteractive();
	}
}
