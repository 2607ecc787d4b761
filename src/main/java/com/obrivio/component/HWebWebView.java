/*
 * A WebView that reads touch and key input before the page gets it. A two-finger tap is sent to
 * the page through loadUrl with the jsTwoFingerTouch string. One-finger flings go from
 * onTouchEvent to the GestureDetector, whose MyGestureDetector.onFling sorts them into four
 * directions for the SwipeListener. When the swiper is enabled, dispatchKeyEvent keeps keys from a
 * keyboard-wedge card reader out of the page and hands them to the CCListener as a CreditCard. The
 * capture state (consumeEvent, keyboardBuffer, lastPrintedChar) lasts across key events. Parts of
 * the touch path call log without a null check, so setLogging should be called before touches
 * arrive.
 */
package com.obrivio.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.obrivio.mVMDT.R;
import com.obrivio.structures.CreditCard;
import com.obrivio.structures.HWebLogging;

public class HWebWebView extends WebView {
	GestureDetector gestureDetector;
	
    /**
     * A fling must move at least 120 px along its axis. Drift on the other axis below 250 px makes
     * it horizontal, and speed must exceed 4000 px/s.
     */
    private static final int SWIPE_MIN_DISTANCE = 120;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 4000;

    /**
     * Set only after the two-finger check, so that check sees the previous event's action.
     */
    int lastAction; //stores the last android action in the swipe
    /**
     * onFling passes these values to the SwipeListener.
     */
    public static final int SWIPE_LEFT = 0;
    public static final int SWIPE_RIGHT = 1;
    public static final int SWIPE_UP = 2;
    public static final int SWIPE_DOWN = 3;
    
	//debugging
	HWebLogging log;
	
	//Accept or reject events
	boolean consumeEvent = false;
	
	//storage of events
	String keyboardBuffer = "";
	/**
	 * Holds 0 for keys with no character, such as modifier keys; those are never buffered.
	 */
	int lastChar = 0;
	/**
	 * The last character added to the buffer; a card is delivered only if this is the '?' end
	 * sentinel when Enter arrives.
	 */
	int lastPrintedChar = 0;
	
	CreditCard cc;
	CreditCard.CCListener creditCardListener = null;
	SwipeListener swipeListener = null;
	
	//context
	Context mContext;
	
	/**
	 * False by default, so no keys are intercepted until setCCSwiperEnabled(true).
	 */
	boolean ccSwiperEnabled = false;
	
    HWebWebView view = null;
    
    /**
     * All three constructors repeat the same setup, so a new field that needs setting must be
     * added to each.
     */
    public HWebWebView(Context context) {
		super(context);
		gestureDetector = new GestureDetector(context, new MyGestureDetector());
		view = this;
		mContext = context;
	}
    
    public HWebWebView(Context context, AttributeSet attrs){
    	super(context, attrs);
    	gestureDetector = new GestureDetector(context, new MyGestureDetector());
		view = this;
		mContext = context;
    }
    
    public HWebWebView(Context context, AttributeSet attrs, int defStyle){
    	super(context, attrs, defStyle);
    	gestureDetector = new GestureDetector(context, new MyGestureDetector());
    	view = this;
    	mContext = context;
    }
    
    public void setLogging(HWebLogging Log){
    	this.log = Log;
    }
    
    @Override public boolean onTouchEvent(MotionEvent ev) {
		// getPointerCount still counts the finger being lifted, so this catches the first finger
		// up of a two-finger touch. It is skipped if the previous event was a move. The string
		// gets the first pointer's x and y.
		if(ev.getPointerCount() > 1) {
			if(ev.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
				if(lastAction != MotionEvent.ACTION_MOVE) {
					log.logd("Got a 2 finger touch.  Sending: [%s]", mContext.getString(R.string.jsTwoFingerTouch, ev.getX(), ev.getY()));
					loadUrl(mContext.getString(R.string.jsTwoFingerTouch, ev.getX(), ev.getY()));
				}
				else {
					log.logd("Last action not a move");
				}
			}
			else {
				log.logd("Action not pointer up");
			}
		}
		lastAction = ev.getAction();
	    if (gestureDetector != null) {
	    	// Only single-pointer events the detector reports as handled stop here; multi-touch
	    	// always reaches the WebView, so its own scrolling and zoom keep working.
	    	if (gestureDetector.onTouchEvent(ev) && ev.getPointerCount() == 1) {
	    		log.logd("Gesture Detector not null returning TRUE");
	    		return true;
	    	}
	    }
	    
	    return super.onTouchEvent(ev);
	}
    
