package com.obrivio.mVMDT;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.http.SslError;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;
import com.obrivio.component.HWebWebView;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.CreditCard;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.IniParser;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.User;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.HTTPUtils;
import com.obrivio.utilities.Utils;
import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.N5ReadyListener;
import com.rensalix.n5library.leds.LEDColor;
import com.rensalix.n5library.leds.LEDControl;
import com.rensalix.n5library.printer.PrtActionRequest;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

public class mVMDT extends FragmentActivity  implements GPSManager.SpeedListener,
													BlueBamboo.BlueBambooListener,
													XMPPClient.XMPPListener,
													UnimagSupport.UnimagListener,
													ServiceConnection
{	
    public class BlueBambooAction
    {
        public int type;
        public String actionString;
        public Object actionObject;
        public long time;
    }

    private class GPSBroadcastReceiver extends BroadcastReceiver
    {
		public void onReceive(Context context, Intent intent)
		{
			log.logi("Checking Devices GPS Availability");
			
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
			
			if (!enabled)
			{
				// the gps is not on.  Tell the user to turn it on
				log.logd("GPS Disabled");
				if (gpsAlert != null)
					gpsAlert.cancel();
				
				showGPSDisabledAlertToUser();	
			}
			else if (enabled)
			{
				log.logd("GPS Enabled");
				if (gpsAlert != null)
				{
					log.logd("GPS Enabled");
					gpsAlert.cancel();
				}
			}
		}	
    }

    private static HWebLogging log;    
    private static Context myApp;        
    public     String url;
    public     String siteID;
    public     String driverID;
    public     String deviceID;
    public     String jsToProcess;	
    public     Intent gpsServiceI;
    
    private int     gpsUploadFrequency;
    private long        txData;
    private long        rxData;
    private boolean     gpsStartOnLoad;
    private float       speedThreshold;
    private HWebWebView browser;
    private IniParser   ini;
    private AlertDialog gpsAlert;
    private XMPPClient  xmppClient;
    private ProgressBar browserProgress;    
    private Menu        currentMenu;
    private GPSManager  s;
    private static GPSManager  gpsManager;
    private UnimagSupport unimagSupport;
    private LEDControl mLEDControl;
    private boolean showConsole;
    @SuppressWarnings("unused")
	private boolean n5scanAvailable;
    private boolean     chargeRunning;

    public void logout()
    {
    	
    	log.logi("Got a logout command.  Logging out");
    	Utils.logDataUsage(log, this.txData, this.rxData);
    	
    	// disconnect from chat just in case
    	if (xmppClient != null)
   		{
    		log.logd("XMPP - Disconnecting from xmpp server");
    		xmppClient.disconnect();
    		xmppClient = null;
    	}

    	// turn off the gps manager
    	if (gpsStartOnLoad == false)
    	{
        if (gpsManager != null)
            {
                stopLocationUpdates();
                
                if (isServiceRunning() == true)
                {
            		stopService(gpsServiceI);
                }
                
                gpsManager.stopUpload();
                log.logi("GPS - Removing location updates");
                LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                lm.removeUpdates(gpsManager);            	
            }        	
    	}
    	else
    	{
    		User resetUser = null;
    		log.logi("setting up user as nil in gps manager as gpsstartonload flag set");
    		if (gpsManager != null)
    			gpsManager.user = resetUser;
    	}
    	
    	// unregsiter for device messages
        // for device messages support
    	String domain = "@xmpp.vendor.example";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceMsgRequest Type=\"unregister\"><SiteId>%s</SiteId><ParentId>%s</ParentId><SendId>%s@%s</SendId><ParentType>1</ParentType><SendType>3</SendType></DeviceMsgRequest>";
        
        xml = String.format(xml, siteID, driverID, deviceID, domain);
             
        try
        {
            xml = URLEncoder.encode(xml, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            log.loge(getString(R.string.lgErrorEncodingXML, e.toString()));
        }
        
        String newURL = this.url;
        
        if (newURL != null)
        {
        	log.logd("Unregister for device messages with URL %s", newURL);
            
            final String unregisterUrl = newURL + "/service/device_msg?xmlsrc=" + xml;
            log.logd("Unregister url [%s]", unregisterUrl);
            
            new Thread()
            {
                public void run()
                {
                    byte[] data = HTTPUtils.readUrl(unregisterUrl, log);
                    
                    if (data == null)
                    {
                        log.loge("Could not register for messages data is null");
                    }
                    else
                    {
                        String response = new String(data);
                        log.logi(myApp.getString(R.string.lgResponse), response);
                    }
                }  
            }.start();
            this.siteID = "";
            this.driverID = "";
        }
    }
    
    public Location getGPSInfo()
    {
        if (gpsManager == null)
            return null;
        else
            return gpsManager.getLocation();
    }
    
	public void stopAudio()
	{
		unimagSupport.stopAudio();
	}
    
	public void startAudio()
	{
		unimagSupport.startAudio();
	}
	
    public void maxVolume()
    {
        // check to see if they want the audio set to max
        if (ini.GetInt("System", "MaxVolume", 0) == 1)
        {
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        }
    }
    
    public void setMaxVolume()
    {
        // check to see if they want the audio set to max
        if (ini.GetInt("System", "MaxVolume", 0) == 1)
        {
            log.logd("Setting Audio to MAX");
            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
        }
    }    
    
    private void setupGPSWithUser(int GPSUploadFrequency, User userLoggedIn)
    {
        log.logi("Setting up GPS to upload every %d seconds WITH USER", GPSUploadFrequency);
        String gpsEndPoint = ini.Get("System", "GPSUploadEndPoint", "");
        if (gpsEndPoint.length() == 0)
        {
            gpsManager   = new GPSManager(deviceID, log, GPSUploadFrequency, this);
        }
        else
        {
            gpsManager   = new GPSManager(deviceID, log, GPSUploadFrequency, this, gpsEndPoint);
        }
        
        if (isServiceRunning() == false)
        {
            gpsServiceI = new Intent((Context)this, GPSManager.class);
            startService(gpsServiceI);
        }              
        
        gpsManager.addSpeedListener(this);
    	log.logd("setting user info to GPS Manager");
        gpsManager.user = userLoggedIn;
        
        log.logd("About to request location updates - FROM SETUP GPS WITH USER");
        LocationManager lm = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        requestLocationUpdates();
        log.logd("Done with Location update requested - FROM SETUP GPS WITH USER");   
        
        Location bestLocation = null;
        
        // find the most recent location from all providers and set it
        List<String> locationProviders = lm.getAllProviders();
        Iterator<String> i = locationProviders.iterator();
        while (i.hasNext())
        {
            String provider = i.next();
            Location location = lm.getLastKnownLocation(provider);
            if (location != null)
            {
              // make sure we only choose locations that are new.  arbitrary at 2 minutes
              if (location.getTime() + (2 * 60 * 1000) > (System.currentTimeMillis()))
              {
                if (bestLocation == null)
                    bestLocation = location;
                else if (gpsManager.isBetterLocation(location, bestLocation) == true)
                    bestLocation = location;
              }
            }
        }   
        
        log.logd("Done with Location update requested - FROM SETUP GPS WITH USER");
        gpsManager.setLocationFromMain(bestLocation);
    }
    
    public void setUser(final User userLoggedIn)
    {
        if (gpsStartOnLoad == false)
        {
		    log.logd("setting up GPS with user");
	        if ((gpsUploadFrequency > 0) || (speedThreshold > 0.0) || (gpsUploadFrequency < 0))
	        {
	            runOnUiThread(new Runnable()
	            {
	                public void run()
	                {
	                    log.logd("Setting up GPS");
	                    setupGPSWithUser(gpsUploadFrequency, userLoggedIn);
	                }
	            });
	        }        	
        }
        else
        {
        	log.logd("setting up user");
        	if (gpsManager != null)
        	{
        		gpsManager.user = userLoggedIn;        		
        	}
        }
    }
    
    public void onUnimagSwipe(String swipeString, byte[] swipeData, CreditCard cc, Object callBackInfo)
    {
        try
        {
            if (swipeString.length() > 0)
            {
                String[] ccComponents = swipeString.split("\\?");
                String    track1 = ccComponents[0];
                String    track2 = null;
                
                if (ccComponents.length >= 2)
                {
                    track2 = ccComponents[1];
                }
                
                String jsChargeCard = getString(R.string.ChargeCard);
                String jsSwipeFailed = getString(R.string.SwipeFailed);
                
                WebView wv = (WebView)callBackInfo;
                
                // only continue if we have both tracks
                if ((track1 == null) || (track2 == null))
                {
                    updateCCSwipeDialogTxt("Swipe failed");
                    log.loge("No card read");
                    wv.loadUrl(jsSwipeFailed); 
                    
                    chargeRunning = false;
                    closeCCSwipeDialog();
                    
                    return;
                }
                
                log.logi("Successfully read swipe");
                updateCCSwipeDialogTxt("Swipe successful");
                String ccName = cc.name;
                String ccNum = cc.number;
                String ccExp = cc.expDate;

                // month year format
                if ((ccExp != null) && (ccExp.length() > 2))
                    ccExp = ccExp.substring(2) + "20" + ccExp.substring(0, 2);

                String ccNumCheck = null;
                if ((track2 != null) && (track2.indexOf("=") != -1))
                    ccNumCheck = track2.substring(1, track2.indexOf("="));

                if ((ccNumCheck != null) && (ccNumCheck.equals(ccNum) == false))
                {
                    log.logi("The cc number doesn't seem to match with the track 2 data.  Setting it to the track 2 version");
                    ccNum = ccNumCheck;
                }
                
                String js = Utils.formatString(jsChargeCard, "", "", ccName, ccExp, ccNum, track2);
                wv.loadUrl(js);               
            }
            else
            {
                WebView wv = (WebView)callBackInfo;
                String jsSwipeFailed = getString(R.string.SwipeFailed);
                log.loge("No card read");
                wv.loadUrl(jsSwipeFailed); 
                
                chargeRunning = false;                
            }
        }
        catch (Exception e)
        {
            log.loge("Unimag Exception: %s", e.toString());
            e.printStackTrace();
        }
        closeCCSwipeDialog();
    }
    
    public void onUnimagSwipeFailed()
    {
        updateCCSwipeDialogTxt("Swipe failed");
    }
    
    public void onUnimagConnected()
    {
        log.logd("Unimag Conntected");
    }
    
    public void onUnimagDisconnected()
    {
        log.logd("Unimag Disconnected");
    }
    
    public void onUnimagAutoConfigComplete()
    {
        updateCCSwipeDialogTxt("Auto config complete");        
        // close the dialog in 2 seconds
        new Thread()
        {
          public void run()
          {
              try
              {
                  sleep(2000);
                  closeCCSwipeDialog();
              }
              catch (Exception e)
              {
                  
              }
          }
        }.run();        
    }
    
    public void onUnimagAutoConfigFailed()
    {
        showCCSwipeDialog("Auto config failed");
    }
    
    public void onUnimagConnectFailed()
    {
        showCCSwipeDialog("Connect failed");
        // close the dialog in 2 seconds
        new Thread()
        {
          public void run()
          {
              try
              {
                  sleep(2000);
                  closeCCSwipeDialog();
              }
              catch (Exception e)
              {
                  
              }
          }
        }.run();        
    }
    
    private class HWebWebViewClient extends WebViewClient
    {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            boolean consumed = true;
            log.logi("OVERIDE Loading [%s]", url);
                      
            if (url.startsWith("command://PROCESS_PARAM"))
            {
	           	closeChildBrowser();
	            String   params = (url + "?").split("\\?")[1];
	            jsToProcess = jsToProcess.replace("%PARAMS%", params);
	            browser.loadUrl("javascript:" + jsToProcess);
	            jsToProcess = "";     
            }
            else if (url.contains("about:blank"))
            {
				log.logd("overide loading URL:  " + url);
				consumed = super.shouldOverrideUrlLoading(view, url);            	
            }
            else
            {                
                view.loadUrl(url);
            }
            
            return consumed;
        }
         
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
        {
            handler.cancel();
        }
            
        public void onPageFinished(WebView view, final String URL)
        {
            log.logd("Finished loading page:  " + URL);

            // run the should set divs js
            // Should set the divs correctly
            final String jsSetDivs = getString(R.string.ShouldSetDivs);

            runOnUiThread(new Thread()
            {
                public void run()
                {                  
                    browser.loadUrl(jsSetDivs);
                }
            });
        }
        
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }
        
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            log.logd("Received error [%d] with description [%s] from [%s]", errorCode, description, failingUrl);
        }
    }
    
    private class HWebWebChromeClient extends WebChromeClient
    {
        Context context;
        
        public void setContext(Context c)
        {
            context = c;
        }        
        
        public boolean onConsoleMessage(ConsoleMessage cm)
        {
        	log.logd("WEBVIEW: Javascript log: %s from [%d]", cm.message(), cm.lineNumber());
        	
        	// this was a way to debug from the webview.  it actually shows a toast for each console message (testing)
        	if (showConsole == true)
        		Toast.makeText(context, cm.message() + " |at line [" + cm.lineNumber() + "]", Toast.LENGTH_SHORT).show();
        	
        	return true;
        }

        public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
        {
        	log.logd("Told to show this alert dialog from parent %s", message);
            
            return super.onJsAlert(view, url, message, result);
        }

        public boolean onJsConfirm(WebView view, String url, String message, final android.webkit.JsResult result)
        {
            AlertDialog.Builder build = new AlertDialog.Builder(myApp);
            build.setTitle("");
            build.setMessage(message);
            
            DialogInterface.OnClickListener okListener = new AlertDialog.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                   result.confirm();
                }
            };
              
            build.setPositiveButton(android.R.string.ok, okListener);
              
            DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                   result.cancel();
                }
            };
            
            build.setNegativeButton(android.R.string.cancel, cancelListener);
              
            AlertDialog dialog = build.create();
            dialog.show();
            
            return true;       
        }
        
        public void onProgressChanged(WebView view, int progress)
        {
            actionBarOnProgressChanged(view, progress);
            if (browserProgress == null) 
            {
                super.onProgressChanged(view, progress);
                return;
            }

            int curVis = browserProgress.getVisibility();

            if (progress == 100 && curVis == View.VISIBLE) 
            {
                browserProgress.setVisibility(View.GONE);
            } 
            else if (progress != 100 && curVis == View.GONE) 
            {
                browserProgress.setVisibility(View.VISIBLE);
            }
        } 
        
        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        private void actionBarOnProgressChanged(WebView view, int progress) 
        {
            if ((browserProgress == null) && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) 
            {
                if (currentMenu != null) 
                {
                    MenuItem progressItem = currentMenu.findItem(R.id.hcBrowserProgress);
                    browserProgress = (ProgressBar) progressItem.getActionView();
                }
            }
        }
    }    
    
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            log.logd("this might be a fling");
            
            try
            {
                if (Math.abs(e1.getY() - e2.getY()) > 250)
                    return false;
                
            
                // right to left swipe
                if(e1.getX() - e2.getX() > 120 && (Math.abs(velocityX) > 200))
                {
                    Toast.makeText(myApp, "Left Swipe", Toast.LENGTH_SHORT).show();
                    log.logd("Left swipe");
                } 
                else if (e2.getX() - e1.getX() > 120 && (Math.abs(velocityX) > 200))
                {
                    Toast.makeText(myApp, "Right Swipe", Toast.LENGTH_SHORT).show();
                    log.logd("Right swipe");
                }                 
            }
            catch(Exception e)
            {
                // nothing
            }      
            
            return false;
        }
    }  
    
    // updates the counter shown in the swipe dialog
    class UpdateTimeTask extends TimerTask
    {
   		public void run()
   		{
   			updateCCSwipeDialogCounter();
   		}
    }
    
    private class RefreshThread extends Thread
    {
    	public String grids;
    	public boolean run = true;
    	public long timeout = 0;
    	
    	public void run()
    	{
    		String[] gridArray = grids.split("\\|");
    		
    		while ((run == true) && (timeout > 0))
    		{
	    		try
	    		{
	    			for (final String grid : gridArray)
	    			{
		    			runOnUiThread(new Thread()
		    			{
		    				public void run()
		    				{
		    					String s = String.format("javascript:window.refreshGridWithoutAlert(\"%s\");", grid);
		    					browser.loadUrl(s);
		    					log.logd("calling [%s]", s);
		    				}
		    			});
	    			}
	    			sleep(timeout);
	    		}
	    		catch (Exception e)
	    		{
	    			
	    		}
    		}
    	}
    }
	
	private class N5ReadyHandler extends N5ReadyListener
    {
        public N5ReadyHandler(Context context, String packageName)
        {
            super(context, packageName);
        }
        
        public void onReceive(Context context, android.content.Intent intent)
        {
            log.logd("** *** ** N5ReadyHandler.onReceive");
            
            if (N5Information.isPlatformAvailable())
            {
                log.logd( "** *** ** PLATFORM AVAILBLE" );
                
                PrtActionRequest.refreshStatus();
                
                mLEDControl.setLED( 0, LEDColor.getByValue( 0x04 ) );
                
                n5scanAvailable = true;
            }
            else
            {
                log.logd( "** *** ** PLATFORM NOT AVAILABLE" );
                mLEDControl.setLED( 0, LEDColor.getByValue( 0x01 ) );
            }
        }
    }
}
