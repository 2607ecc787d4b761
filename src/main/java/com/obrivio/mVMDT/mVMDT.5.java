package com.obrivio.mVMDT;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import com.obrivio.component.HWebAboutScreen;
import com.obrivio.component.HWebWebView;
import com.obrivio.constants.FileConstants;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.Utils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class mVMDT extends FragmentActivity implements GPSManager.SpeedListener, BlueBamboo.BlueBambooListener,
		XMPPClient.XMPPListener, UnimagSupport.UnimagListener, ServiceConnection
{
	// Statics
	private static HWebLogging log;
	private static Context myApp;
	private static GPSManager gpsManager;
	
	// Main browser
	private HWebWebView browser;
	
	// Alert dialogs
	private android.app.AlertDialog gpsAlert;
	private android.app.AlertDialog xmppAlert;
	
	// References for the web views
	WebView jsWebView, jsWebViewChild;

	// Basic URLs
	public String url;
	
	// JavaScript interface state
	private boolean useJSWV;
	private HWEBJavascriptInterface jsInterface;
	
	// Dialogs for child window or advanced features
	public Dialog childWVDialog;
	private Dialog persistentWVDialog;

	private int gpsUploadFrequency;
	private boolean uploadGPSFlag;
	
	public Intent gpsServiceI;
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		log.logd("Creating Dialog");
		switch(id) {
		case 1:
			dialog = new HWebAboutScreen(this);
			dialog.setContentView(R.layout.aboutdialog);
			dialog.setTitle("mVMDT About");
			break;
		case 2:
			String LoadingString = "<head><title></title><style type=\"text/css\">body {background-color:ffffff;background-image:url(http://);background-repeat:no-repeat;background-position:top left;background-attachment:fixed;}h1{font-family:Impact;color:000000;}p {font-family:Georgia;font-size:14px;font-style:normal;font-weight:normal;color:000000;}</style></head><body><h1>Device Loading</h1><p>Please wait while the device loads</p><p style=\"font-family:arial,sans-serif;font-size:10px;\"></p></body></html>";
			dialog = new HWebAboutScreen(this);
			dialog.setContentView(R.layout.webviewdialog);
			dialog.setTitle("mVMDT About");
			WebView wv = (WebView)dialog.findViewById(R.id.webView);
			wv.loadData(LoadingString, "text/html", "utf-8");
			break;
		default: dialog = null; break;
		}
		return dialog;
	}
	
	private void setupGPSDisabler() {
		log.logi("Called to check if GPS is disabled ");
		if(gpsManager != null) {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			boolean enabled = locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER );

			if ( !enabled) {
			     showGPSDisabledAlertToUser();
			}
		}
	}
	
	private void showGPSDisabledAlertToUser(){
	    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
	    log.logi("Gps is not enabled on the users device letting user know with a dialog");
	    alertDialogBuilder.setMessage("GPS is disabled in your device. Would you like to enable it?")
	    .setCancelable(true)
	    .setPositiveButton("Goto Settings Page To Enable GPS",
	            new DialogInterface.OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int id){
	            Intent callGPSSettingIntent = new Intent(
	                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
	            startActivity(callGPSSettingIntent);
	        }
	    });
	    gpsAlert = alertDialogBuilder.create();
	    gpsAlert.show();
	}
	
	private void showXMPPAlert() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("XMPP is not connected.")
		.setCancelable(true)
		.setPositiveButton("OK",
	            new DialogInterface.OnClickListener(){
	        @Override
	        public void onClick(DialogInterface dialog, int id){
	        }	
		});
		
		xmppAlert = alertDialogBuilder.create();
		xmppAlert.show();
	}
	
	/**
	 * Called to handle C2DM registration and message intents.
	 */
	public void onReceive(Context context, Intent intent) {
		if(intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
			
		} else if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context,intent);
		}
	}
	
	private void handleMessage(Context context,Intent intent) {

	}

	/** 
	 * Called to handle a registration event: logs an error, an unregistration
	 * or the new registration ID.
	 * @param context
	 * @param intent
	 */
	private void handleRegistration(Context context, Intent intent) {
        String registration = intent.getStringExtra("registration_id"); 
        if (intent.getStringExtra("error") != null) {
        	log.logd("Error registering [%s]", intent.getStringExtra("error"));
        } else if (intent.getStringExtra("unregistered") != null) {
        	log.logd("Unregistered [%s]", intent.getStringExtra("unregistered"));
        } else if (registration != null) {
        	log.logd("Registration event [%s]", registration);
        }
	}
	
	/**
	 * Creates a notification alerting the user that a grid has been updated.  
	 */
	public void createNotification() {
	    if(!mVMDT.this.hasWindowFocus()) {
	    	String ns = Context.NOTIFICATION_SERVICE;

	    	int icon = R.drawable.ic_stat_grid_update;
	    	CharSequence tickerText = "Grid Updated!";
	    	long when = System.currentTimeMillis();

	    	 Notification notification = new Notification();
	    	 notification.icon = icon;
	    	 notification.tickerText = tickerText;
	    	 notification.when = when;
	    	
	    	CharSequence contentTitle = "mVMDT";
	    	CharSequence contentText = "A grid has been updated.  Please click to view";

	    	Intent notificationIntent = new Intent(this, mVMDT.class);
	    	notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	PendingIntent contentIntent = PendingIntent.getActivity(mVMDT.this, 0,
	    	        notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

	    	
	    	NotificationManager nm = (NotificationManager)getSystemService(ns);
	    	
	    	
	    	NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
	    	builder.setContentIntent(contentIntent)
	    	    .setSmallIcon(icon)
	    	    .setTicker(tickerText)
	    	    .setWhen(System.currentTimeMillis())
	    	    .setAutoCancel(true)
	    	    .setContentTitle(contentTitle)
	    	    .setContentText(contentText);
	    	Notification n = builder.build();

	    	n.defaults |= Notification.DEFAULT_VIBRATE;
	    	n.defaults |= Notification.DEFAULT_LIGHTS;
	    	
	    	nm.notify(1, n);
	    	
	    }
	}
	
	/**
	 * Returns if the application is finishing.
	 */
	public boolean finishing() {
		return isFinishing();
	}
	
	/**
	 * Clears the cache files directory.
	 */
	private void clearCachedFiles() {
		Utils.clearDirectory(FileConstants.CacheDir);
	}
	
	/**
	 * Parses the input and processes the command approriately. 
	 */
	public void processCommand(String command, WebView wv) 	{
		log.logi("Received command [%s]", command);
		String c = null;
		String params = null;
		if(command.contains("?")) {
			c = command.substring(0, command.indexOf("?"));
			params = command.substring(command.indexOf("?")+1);
		} else {
			c = command;
		}
		
		
		if (c.equals("UPLOAD_FILES")) {
			log.logd("Uploading files");
			backupDir(false,"");
		}		
		else if(c.equals("SCAN_BARCODE")) {
			this.scanBarcode();		
		}
		else if(c.equals("TRACK_FLIGHT")) {
			this.launchFlightTrack("AA", "91");
		}
		else if(c.equals("CHARGE_CARD")) {
			jsWebView = wv;
			chargeCard(params, wv);
		} else if(c.equals("LOAD_URL")) {
			int waitDelay = Utils.StringToInt(Utils.getKeyValue("wait_delay", params, "&"),2);
			final String params2 = params;
			log.logd("*** *** PARAMS %s", params2);
			if(waitDelay > 0) {
				Thread t = new Thread() {
				       @Override
				       public void run() {
				          try {
				             sleep(waitDelay * 1000);
				             Activity act = (Activity) myApp;
				             act.runOnUiThread( new Runnable(){
									 @Override
									 public void run(){
							             loadWebDialog(params2);
									 }
							    });
				          } catch (Exception e) {
				             log.loge("Error loading dialog [%s]", e.toString());
				          }
				       }
				    };
				    t.start();
			} else {
				runOnUiThread( new Runnable(){
					 @Override
					 public void run(){
		             loadWebDialog(params2);
					 }
			    });
			}
		} else if(c.equals("LOAD_PERSISTENT_URL")) {
			int waitDelay = Utils.StringToInt(Utils.getKeyValue("wait_delay", params, "&"),2);
			if(waitDelay > 0) {
				final String params2 = params;
				Thread t = new Thread() {
				       @Override
				       public void run() {
				          try {
				             sleep(waitDelay * 1000);
				             Activity act = (Activity) myApp;
				             act.runOnUiThread(new Runnable(){
									 @Override
									 public void run(){
							    		loadPersistentWebDialog(params2);
									 }
							    });
				          } catch (Exception e) {
				             log.loge("Error loading dialog [%s]", e.toString());
				          }
				       }
				    };
				    t.start();
			} else {
				loadPersistentWebDialog(params);
			}
		} else if(c.equals("START_GPS")) {
			log.logi("Received command to Start GPS - Command received");
			if(uploadGPSFlag) {
				gpsUploadFrequency = Utils.StringToInt(Utils.getKeyValue("UPLOAD_FREQUENCY", params, "&"),0);
				if(gpsUploadFrequency != 0 && gpsManager != null) {
					setupGPS(gpsUploadFrequency);
				}
			}
		}
		else if (c.equals("STOP_GPS")) {
			if(isServiceRunning()) {
				stopService(gpsServiceI);
			}
			gpsManager.stopUpload();
		}
		else if (c.equals("GET_LOCATION")) {
		}
		else if(c.equals("PRINT_TEXT")) {
			this.printTemplateText("Text");
		}
		else if(c.equals("VOICE")) {
			this.startVoiceRecognitionActivity();
		}
		else {
			log.loge("Failed to process command [%s].  Not recognized", command);
		}
	}
	
	/**
	 * Loads on the parent web browser.
	 */
	public void loadOnParentBrowser(final String javascript){
		log.logi("Loading on parent browser [%s]", javascript);
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 browser.loadUrl(javascript);
		     }
		});
		log.logi("Finished loading on parent browser");
	}
	
	/**
	 * Loads on the child web browser if its dialog is showing.
	 */
	public void loadOnChildBrowser(final String javascript){
		log.logi("Loading on child browser [%s]", javascript);
		runOnUiThread(new Runnable() {
		     @Override
		     public void run() {
		    	 if(childWVDialog != null && jsWebViewChild != null)
		    		 if(childWVDialog.isShowing()) {
		    			 jsWebViewChild.loadUrl(javascript);    	 
		    		 }
		     }
		});
		log.logi("Finished loading on child browser");
		return;
	}
	  
	/**
	 * Closes the child browser dialog.
	 */
	public void closeChildBrowser() {
		log.logi("Closing Child Browser");
		useJSWV = false;
		if(childWVDialog != null && childWVDialog.isShowing()) {
			childWVDialog.cancel();
			childWVDialog = null;
		}
	}
	
	/**
	 * Creates and displays the child browser dialog window.  Opens a connection
	 * to the URL or HTML string passed into the function.  Accepts:
	 * title, width, zoom_density, alignment, url/html
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "InlinedApi" })
	private void loadWebDialog(String Params) {
	    closeChildBrowser();
	    
  	    String urlValue = Utils.getKeyValue("url", Params, "&");
  	    String htmlValue = Utils.getKeyValue("html", Params, "&");
  	    String title = Utils.getKeyValue("title", Params, "&");
  	    int alignment = Utils.StringToInt(Utils.getKeyValue("alignment", Params,"&"),Gravity.CENTER);
  	    int width = Utils.StringToInt(Utils.getKeyValue("width", Params,"&"),LinearLayout.LayoutParams.FILL_PARENT);
  	    int zoomDensity = Utils.StringToInt(Utils.getKeyValue("zoom_density", Params,"&"),-1);
  	    final ProgressDialog progDialog = new ProgressDialog(this);
  	    progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
  	    progDialog.setMessage("Loading...");
  	    progDialog.setCancelable(false);
  	    final WebView wv = new WebView(myApp);
  	    useJSWV = true;
      	log.logd("Loading WebView Dialog... loadWebDialog");
      	WebSettings settings = wv.getSettings();
      	settings.setJavaScriptEnabled(true);
      	if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
      		settings.setBuiltInZoomControls(true);
      	}
      	wv.setWebViewClient(new HWebWebViewClient() {
      	 });
      	
      	wv.addJavascriptInterface(new HWEBJavascriptInterface(wv, jsInterface), "HudAndrd");
      	WebSettings set = wv.getSettings();
      	set.setDisplayZoomControls(false);
	    if(width <= 0 ) {
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
	    		childWVDialog = new Dialog(mVMDT.this, android.R.style.Theme_DeviceDefault);
	    	} else {
	    		childWVDialog = new Dialog(mVMDT.this, android.R.style.Theme);
	    	}
	    } else {
	    	childWVDialog = new Dialog(mVMDT.this, R.style.Theme_TransparentDialog);
	    }
	    
		if(title == null || title.length() <= 0 ) {
			childWVDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		} else {
			childWVDialog.setTitle(title);
		}
		
	    childWVDialog.setCancelable(true);
	    childWVDialog.setCanceledOnTouchOutside(true);

	    if(zoomDensity > -1) {
	    	switch(zoomDensity) {
	    	case 0:
	    		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
	    		break;
	    	case 1:
	    		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
	    		break;
	    	case 2:
	    		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
	    		break;
	    	}
	    }
	
	    if(alignment != Gravity.CENTER) {
	    	childWVDialog.getWindow().setGravity(alignment);
	    }
	    childWVDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    runOnUiThread(new Thread()
	    {
	      @Override
	      public void run()
	      {
	    	  final ProgressDialog pd = progDialog;
	    	  wv.setWebChromeClient(new WebChromeClient() {
				      @Override
				      public boolean onConsoleMessage(ConsoleMessage cm) { 
				    	  log.logd("WebView: Javascript log WV:  %s from [%d]",
				              cm.message(), cm.lineNumber()); 
				          return true; 
				      } 
				      
				      @Override
				      public void onProgressChanged(WebView view, int progress){
				          pd.setProgress(progress);
				          if(progress == 100){
				        	  pd.dismiss();
				          }
				      }
	    	  });
	      }
	    });
	    childWVDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	    if(width <= 0 ) {
		    Window W = childWVDialog.getWindow(); // get the current Window of the dialog 
		    W.setGravity(Gravity.FILL); 
		    W.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		    W.addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN);
		    childWVDialog.setContentView(wv, new LinearLayout.LayoutParams(
				    LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
	     } else {
	    	childWVDialog.setContentView(wv, new LinearLayout.LayoutParams(
				    width, LinearLayout.LayoutParams.WRAP_CONTENT));
	     }

		
	    if(urlValue != null && urlValue.length() > 0) {
	    	String url = new String(Base64.decode(urlValue,Base64.DEFAULT));
	    	log.logd("Got a load url command with the following parameters [%s]", Params);
	    	log.logd("Decoded URL is [%s]", url);
	    	wv.loadUrl(url);
	    	jsWebViewChild = wv;
	    	childWVDialog.show();
	    	progDialog.show();
	    } else {
	    	final String html = new String(Base64.decode(htmlValue,Base64.DEFAULT));
	    	log.logd("Got a load url command with the following parameters [%s]", Params);
	    	log.logd("Decoded HTML is [%s]", html);
	    	runOnUiThread(new Thread()
		    {
		      @Override
		      public void run()
		      {
		    	  String regex = "\\<BASE HREF=\"(http[s]?://.*)/images/\"\\>";
		    	  String baseURL = null;
		    	  	Pattern p = Pattern.compile(regex);
		    	  	Matcher m = p.matcher(html);
		    	  	while (m.find()) {
		    	  		log.logd("Found a match!!");
		    	  		baseURL = m.toMatchResult().group(1);
		    	  	}
		    	  	if(baseURL == null || baseURL.length() == 0) {
		    	  		log.logd("No matches found");
		    	  		baseURL = "command://";
		    	  	}
		    	  wv.loadDataWithBaseURL(baseURL, html,"text/html","utf-8", null);
		    	  jsWebView = wv;
		      }
		    });
		
	    	childWVDialog.show();
	    }
	}
	
	/**
	 * Dismisses the persistent browser dialog.
	 */
	public void closePersistentBrowser(){
		log.logd("Closing Persistant WebView Browser");
		if(persistentWVDialog != null) {
			persistentWVDialog.dismiss();
		}	
	}
	
	/**
	 * Hides the persistent browser popup dialog window
	 */
	public void hidePersistentBrowser() {
		log.logd("Hiding Persistant WebView Browser");
		if(persistentWVDialog != null) {
			if(persistentWVDialog.isShowing()) {
				persistentWVDialog.hide();
			}		
		}	
	}
	
	/**
	 * Shows the persistent browser popup dialog window if it is not showing
	 */
	public void showPersistentBrowser() {
		log.logd("Showing Persistent WebView Browser");
		if(persistentWVDialog != null) {
			if(!persistentWVDialog.isShowing()) {
				persistentWVDialog.show();
			}		
		}	
	}
}
