package com.obrivio.mVMDT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.obrivio.component.HWebWebView;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.C2DMReceiver;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.IniParser;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMLParser;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.HTTPUtils;
import com.obrivio.utilities.Utils;
import com.obrivio.utilities.VMDTHelper;
import com.rensalix.n5library.MagneticStripeReader.MSRSecurity;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.w3c.dom.Node;

public class mVMDT extends FragmentActivity implements GPSManager.SpeedListener, BlueBamboo.BlueBambooListener, XMPPClient.XMPPListener, UnimagSupport.UnimagListener, ServiceConnection{

	private static Context appContext;
	private static mVMDT app;
	private static Context myApp;
	
	private IniParser ini;

	// General items required to run
	public String driverID;  
	public String siteID;
	public String deviceID;
  
	public boolean voiceRecognitionSupported;
	
	private static GPSManager gpsManager;
	private XMPPClient xmppClient;
	
	public boolean isInBackground = false;
	
	private String speedThresholdMsg;

	private Dialog ccDiag;
	
	private PowerManager.WakeLock wl;
	
	private boolean isCheckingNet;
	
	private long txData;
	private long rxData;
	private long startTime;
	
	private static HWebLogging log;
	
	private HWebWebView browser;

	
	public void setVMDTConfig(String vmdtConfig){
		
		Node configNode;

		XMLParser xmlParser = new XMLParser(vmdtConfig);
		log.logd("Config is [%s]", vmdtConfig);
		if(xmlParser == null || xmlParser.RootNode() == null || !xmlParser.RootNode().getNodeName().equals("Config"))
			configNode=xmlParser.FindChild("Config");
		else
		{
		    configNode=xmlParser.RootNode();
		}
		
		if(ini.Get("System", "RefreshType", "").length()==0)
			refreshType=XMLParser.GetTreeInt(configNode, "Refresh_Type", 1 /* Poll */ );
		else{
			String refresh = ini.Get("System", "RefreshType", "");
			if (refresh!=null && refresh.equalsIgnoreCase("POLL"))
				refreshType=1;
			else if (refresh!=null && refresh.equalsIgnoreCase("PUSH"))
				refreshType=2;
			else if (refresh!=null && refresh.equalsIgnoreCase("XMPP"))
				refreshType=3;
		}


		if(ini.Get("Developer", "VoiceRecognition", "").length()==0){
			voiceRecognitionSupported=XMLParser.GetTreeString(configNode, "Voice_Control", "false").equalsIgnoreCase("true");
			if(voiceRecognitionSupported)
				browser.loadUrl("javascript:showVoiceButton()");
		}
		if(ini.Get("Developer", "SwipeEnabled", "").length()==0){
			swipeEnabled=XMLParser.GetTreeString(configNode, "SWIPE", "false").equalsIgnoreCase("true");
		}
		
		//----Getting GPS Settings from VMDTConfig ----
		
		xmlParser.FindChild("GPS");
		Node speedNode = xmlParser.FindChild("Speed_Threshold");
		if(speedNode!=null && ini.Get("System", "SpeedThreshold", "").length()==0){
			float sThresh = 0;
			if(XMLParser.GetTreeString(speedNode, "Enabled", "false").equalsIgnoreCase("true")){
				sThresh = (float) XMLParser.GetTreeDouble(speedNode, "Threshold", 0);
			}
			speedThreshold = sThresh;
			if(ini.Get("System", "SpeedThresholdMsg", "").length()==0)
				this.speedThresholdMsg = XMLParser.GetTreeString(speedNode, "Message");
		}
		if(speedNode != null  && ini.Get("System", "GPSUploadFrequency", "").length()==0){
			
			if(XMLParser.GetTreeString(speedNode, "Enabled", "false").equalsIgnoreCase("true")){
				gpsUploadFrequency = XMLParser.GetTreeInt(speedNode, "Frequency", 0);
			}
			if(!uploadGPSFlag){
				log.logp("GPS Upload is disabled.  Setting upload frequency to 0");
				gpsUploadFrequency = 0;
			}
			if(gpsUploadFrequency>0 || speedThreshold>0 || gpsUploadFrequency<0){
				if(gpsManager==null){
					setupGPS(gpsUploadFrequency);
				}
				gpsManager.setFrequency(gpsUploadFrequency);
		        
			}
		}
		
		runOnUiThread(new Runnable(){public void run(){
			String js = app.getString(R.string.jsSetDriverLogin);
			log.logd("JS is ["+js+"]");
			browser.loadUrl(js);
		}});
		
        if(refreshType==1){
        	registerForMessages(siteID, driverID, "", 4);
        } else if(refreshType==2){
        	String regId = getSharedPreferences(C2DMReceiver.KEY, Context.MODE_PRIVATE).getString(C2DMReceiver.REGISTRATION_KEY, "");
        	registerForMessages(siteID, driverID, regId, 5);
        }else if(refreshType==3){
        	log.logd("Starting XMPP Connection");
        	xmppClient = new XMPPClient(log);
        	xmppClient.addXMPPListener(this);
        	xmppClient.threadId = "MainConnect";
        	String password = "hgts_"+deviceID+"@xmpp.vendor.example";
        	password = Utils.generateMD5Hash(password);
        	xmppRefreshTimer = ini.GetInt("System", "XMPPRefreshTime", 60);
        	log.logd("Setting XMPP Re-Check time to: " + xmppRefreshTimer);
        	final String domain = ini.Get("System", "XMPPServer", "xmpp.vendor.example");
        	int encrypt = ini.GetInt("System", "XMPPEncryption", 0);
        	if(encrypt==1)
        		xmppClient.setEncryptionEnabled(true);
        	else
        		xmppClient.setEncryptionEnabled(false);
        	log.logd("Domain is [%s] password is [%s] username is [%s]", domain, "****", Utils.getDeviceId(this) + "@" + domain);
        	xmppClient.connect(domain, "5222", Utils.getDeviceId(this) + "@" + domain, password);
        	final String password2 = password;
        	runOnUiThread(new Runnable(){

    			@SuppressLint("NewApi")
    			@Override
    			public void run() {
    				ScheduledExecutorService scheduler =
    				    Executors.newSingleThreadScheduledExecutor();
    				scheduler.scheduleAtFixedRate
    				  (new Runnable() {
						
						@Override
						public void run() {
							if(!xmppClient.isConnected()){
								xmppClient.connect(domain, "5222", Utils.getDeviceId(app) + "@" + domain, password2);

							}
							
						}
					}, 0, xmppRefreshTimer, TimeUnit.MINUTES);
    			}});
        	
        	registerForMessages(siteID, driverID, deviceID + "@" + domain, 3);
        }
       
	}

