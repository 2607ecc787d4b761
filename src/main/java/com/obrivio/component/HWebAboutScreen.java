/*
 * A Dialog that keeps the context from any of its three constructors and consumes every touch
 * event by returning true without acting on it.
 */
package com.obrivio.component;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;

public class HWebAboutScreen extends Dialog
{
	Context _context;
    public HWebAboutScreen(Context context)
     {
	   super(context);
	   _context = context;
   	}
	
    public HWebAboutScreen(Context context, int theme)
    {
        super(context, theme);
        _context = context;
	}
	
    public HWebAboutScreen(Context context, boolean cancelable, OnCancelListener cancelListener)
    {
        super(context, cancelable, cancelListener);
        _context = context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
    	return true;
    }
}