    // A keyboard-wedge card swiper types its tracks from the '%' (or ';') start sentinel to an Enter
    // after the '?' end sentinel: those keys go to the CCListener, not to the page.
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
    	if (ccSwiperEnabled && event.getAction() == KeyEvent.ACTION_DOWN) {
    		lastChar = event.getUnicodeChar();
    		// A ';' seen during a capture does not restart it, so the track 2 start stays in the
    		// buffer. The start sentinel is itself appended by the step below.
    		if (!consumeEvent && (lastChar == '%' || lastChar == ';')) {
    			consumeEvent = true;
    			keyboardBuffer = "";
    		}
    		// Enter always ends a capture and is swallowed, but the card is built only if the last
    		// stored character was '?'.
    		if (consumeEvent && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
    			consumeEvent = false;
    			if (lastPrintedChar == '?' && creditCardListener != null) {
    				// For buffer "%AB?;12?", indexOf gives 4, so track1 is "%AB?" and track2 is
    				// ";12?". If a swipe starts with ';', track1 becomes "".
    				int track2 = keyboardBuffer.indexOf(';');
    				cc = new CreditCard();
    				cc.track1 = track2 < 0 ? keyboardBuffer : keyboardBuffer.substring(0, track2);
    				cc.track2 = track2 < 0 ? null : keyboardBuffer.substring(track2);
    				cc.setDataFromTrack1();
    				creditCardListener.gotCCSwipe(cc);
    			}
    			return true;
    		}
    		if (consumeEvent && lastChar != 0) {
    			keyboardBuffer += (char) lastChar;
    			lastPrintedChar = lastChar;
    		}
    	}
    	// While capturing, every key event, down or up, reports as handled and is never passed to
    	// the page.
    	return (ccSwiperEnabled && consumeEvent) || super.dispatchKeyEvent(event);
    }
    
    public void setCCSwiperEnabled(boolean enabled) {
    	this.ccSwiperEnabled = enabled;
    }
    
    public void setCCListener(CreditCard.CCListener listener) {
    	this.creditCardListener = listener;
    }
    
    public void setSwipeListener(SwipeListener listener) {
    	this.swipeListener = listener;
    }
    
    public interface SwipeListener {
    	public void onSwipe(int swipeDirection);
    }
    
    
  	/* Gesture Detection Class */
  	class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
  		
  		//This function is called when the finger is lifted up and a swipe is completed.
  		//It determines the swipe direction and notifies the swipe listener if one is found
  	    @Override
  	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
  	        try {
  	        	int swipeDirection = -1;
  	            // Example: from (500,300) to (300,320) at velocityX -5000 gives dy 20 < 250, dx
  	            // 200 > 120 and speed > 4000, so SWIPE_LEFT.
  	            if (Math.abs(e1.getY() - e2.getY()) < SWIPE_MAX_OFF_PATH) {
  	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
  	            		log.logd("Left swipe");
  	            		swipeDirection = SWIPE_LEFT;
  	                 } 
  	                 else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
  	            		 log.logd("Right swipe");
  	            	 swipeDirection = SWIPE_RIGHT;
  	                 } 
  	            } else {
  	                // Vertical swipe.
  	            	// First check to see how straight it is. If it's too diagonal, we
  	            	// will ignore the swipe
  	            	if(Math.abs(e1.getX() - e2.getX()) > SWIPE_MAX_OFF_PATH) {
  	            		log.logd("returning false");
  	            		return false;
  	            	}
  	                if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
  	            		 log.logd("Up swipe");
  	            		swipeDirection = SWIPE_UP;
  	                 } 
  	                 else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
  	            		 log.logd("Down swipe");
  	            		 swipeDirection = SWIPE_DOWN;
  	                 } 
  	                
  	            }
  	            // The direction stays -1 when distance or speed falls short, and then no listener
  	            // is called.
  	            if(swipeDirection > -1 && swipeListener != null) {
  	            	swipeListener.onSwipe(swipeDirection);
  	            }
  	        } catch (Exception e) {
  	            // nothing
  	        }
  	        // Returns false in every case, including after an exception is swallowed, so a fling
  	        // alone never makes onTouchEvent return true.
  	        return false;
  	    }

  	}

}
