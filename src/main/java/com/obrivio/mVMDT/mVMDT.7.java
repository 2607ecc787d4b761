package com.obrivio.mVMDT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.webkit.WebView;
import android.widget.Toast;
import com.obrivio.component.HWebWebView;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.CreditCard;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMLParser;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.Utils;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.json.JSONObject;
import org.w3c.dom.Node;

public class mVMDT extends FragmentActivity implements GPSManager.SpeedListener, 
													   BlueBamboo.BlueBambooListener, 
													   XMPPClient.XMPPListener, 
													   UnimagSupport.UnimagListener,
													   ServiceConnection
{
	private static mVMDT app;
	
	// Generic Object to hold the context
	private static Context myApp;

	// Whether the app is currently charging credit card
	private boolean chargeRunning;
	
	// The boolean indicating whether the app is over the speed threshold value
	// defined
	private boolean overThreshold;
	
	// The threshold value
	private float speedThreshold;
	
	// The message to be displayed when over the speed threshold
	private String speedThresholdMsg;
	
	// Whether an internet connection check is already running
	private boolean isCheckingNet;

	private AlertDialog updateAlert;
	private AlertDialog connectionAlert;

	// Audio related variables
	private boolean gMaxVolume;
	private boolean isMuted;

	// Printer Objects
	private BlueBamboo bbPrinter;
	
	// Barcode scanning state
	private boolean allowNSScan;
	private boolean n5scanAvailable;
	private boolean cmndScan;
	
	// The system global logging class.  Shared among all the files 
	// for the application
	private static HWebLogging log;

	// The main HWEB Webview that will be shown
	private HWebWebView browser;

	//A list of bluebamboo Actions that need to be performed once blue bamboo is connected
	LinkedList<BlueBambooAction> bbActions;
	
	// The class that will take care of all the location manager related tasks.
	// All the data will be handled by this class
	private GPSManager s;
	public Intent gpsServiceI;

	// The XMPP client used to send and receive messages
	private XMPPClient xmppClient;
	private HWEBJavascriptInterface jsInterface;
	
	public String siteID;
	public String url;

	
	public class BlueBambooAction {
		public int type;
		public long time;
		public String actionString;
		public Object actionObject;
	}

	
	private static GPSManager gpsManager;
	
	// methods for Bluebamboo reader interface
	@Override
	public void onBlueBambooSwipe(String track1,String track2,CreditCard cc,Object CallBackInfo)
	{
		updateCCSwipeDialogTxt("Swipe successful");
		
		// This method processes the credit card swipe on the bluebamboo
		// as well as the message activity to show the user that the credit card has
		// been swiped
		String jsChargeCard = getString(R.string.ChargeCard);
		String jsSwipeFailed = getString(R.string.SwipeFailed);
		final WebView wv = (WebView)CallBackInfo;

		//track1 is null if the cc is slid backwards
	    //track2 is null no card stripe
	    
	    if(track1 != null && track2 != null)
	    {
        log.logi("Successfully read swipe");
        // success
	    	String ccName = cc.name;
	    	String ccNum = cc.number;
	    	String ccExp = cc.expDate;
	    	//16032 -> 03/2016
	    	ccExp = ccExp.substring(2) + "20" + ccExp.substring(0, 2);
	    	
	    	// Sanity check for some devices which tend to get multiple digits
	    	// off at the beginning and end.
	    	String ccNumCheck = null;
	    	if(track2 != null)
	    		ccNumCheck = track2.substring(1, track2.indexOf("="));
	    	if (ccNumCheck != null && !ccNumCheck.equals(ccNum))
	    	{
	    		log.logi("The cc number doesn't seem to match with the track 2 data.  Setting it to the track 2 version");
	    		ccNum = ccNumCheck;
	    	}
	    	
	    	String js = Utils.formatString(jsChargeCard, "", "", ccName, 
	    			ccExp, ccNum, track2);
	    	Activity act = (Activity) myApp;
	    	act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
			        wv.loadUrl(js);
						} catch (Exception e) {
							log.loge("Error loading browser response:  %s", 
									e.toString());
						}
					}});
	    	closeCCSwipeDialog();
	    }
	    else
      		{
	    		log.loge("No card read");
	    		wv.loadUrl(jsSwipeFailed);
	    		chargeRunning = false;
      		}
	    
	}

	@Override
	public void onBlueBambooConnected()
	{
		long thirtySeconds = 30000;
		log.logd("Blue bamboo connected");
		while(!bbActions.isEmpty()
				) {
			log.logd("Blue Bamboo actions is not emptry");
			BlueBambooAction action = bbActions.removeFirst();
			if(action.time + thirtySeconds > System.currentTimeMillis()) {
				if(bbPrinter != null) {
					switch(action.type) {
					case 1: // print
						printText(bbPrinter, action.actionString);
						break;
					case 2: // charge
						log.logd("Charging card");
						updateCCSwipeDialogTxt("Connected.  Swipe Card");
						startCCTimer();
      	
						bbPrinter.chargeCard(action.actionObject);
						break;
					
					}
				}
			}
			else {
				log.logd("Time is too old");
			}
		}
    
	}

	public void onBlueBambooDiscoveryFailed() 
	{
		bbActions.clear();
		bbPrinter = null;
		log.loge("Blue Bamboo discovery Failed");
		closeCCSwipeDialog();
	}

	//
	// Used to determine if an launch intent is callable in any activity.  This is 
	// used by the following methods to see if the activitiy exists.  If it does 
	// not, we return an error to the user
	//
	// Inputs:
	//	intent - The intent to check
	// Returns:
	//	Whether any activity can handle the intent
	//
	private boolean isCallable(Intent intent) 
	{
		List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 
				PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	}

	// Encodes a value for use inside a quoted javascript string literal
	private static String jsString(String value)
	{
		String v = String.valueOf(value);
		StringBuilder sb = new StringBuilder(v.length());
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '_' || c == '-' || c == '.')
				sb.append(c);
			else
				sb.append(String.format("\\u%04x", (int) c));
		}
		return sb.toString();
	}
	
	private void launchFlightTrack(String Airline, String FlightNum)
	{
		Uri mySearchUri = Uri.parse(
				Utils.formatString("flight://search/bynumber?airline=%s&flightnum=%s", 
				Airline, FlightNum));
		Intent intent = 
			new Intent("com.mobiata.intent.action.FIND_FLIGHTS");
		intent.setData(mySearchUri);

		if(isCallable(intent)) 
			startActivity(intent);
		else
		{
			log.loge("Error:  Cannot find Flight Track");
			displayAlert("Flight Track not found.  Cannot track flight");
		}
	}

	private void displayAlert(String Message)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Message)
               .setCancelable(false)
               .setPositiveButton("Ok", new DialogInterface.OnClickListener() 
               {
                   @Override
                   public void onClick(final DialogInterface dialog, final int id) 
                   {
                        dialog.cancel();
                   }
               });
        final AlertDialog alert = builder.create();

        alert.show();
	}

	private void displayAlert(String Message, String positiveButtonName)
	{
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Message)
               .setCancelable(false);
        if(positiveButtonName != null && positiveButtonName.length() > 0)
            builder.setPositiveButton(positiveButtonName, new DialogInterface.OnClickListener() 
            {
                @Override
                public void onClick(final DialogInterface dialog, final int id) 
                {
                     dialog.cancel();
                }
            });
        
        final AlertDialog alert = builder.create();
        updateAlert = alert;
        alert.show();
	}

	private void scanBarcode()
	{
		if(allowNSScan && n5scanAvailable)
		{
			cmndScan = true;
			Toast.makeText(myApp, "Scan Barcode Now", Toast.LENGTH_SHORT).show();
		}
		else
		{
			Intent intent = new Intent("com.google.zxing.client.android.SCAN");
			if(isCallable(intent)) 
				startActivityForResult(intent, 1);
		}
	}
	
	private void processBarcodeResults(Intent intent)
	{
		String contents = intent.getStringExtra("SCAN_RESULT");
		log.logd("Contents are [%s]", contents);
		if(contents.matches("res_number=.+"))
		{
			String resNumber = contents.replace("res_number=", "");
			log.logd("Finding res by res number [%s]", resNumber);
			// Escape for use inside a double quoted javascript string
			resNumber = resNumber.replace("\\", "\\\\").replace("\"", "\\\"");
			browser.loadUrl(String.format("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"\");", resNumber));
			log.logd("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"\");", resNumber);
		}
	}

	// Run a voice recognition  activity which
	// launches the intent that will return voice input for us to 
	// process and extract meaningful commands and configuration from
	private void startVoiceRecognitionActivity()
	{
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, 
				getClass().getPackage().getName());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Speak your command");
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, 
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
		startActivityForResult(intent, 4);
	}

	// show a google map in a separate activity for the location specified
	public void showMap(String url)
	{
		log.logd("Going to show map from:  " + url);
		if(url.startsWith("http://maps.google.com/?q=") &&
			url.endsWith("&output=embed"))
		{
			String s = url.replace("http://maps.google.com/?q=", "");
			s = s.replace("&output=embed", "");
			
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, 
					Uri.parse("geo:0,0?q=" + s));
			startActivity(intent);
		}
	}

	// When the location is updated by the software, the location manager should be 
	// updated.  However, the following method is just for debugging.
	@Override
	public void onLocChange(Location location)
	{
		log.logi("Location Has Changed ");
	}

	//Check the internet connection is available
	@Override
	public void uploadFailed(String msg) {
	    
	    // This makes sure it's only checking the internet the first time  
	    if(!isCheckingNet)
	    {
	    	isCheckingNet = true;
	    	log.logi("Testing Internet Connection because failed to upload GPS point: " + msg);
	    	Thread t = new Thread()
	    	{
	    		@Override
	    		public void run()
	    		{
	    			boolean checkNet = checkInternetConnection();
	    			if(!checkNet)
	    			{
	    				log.loge("\n\nInternet Not Connected showing Alert To the User\n\n");
	    				if(connectionAlert != null)
	                    {
	    					connectionAlert.cancel();
	                    }
	    				showInternetNotConnectedAlert();
	    			}
	    		}
	    	};

	    	t.start();
	    }
	    
	}

	// Inputs:
	//	speed - Speed in m/s
	@Override
	public void onSpeed(float speed)
	{
		if(speedThreshold == 0)
			return ;
		
		float speedMPH = (float)(speed * 2.236);
		
		if(speedMPH > speedThreshold && !overThreshold)
		{
			log.logi("Speed [%f] went over threshold [%f]", speedMPH, speedThreshold);
			overThreshold = true;
			browser.loadUrl("javascript:showInMotionMask('" + speedThresholdMsg + "')");
		}
		else if(speedMPH < speedThreshold && overThreshold)
		{
			log.logi("Speed [%f] is now under threshold [%f]", speedMPH, speedThreshold);
			overThreshold = false;
			browser.loadUrl("javascript:hideInMotionMask()");
		}
	}

	public static void onMessageReceived(String message)
	{
		app.processMessage(message);
	}
	
	public void processMessage(final String message)
	{
		if(myApp == null)
			return ;
		
		Log.d("mVMDT", "Message is [" + message + "]");
		final mVMDT app = ((mVMDT)myApp);
		
		XMLParser xmlParser = new XMLParser(message);

		if(gMaxVolume && !isMuted) //if maxvolume is on on the site, and we are not muted
	    {
     		log.logd("Setting Audio to MAX");
     		setMaxVolume();
	    }
		
		if(message.matches("\\<RefreshViewRequest\\>(\\<ViewId\\>.+\\</ViewId\\>)+\\</RefreshViewRequest\\>"))
		{
			Node traverser;
			if(xmlParser != null && xmlParser.RootNode() != null && 
				xmlParser.RootNode().getNodeName().equals("RefreshViewRequest"))
			{
				traverser = xmlParser.RootNode();
			}
			else
				traverser = xmlParser.FindChild("RefreshViewRequest");
			
			boolean b = XMLParser.GetTreeInt(traverser, "ForceVolume", 0) == 1 ? true : false;
			Stack<String> viewsToRefresh = new Stack<String>();
			try {
				traverser = XMLParser.FindChild(traverser, "ViewId");
				while(traverser != null) {
					if(traverser.getFirstChild() != null) {
						String s = traverser.getFirstChild().getNodeValue(); 
						viewsToRefresh.add(s);
					}
					traverser = xmlParser.FindNextSibling(traverser, "ViewId");
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
			
			while(viewsToRefresh.size() > 0) {
				final String s = viewsToRefresh.pop();
				if(s != null && s.length() > 0) {
					if(b) { //Force the Android Volume to Max
						AudioManager am =  (AudioManager) getSystemService(Context.AUDIO_SERVICE);
						am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 1);
					}
					log.logd("mVMDT", 
						String.format("FunctionCalled [javascript:window.refreshGrid('%s', 0)];", s));
					runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								app.browser.loadUrl(
									String.format("javascript:window.refreshGrid('%s', 0);", jsString(s)));
							}
						});
				}
				else
					log.loge("mVMDT", "Error processing message invalid format");
			}
		}
		else
		{
			try {
				Node traverser;
				if(xmlParser != null && xmlParser.RootNode() != null && 
					xmlParser.RootNode().getNodeName().equals("Message"))
				{
					traverser = xmlParser.RootNode();
				}
				else
					traverser = xmlParser.FindChild("Message");
				// A Message may hold Time, ReplyTo, Speech and an Action with a type
				// attribute and optional Params
								
				if(traverser != null)
				{
					String speech = "";
					if(message.contains("Speech"))
					{
						log.logd("mVMDT Found Speech in message");
						speech = XMLParser.GetTreeString(traverser, "Speech");
					}
					if(speech != null && speech.length() > 0) {
						speak(speech);
					}

					String time = XMLParser.GetTreeString(traverser, "Time", "0");
					long t = Utils.getTime(time);
					String action = "";
					if(message.contains("Action"))
					{
						log.logd("mVMDT Found Action in message");
						action = xmlParser.FindChild("Action").getAttributes().getNamedItem("type").getNodeValue();
					}
					String replyTo = "";
					if(message.contains("ReplyTo"))
					{
						log.logd("mVMDT Found ReplyTo in message");
						replyTo = XMLParser.GetTreeString(traverser, "ReplyTo");
					}
					// Ignore messages older than an hour
					if(t + 3600000 >= System.currentTimeMillis()) {
						if(action != null && action.equalsIgnoreCase("UPLOAD_LOGS")) {
							final String replyTo2 = replyTo;
							log.logd("Told to upload logs");
							Thread thread = new Thread() {
								@Override
								public void run() {
									uploadStacktrace();
									backupDir(false, replyTo2);
									if(replyTo2.endsWith("@xmpp.messaging.example")) {
										log.logd("Sending message Uploading Logs to [%s]", replyTo2);
										xmppClient.sendMsg("Uploading Logs Now", replyTo2);
									}
								}
							};
							thread.start();
						}
						else if(action != null && action.equalsIgnoreCase("GPS_STATUS")) {
							log.logd("Sending gps status");
							Location loc = mVMDT.app.getGPSInfo();
							String replyMsg;
							if(loc != null)
								replyMsg = String.format("<MessageReply><ResponseCode>100</ResponseCode><ResponseMessage>Success</ResponseMessage><Lat>%f</Lat><Long>%f</Long><Speed>%f</Speed></MessageReply>", 
										loc.getLatitude(), loc.getLongitude(), loc.getSpeed() * 2.236);
							else
								replyMsg = "<MessageReply><ResponseCode>404</ResponseCode><ResponseMessage>Location Not Found</ResponseMessage></MessageReply>";
							if(replyTo.endsWith("@xmpp.messaging.example")) {
								log.logd("Sending message [%s] to [%s]", replyMsg, replyTo);
								xmppClient.sendMsg(replyMsg, replyTo);
							}
						}
						else if(action != null && action.equalsIgnoreCase("EXECUTE_HOTKEY")) {
							Node actionNode = xmlParser.FindChild("Action");
							String alias = XMLParser.GetTreeString(actionNode, "Alias");
							
							Node rowDataNode = XMLParser.FindChild(actionNode, "RowData");
							String rowData = Utils.nodeToString(XMLParser.FindChild(rowDataNode, "Fields"));
							Node translatedRowDataNode = XMLParser.FindChild(actionNode, "TranslatedRowData");
							String translatedRowData = Utils.nodeToString(XMLParser.FindChild(translatedRowDataNode, "TranslatedFields"));
							
							String params = XMLParser.GetTreeString(actionNode, "Params");
							
							rowData = rowData.replace("\n", "");
							rowData = rowData.replace("\t", "");
							translatedRowData = translatedRowData.replace("\n", "");
							translatedRowData = translatedRowData.replace("\t", "");
							params = params.replace("\n", "");
							params = params.replace("\t", "");
							
							JSONObject data = new JSONObject();
							data.put("rowXml", rowData);
							data.put("translatedXml", translatedRowData);
							
							JSONObject paramJSON = new JSONObject();
							paramJSON.put("params", params);
							
							final String js = String.format("window.executeHotkeyByAlias('%s', '%s', '%s');", 
								jsString(alias), jsString(data.toString()), jsString(paramJSON.toString()));
							log.logi("Calling %s", js);
							runOnUiThread(new Thread(){
								@Override
								public void run()
								{
									browser.loadUrl("javascript:" + js);
								}});
							if(replyTo != null && replyTo.length() > 0)
								xmppClient.sendMsg(js, replyTo);
						}
						else if(action != null && action.equalsIgnoreCase("RELOAD_APPLICATION")) {
						    	log.logi("Received XMPP Command To RELOAD_APPLICATION - Running logout function, setup browser and reloading app ");
					    	runOnUiThread(new Thread()
					    	{
					    		@Override
					    		public void run()
					    		{
	    				            logout();
	    				            url = "";
	    				            siteID = "";
	    				            
	    				            if(gpsManager != null) {
	    				            	log.logd("There is a GPS thread currently running - Removing location updates and stopping GPS thread - will restart gps thread in seting up browser again");
	    				            	stopLocationUpdates();
	    				            		if(isServiceRunning()) { //If gps is running on its own service
	    				            			stopService(gpsServiceI);
	    				            		}
	    				            	
	    				            	gpsManager.stopUpload();
		    				            LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		    				            lm.removeUpdates(gpsManager);
	    				            }
	    				            setupBrowser();
					    		}
					    	});
						}
						else if(action != null && action.equalsIgnoreCase("CLOSE_APPLICATION")) {
							log.logi("Received XMPP Command To CLOSE_APPLICATION - ");
							if(jsInterface != null)
								jsInterface.setPlayBeep(false);
							finish();
						}
					}
					else
						log.loge("Ignoring message.  Too old");
				}
			} catch(Exception e) {
				log.loge("Error parsing string:  %s", e.toString());
			}
		}
	}
}
