package com.obrivio.structures;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obrivio.mVMDT.mVMDT;

/**
 * Receives the C2DM REGISTRATION and RECEIVE intents (declared in the manifest). A registration id is
 * kept in the SharedPreferences file KEY under REGISTRATION_KEY, where setVMDTConfig reads it for PUSH
 * registration; an "unregistered" reply removes it. Both intents are then handed to the running
 * activity's onReceive (mVMDT.getAppContext() holds the activity while it runs).
 */
public class C2DMReceiver extends BroadcastReceiver
{
	public static final String KEY = "c2dm";
	public static final String REGISTRATION_KEY = "registration_id";

	private static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	private static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if (REGISTRATION.equals(action) && intent.getStringExtra("error") == null)
		{
			SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
			String registration = intent.getStringExtra("registration_id");
			if (intent.getStringExtra("unregistered") != null)
			{
				editor.remove(REGISTRATION_KEY).commit();
			}
			else if (registration != null)
			{
				editor.putString(REGISTRATION_KEY, registration).commit();
			}
		}
		Context app = mVMDT.getAppContext();
		if ((REGISTRATION.equals(action) || RECEIVE.equals(action)) && app instanceof mVMDT)
		{
			((mVMDT) app).onReceive(context, intent);
		}
	}
}
