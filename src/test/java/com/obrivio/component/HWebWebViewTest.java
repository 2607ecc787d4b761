/*
 * Checks under Robolectric that HWebWebView turns key events from a keyboard-wedge card swiper
 * into a CreditCard for its listener. It does so only after swiper handling is enabled, and a
 * swipe that is cut short yields no card.
 */
package com.obrivio.component;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.obrivio.structures.CreditCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HWebWebViewTest
{
	// Types the text as a keyboard-wedge swiper does
	static void type(HWebWebView v, String text)
	{
		for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
			v.dispatchKeyEvent(e);
	}

	/**
	 * Sends a lone '1' key-down and returns whether the view consumed it rather than passing it
	 * on.
	 */
	static boolean keyKeptFromPage(HWebWebView v)
	{
		return v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
	}

	@Test
	public void usbSwiperKeystrokesGiveTheCard()
	{
		List<CreditCard> cards = new ArrayList<CreditCard>();
		HWebWebView v = new HWebWebView(RuntimeEnvironment.getApplication());
		// Every card the view delivers lands here, so the list's size counts the swipes that were
		// recognised.
		v.setCCListener(cards::add);
		String swipe = "%B4111111111111111^DOE/JOHN^2512101?;4111111111111111=2512101?\n";
		type(v, swipe);
		// Swiper handling is still off, so a full swipe gives no card.
		assertTrue(cards.isEmpty());

		v.setCCSwiperEnabled(true);
		type(v, "a\n");
		// The Enter after 'a' leaves no swipe in progress, so a plain digit goes through to the
		// page.
		assertFalse(keyKeptFromPage(v));
		type(v, swipe);
		CreditCard cc = cards.get(0);
		assertEquals("4111111111111111 DOE JOHN 2512 ;4111111111111111=2512101?",
				cc.number + " " + cc.name + " " + cc.expDate + " " + cc.track2);
		// a swipe cut short (no end sentinel before the Enter) gives no card
		type(v, "%B4111");
		// After the start sentinel the view is mid-swipe and holds the digit back.
		assertTrue(keyKeptFromPage(v));
		type(v, "\n");
		assertEquals(1, cards.size());
	}
}
