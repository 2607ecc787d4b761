/*
 * Input method service that shows its input view only when the configuration reports no keyboard
 * or a hidden hardware keyboard, logging each time the check runs.
 */
package com.obrivio.component;

import android.content.res.Configuration;
import android.inputmethodservice.InputMethodService;
import android.util.Log;

public class HWebInputMethodService extends InputMethodService
{
	@Override
	public boolean onEvaluateInputViewShown()
	{
		Configuration config = getResources().getConfiguration();
		Log.d("Keyboard", "Input method service");
		return config.keyboard == Configuration.KEYBOARD_NOKEYS
		          || config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES;
	}
}
