package com.obrivio.utilities;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Fires EventTrigger.triggerEvent when the view is held down for holdTime milliseconds; lifting the
 * finger (or a cancelled touch) before then fires nothing.
 */
public class OnPostExecuteClickListener implements View.OnTouchListener
{
	public interface EventTrigger
	{
		public void triggerEvent();
	}

	private final long holdTime;
	private final Handler handler;
	private final Runnable fire;

	public OnPostExecuteClickListener(long HoldTime, Context context, final EventTrigger trigger)
	{
		holdTime = HoldTime;
		handler = new Handler(context.getMainLooper());
		fire = new Runnable()
		{
			@Override
			public void run()
			{
				trigger.triggerEvent();
			}
		};
	}

	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				handler.removeCallbacks(fire);
				handler.postDelayed(fire, holdTime);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				handler.removeCallbacks(fire);
				break;
		}
		return true;
	}
}