	public void registerForMessages(String siteId, String parentId, String sendId, int sendType){
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceMsgRequest Type=\"register\"><SiteId>%s</SiteId><ParentId>%s</ParentId><SendId>%s</SendId><ParentType>1</ParentType><SendType>%d</SendType></DeviceMsgRequest>";
		xml = String.format(xml, siteID, driverID, sendId, sendType);
		try {

			xml = URLEncoder.encode(xml, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.loge(getString(R.string.lgErrorEncodingXML, e.toString()));
		}

		// Get page:
		String newURL = url;
		log.logd("Registering for device messages with URL %s", newURL);
		if(android.os.Build.VERSION.SDK_INT <= 19){

			if(newURL.startsWith("https")){
				newURL = newURL.replace("https", "http");
			}
			log.logd("Registering for device messages by Changing URL to %s", newURL);
		}
		String url = newURL + "service/device_msg?xmlsrc=" + xml;
		byte [] data = HTTPUtils.readUrl(url, log);
		if(data==null)
		{
			log.loge("Could not register for messages data is null");

		} else
		{
			String response = new String(data);
			log.logi(getString(R.string.lgResponse), response);
		}

	}
	
	public void showCCSwipeDialog(String displayTxt){
		  runOnUiThread(new Runnable() { 
			 public void run() {
				 
			    ccDiag = new Dialog(myApp, android.R.style.Theme_Dialog);

				ccDiag.setContentView(R.layout.cc_swipe_dialog);
			
				TextView tv = (TextView) ccDiag.findViewById(R.id.lblAction);
				tv.setText(displayTxt);
				
				ProgressBar pb = (ProgressBar) ccDiag.findViewById(R.id.pgbTimeLeft);
			    pb.setMax(40);
			    ccDiag.show();
		        
		     }
		  });
		  
		}
	
	public void updateCCSwipeDialogTxt(final String txtToDisplay){
			if(ccDiag!=null && ccDiag.isShowing()){
				  runOnUiThread(new Runnable() { 
					 public void run() {
							
						TextView tv = (TextView) ccDiag.findViewById(R.id.lblAction);
						tv.setText(txtToDisplay);
					 }
				  });
			}
		  
		}
	
	public void updateCCSwipeDialogCounter(){
		try{
			log.logd("update CC swiper dialog");
			if(ccDiag!=null && ccDiag.isShowing()){
				ProgressBar pb1 = (ProgressBar) ccDiag.findViewById(R.id.pgbTimeLeft);
				
				if(pb1.getProgress()>=pb1.getMax()){
					this.closeCCSwipeDialog();
				}else{
					runOnUiThread(new Runnable() { 
						 public void run() {
							 try{
									ProgressBar pb = (ProgressBar) ccDiag.findViewById(R.id.pgbTimeLeft);
									pb.setProgress(pb.getProgress() + 1);
							 }catch(Exception ex){
								 log.loge("Error updating progress bar %s", ex.toString());
							 }
						 }
					});
				}
			}
		}catch(Exception ex){
			log.loge("Error updating cc swipe counter %s", ex.toString());
		}
	  
	}
	
	private Timer timer;
	
	class UpdateTimeTask extends TimerTask {
		  public void run() {
			  updateCCSwipeDialogCounter();
		  }
	 }
	
	public void startCCTimer(){
		  timer = new Timer();
		  timer.schedule(new UpdateTimeTask(),1000,1000);
		 
	}
	
	   public void closeCCSwipeDialog(){
		   log.logd("Close CC Dialog Called");
		   nsscanSwipeCard = false;
		   MSRSecurity.disableSwipe();
		   if(timer!=null){
			   timer.cancel();
			   timer=null;
		   }
		   if(ccDiag!=null && ccDiag.isShowing()){

				  runOnUiThread(new Runnable() { 
					 public void run() {

						ccDiag.cancel();
						ccDiag=null;
					 }});
			}
	   }

	 public void xmppMessageReceived(String message, String from){
		 log.logd("Received Message [%s], From [%s]\n", message, from);
		 onMessageReceived(message);
	 }
	 
	 public void xmppConnected(){
		 log.logi("Connected to XMPP Server\n");
		 if(connectionAlert!=null){
			 connectionAlert.cancel();
		 }
	 }
	 
	 public void xmppDisconnected(){
		 log.logi("Disconnected from XMPP Server\n");
	 }
	 public void xmppErrorConnection(){
		 if(!isCheckingNet){
				isCheckingNet =true;
				log.logi("Testing Internet Connection because could not connect to XMPP\n");
				Thread netCheck = new Thread(){ public void run(){
					boolean checkNet = checkInternetConnection();
					if(!checkNet){
						log.loge("Internet Not Connected showing Alert To the User\n");
					 	 if(connectionAlert!=null){
							 connectionAlert.cancel();
						 }
					 	
						showInternetNotConnectedAlert();
					}
				}};
				netCheck.start();
				
			}
	 }
	 
	 public void showInternetNotConnectedAlert(){
		 if(isInBackground){
			 log.loge("Showing Notification Alert because app is in background\n");
			showLockScreenAlert();
		 }else{
				runOnUiThread(new Runnable() {
				    public void run() {
						AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(myApp);
	
						alertDialogBuilder
							.setMessage("Unable to connect to the internet - XMPP and GPS Upload will not work")
							.setCancelable(false)
							.setPositiveButton("oK",new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int id) {
	
								}
							  });
						connectionAlert=alertDialogBuilder.create();
						connectionAlert.show();
				    }
				});
		 }
	 }
	 
	 public void showLockScreenAlert(){
		 log.loge("Showing Notification Alert because app is in background\n");
		 wakeScreen();
		 MediaPlayer mp = MediaPlayer.create(this, R.raw.defaultalert);
		 mp.start();
		 VMDTHelper.showLockScreenAlert(this);
	 }
		
	 
	 public void wakeScreen(){
		 PowerManager powerManager = (PowerManager) getApplicationContext()
				  .getSystemService(Context.POWER_SERVICE);
			boolean isScreenOn = isScreenOn();
			if(!isScreenOn){
				log.logi("The Screen is locked and the app is in the background - Waking screen to show Notification alert");
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
	                      PowerManager.ACQUIRE_CAUSES_WAKEUP |
	                      PowerManager.ON_AFTER_RELEASE |
	                      PowerManager.FULL_WAKE_LOCK), "MH24_SCREENLOCK");
	        	wakeLock.acquire(2000);
	        	PowerManager.WakeLock wl_cpu = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK");
	        	wl_cpu.acquire(2000);
			}
			
	 }
	 
	 public boolean isScreenOn(){
		 boolean isOn = VMDTHelper.isScreenOn(this);
		 String onOff = "Screen is OFF";
		 if(isOn)
			 onOff = "Screen is ON";
		 log.logi("isScreenOn: " + onOff);
		 return isOn;
		 
	 }

	 public void xmppReconnected(){
		 log.logi("Reconnected to XMPP Server\n");
		 if(connectionAlert!=null){
			 connectionAlert.cancel();
		 }
	 }
	 
	 public Boolean checkInternetConnection(){
		 log.logi("Checking internet Connection and system connection status");
		 try{
			 ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			 if(cm!=null){
				 NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				 if(ni!=null){
					 boolean isWifi = ni.isConnected();
					 boolean isMobile= cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected();
					 log.logi("System Check WIFI Connection: " + isWifi);
					 log.logi("System Check Mobile Connection: " + isMobile);
					 log.logi("System Check isOnline: " + isOnline());
				 }else{
					 log.loge("The network manager was NULL so we cannot get its status");
				 }
			 }else{
				 log.loge("The connection manager was NULL so we cannot get its status");
			 }
			 
		 }catch(Exception ex){
			 log.loge("Error checking Network Manager %s", ex.toString());
		 }
		 
		 String currentUrl = "https://mobile.vendor.example/service/device_config";
		 if(android.os.Build.VERSION.SDK_INT <= 19){
				currentUrl = "http://mobile.vendor.example/service/device_config";
		 }
		 byte [] data = HTTPUtils.readUrlWithTimeout(currentUrl, log, 5000);
		 if(data==null)
		 {
			 log.loge("Could not connnect to vendor device website - internet not working");
			 isCheckingNet =false;
			 return false;
		 } else
		 {
			 String response = new String(data);
			 if(response.length()!=0 && response!=null){
				 log.logi("internet Connection is ok - able to reach vendor device website");
				 isCheckingNet =false;
				 return true;
			 }else{
				 log.loge("Could not connnect to vendor device website - internet not working");
				 isCheckingNet =false;
				 return false;
			 }
			
		 }
	 }
	 
	 public boolean isOnline() {
	     ConnectivityManager cm =
	         (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	     NetworkInfo netInfo = cm.getActiveNetworkInfo();
	     if (netInfo != null && netInfo.isConnected()) {
	         return true;
	     }
	     return false;
	 }
	
	public static Context getAppContext() {
		return appContext;
	}

	public static HWebLogging getLog(){
		return log;
	}
	
	public static GPSManager getManager(){
		return gpsManager;
	}
	public boolean nsscanSwipeCard;
	private AlertDialog connectionAlert;

	private boolean swipeEnabled;
	public String url;
	

	private float speedThreshold;
	private int gpsUploadFrequency;
	private int xmppRefreshTimer;

	private boolean uploadGPSFlag;

	private int refreshType;
	
	private void uploadDataUsage(){
		log.logd("Entered upload data usage");
		
		int pid = android.os.Process.myUid();
		final float kbUsage = 1024;
		log.logd("Getting traffic usage");
		long txSession = TrafficStats.getUidTxBytes(pid) - txData;
		long rxSession = TrafficStats.getUidRxBytes(pid) - rxData;
		long uptime = System.currentTimeMillis() - startTime;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);

		String xml = null;
		log.logd("Creating xml");
		try {
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BridgeCommandRequest><SiteId>%s</SiteId><CommandType>22</CommandType><ParamStr>SITEID=%s,DEVICEID=%s,Data1=%f,EventCategory=4,EventType=100,EventTOD=%s,Uptime=%dInfo1=,Info2=,Str1=,</ParamStr></BridgeCommandRequest>"; 
			xml = String.format(xml, siteID,siteID, Utils.getDeviceId(this), (float)(txSession+rxSession)/(float)kbUsage, sdf.format(new Date(System.currentTimeMillis())), uptime); 		
		} catch (Exception e1) {
			log.loge("Error formatting xml %s", e1.toString());
		}

		
		try {
			xml = URLEncoder.encode(xml, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.loge(getString(R.string.lgErrorEncodingXML, e.toString()));
		}

		log.logd("XML Created");
		String url = this.url + "/service/bridge_command?xmlsrc=" + xml;
		log.logd("Url is [%s]", url);
		byte [] data = HTTPUtils.readUrl(url, log);
		if(data==null)
			log.loge("Could not register for messages data is null");
		else{
			String response = new String(data);
			log.logi("Response is [%s]",response);
			log.logd("Leaving");
		}
		
	}
	
}
