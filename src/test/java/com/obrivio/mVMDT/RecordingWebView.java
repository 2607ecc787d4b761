package com.obrivio.mVMDT;

import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** Records every URL and javascript: call that any WebView of the app loads, in order. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
	public static final List<String> loaded = Collections.synchronizedList(new ArrayList<String>());

	@Implementation
	@Override
	protected void loadUrl(String url)
	{
		loaded.add(url);
		super.loadUrl(url);
	}
}
