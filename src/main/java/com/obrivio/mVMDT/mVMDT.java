package com.obrivio.mVMDT;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import com.obrivio.TwoTech.BarcodeDebugDialog;
import com.obrivio.component.ChatDFragment;
import com.obrivio.component.HWebWebView;
import com.obrivio.component.HWebWebView.SwipeListener;
import com.obrivio.constants.IniConstants;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.BlueBamboo.BlueBambooListener;
import com.obrivio.structures.CreditCard;
import com.obrivio.structures.CreditCard.CCListener;
import com.obrivio.structures.DefaultExceptionHandler;
import com.obrivio.structures.ExchangeAction;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.GPSManager.SpeedListener;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.IPCPrinter;
import com.obrivio.structures.IniParser;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMPPClient;
import com.obrivio.structures.XMPPClient.XMPPListener;
import com.obrivio.utilities.Utils;
import com.rensalix.n5library.BarcodeScanner.BarcodeConfiguration;
import com.rensalix.n5library.BarcodeScanner.BarcodeSetting;
import com.rensalix.n5library.MagneticStripeReader.MSRSecurity;
import com.rensalix.n5library.N5Information;
import com.rensalix.n5library.N5Library;
import com.rensalix.n5library.N5ReadyListener;
import com.rensalix.n5library.client.BarcodeDataListener;
import com.rensalix.n5library.client.BarcodeListener;
import com.rensalix.n5library.client.MSRDataListener;
import com.rensalix.n5library.leds.LEDColor;
import com.rensalix.n5library.leds.LEDControl;
import com.rensalix.n5library.printer.PrtActionRequest;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;

/**
 * Main activity. It hosts the HWebWebView and receives callbacks from GPS, swipe readers, XMPP and
 * the N5 scanner.
 */
public class mVMDT extends FragmentActivity implements SpeedListener, BlueBambooListener,
XMPPListener, UnimagSupport.UnimagListener, ServiceConnection
{
	private final String App = "mVMDT";
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	private final int DIALOG_ABOUT = 1;
	private final int DIALOG_WEBVIEW = 2;
	@SuppressWarnings("unused")
	private final String AbtDiagAppName = "APPNAME";
	@SuppressWarnings("unused")
	private final String AbtDiagDeviceId = "DEVICEID";
	@SuppressWarnings("unused")
	private final String AbtDiagURL = "LOADEDURL";
	@SuppressWarnings("unused")
	private final String AbtDiagVersion = "VERSION";
	@SuppressWarnings("unused")
	private final String AbtDiagVMDTVersion = "VMDT_VERSION";
	
	private final int INTENT_BARCODE = 1;
	private final int INTENT_SCAN_CARD = 2;
	private final int INTENT_APP_INSTALL = 3;
	private final int INTENT_VOICE_RECOGNITION = 4;
	
	private final int BBPrint = 1;
	private final int BBSwipe = 2;
	
	private BlueBamboo bbPrinter;
	private static Context appContext;
	private static HWebLogging log;
	private Map<String, ArrayList> dictLocs;
	private HWebWebView browser;
	private UnimagSupport unimagSupport;
	private ProgressBar browserProgress;
	private IniParser ini;
	private static GPSManager gpsManager;
	public Intent gpsServiceI;
	private IniConstants.Swipers swiper;
	
	private final int REFRESH_TYPE_POLL = 1;
	private final int REFRESH_TYPE_PUSH = 2;
	private final int REFRESH_TYPE_XMPP = 3;
	private final String REFRESH_TYPE_POLL_S = "POLL";
	private final String REFRESH_TYPE_PUSH_S = "PUSH";
	private final String REFRESH_TYPE_XMPP_S = "XMPP";
	private static mVMDT app;
	private IPCPrinter printer;
	
	private static Context myApp;
	private HWEBJavascriptInterface jsInterface;
	private BarcodeConfiguration mBarcodeConfiguration = new BarcodeConfiguration();
	private LEDControl mLEDControl = new LEDControl();

	BarcodeDebugDialog bdd;
	
	public String VMDTVersion;
	private ImageView audioImageView;
	private Dialog ccDiag;
	public Dialog childWVDialog;
	private Menu currentMenu;
	private boolean customTitleSupported;
	public String deviceID;
	public String driverID;
	public String jsToProcess;
	WebView jsWebView;
	WebView jsWebViewChild;
	int mCurrentPosition;
	BroadcastReceiver mReceiver;
	private Dialog persistentWVDialog;
	private long rxData;
	private GPSManager s;
	public String sendId;
	public String siteID;
	private long startTime;
	private Timer timer;
	TextToSpeech tts;
	private long txData;
	public String url;
	private PowerManager.WakeLock wl;
	private XMPPClient xmppClient;
	
	public boolean isInBackground = false;
	
	/**
	 * True if this platform has an N5
	 */
	private boolean allowNSScan = false;
	
	private boolean n5scanAvailable = false;
	
	/**
	 * Enable/Disable Scanner
	 */
	private boolean cmndScan = false;
	
	/**
	 * Turn on to use test dialog for scanning
	 */
	public boolean cmndTestScan = false;
	
	/**
	 * Programatically scans with NS and adds to browser DOM on ticket/item id
	 */
	public boolean nsscanSwipeCard = false;
	
	/**
	 * Indicates that NS scanned content will be sent to Javascript
	 */
	private boolean useJSWV = false;
	
	/**
	 * Indicates the DOM element in a webpage to add text to
	 */
	public String nsScanResID = "";

	/**
	 * Indicates the DOM element.name in a webpage to add text to
	 */
	public String nsScanName = "";

	private HWebWebViewClient wvClient = new HWebWebViewClient();
	LinkedList<BlueBambooAction> bbActions = new LinkedList<BlueBambooAction>();
	private ChatDFragment chatFragment = null;
	private AlertDialog gpsAlert = null;
	private AlertDialog xmppAlert = null;
	private AlertDialog connectionAlert = null;
	private boolean showConsole = false;
	private boolean showDevGroup = false;
	private boolean chargeRunning = false;
	private boolean overThreshold = false;
	private boolean swipeEnabled = false;
	public boolean voiceRecognitionSupported = false;
	private Thread chargeThread = null;
	private float speedThreshold = 0.0f;
	private int gpsUploadFrequency = 0;
	private int xmppRefreshTimer = 0;
	private boolean uploadGPSFlag = false;
	private boolean gMaxVolume = false;
	private boolean gpsStartOnLoad = false;
	private String speedThresholdMsg = "Please stop to continue using device";
	private AlertDialog updateAlert = null;
	/**
	 * 1 matches REFRESH_TYPE_POLL.
	 */
	private int refreshType = 1;
	private boolean isMuted = false;
	private boolean isCheckingNet = false;

	/**
	 * Periodically asks the page to refresh each grid named in grids, separated by "|", waiting
	 * timeout milliseconds between rounds.
	 */
	private class RefreshThread extends Thread
	{
		public boolean run = true;
		public long timeout = 0;
		public String grids;
		
		@Override
		public void run() {
			// split takes a regex, so the pipe must be escaped. "a|b" gives two grids, and an
			// empty grids string gives a single empty grid name.
			String[] gridArray = grids.split("\\|");
			
			// The loop runs only while run is true and timeout is positive, so a timeout of 0 ends
			// the thread at once. An interrupt during sleep is caught below, so only clearing run
			// or timeout stops it.
			while(run && timeout > 0) {
				try {
					for (final String grid: gridArray) {
						// WebView calls must happen on the UI thread, so each grid refresh is
						// posted there rather than loaded from this thread.
						runOnUiThread(new Thread() {
							@Override
							public void run() {
								final String s = String.format("javascript:window.refreshGridWithoutAlert(\"%s\");", grid);
								browser.loadUrl(s);
								log.logd("calling [%s]", s);
							}
						});
					}
					Thread.sleep(timeout);
				}  catch(Exception e){}
			}
		}
	};
	
	private RefreshThread refreshThread;
	
	/**
	 * A queued BlueBamboo request, stored in bbActions.
	 */
	public class BlueBambooAction
	{
		public Object actionObject;
		public String actionString;
		public long time;
		public int type;
	}
	
	private class N5ReadyHandler extends N5ReadyListener
	{
		public N5ReadyHandler(Context context, String s)
		{
			super(context, s);
		}
		
		@Override
		public void onReceive(Context context, Intent intent)
		{
			log.logd("** *** ** N5ReadyHandler.onReceive");
			// Both the ready and not-ready listeners use this handler, so it checks the platform
			// itself instead of relying on which action arrived. n5scanAvailable is only ever set
			// to true here.
			if (N5Information.isPlatformAvailable())
			{
				log.logd("** *** ** PLATFORM AVAILBLE");
				PrtActionRequest.refreshStatus();
				mLEDControl.setLED(0, LEDColor.getByValue(4));
				n5scanAvailable = true;
			}
			else
			{
				log.logd("** *** ** PLATFORM NOT AVAILABLE");
				mLEDControl.setLED(0, LEDColor.getByValue(1));
			}
		}
	}
	
	private MSRDataListener MSRDataComplete = new MSRDataListener(this)
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (ccDiag.isShowing())
			{
				byte[] baData = intent.getByteArrayExtra("MSRData");
				// A first byte of 2 sends the track data down the encrypted path. Any other value
				// is handled as plain data.
				if (baData[0] == 2)
				{
					ProcessEncrypted(baData);
				}
				else
				{
					ProcessNonEncrpyted(baData);
				}
			}
			// Swipe is disabled after every read, even when the card dialog is not showing, so
			// each swipe needs to be enabled again.
			MSRSecurity.disableSwipe();
		}
	};
	
	private N5ReadyListener srvReady = new N5ReadyHandler(this, "com.rensalix.n5library.client.ACTION_N5_READY");
	private N5ReadyListener srvNotReady = new N5ReadyHandler(this, "com.rensalix.n5library.client.ACTION_N5_NOT_READY");
	
	private BarcodeListener barcodeComplete = new BarcodeListener(this)
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};
	
	private BarcodeDataListener barcodeDataComplete = new BarcodeDataListener(this)
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String data = intent.getStringExtra("serial");
			log.logd("*** *** *** *** BARCODE DATA SCANNED AS: %s", data);
			// Only one target gets each scan, in this priority order: command scan, then test
			// scan, then JavaScript. A command scan is one-shot and clears itself after the first
			// barcode.
			if (cmndScan)
			{
				log.logd("*** *** *** Sending to process scanned data", data);
				processNSScanBarcodeResults(data);
				cmndScan = false;
			}
			else if (cmndTestScan)
			{
				printBarcodeTextForNSScan(data);
				bdd.addMessage("Scanned Barcode is:  [" + data + "]");
			}
			else if (useJSWV)
			{
				scannedTicket(data);
			}
		}
	};
	
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		int uid = android.os.Process.myUid();
		
		appContext = this;
		VMDTVersion = "";
		gpsServiceI = new Intent(this, GPSManager.class);
		Utils.createDirectories();
		
		Log.d("mVMDT", "Done setting Directory");
		// log is static and shared by the listeners and threads above, so it has to be assigned
		// before any callback can fire.
		log = HWebLogging.getInstance("ERROR|DEBUG|INFO|PARAMS|VERBOSE");
		log.setApp(App);
		
		String version = "";
		
		try 
		{
			// If the package lookup fails, version stays as the empty string.
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} 
		catch (NameNotFoundException e) 
		{			
			log.loge("Encoding error:  " + e.toString());
			e.printStackTrace();
		}

		log.logi("Application started With VMDT Version: %s", version);
		log.logi("Operating System Version %s (%d)", android.os.Build.VERSION.RELEASE, Build.VERSION.SDK_INT);
		
		//n5 scan setup
		N5Library.initialize(this);
		barcodeComplete.startListening();
		barcodeDataComplete.startListening(); 
		mBarcodeConfiguration.setSetting(BarcodeSetting.LOWERBUTTON, true);
		srvReady.startListening();
		srvNotReady.startListening();
		MSRDataComplete.startListening();
				
		ExchangeAction.getInstance().start();
		
		//data usage
		rxData = TrafficStats.getUidRxBytes(uid);		
		txData = TrafficStats.getUidTxBytes(uid);
		startTime = System.currentTimeMillis();
		
		Log.i("mVMDT", "Sent: " + txData + " Received:  " + rxData);			
		
		deviceID = Utils.getDeviceId(this);
		Utils.getBothUUID();
		
		Log.i("mVMDT", "UUID is [" + Utils.getUUID() + "]");
				
		
		// requestWindowFeature must be called before setContentView, or the platform throws. The
		// custom title bar can only be filled in after the layout is set.
		if (android.os.Build.VERSION.SDK_INT < 11)
		{
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		
		String device = android.os.Build.MODEL;
		
		if ((device != null) && (device.equals("SPH-P100")))
		{
			setContentView(R.layout.galaxytablayout);
		}
		else
		{
			setContentView(R.layout.main);
		}
		if (android.os.Build.VERSION.SDK_INT < 11)
		{	
			log.logd("Custom bar supported");
			customTitleBar(getText(R.string.app_name).toString(), getText(R.string.app_name).toString());
		}
		
		unimagSupport = new UnimagSupport(this);
		unimagSupport.setUnimagListener(this);
		
		try
		{
			// This handler is installed before uploadStacktrace runs, so crashes from this point
			// on go through DefaultExceptionHandler.
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(log, deviceID, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		}
		catch (Exception e)
		{
			log.loge("Error setting default uncaught exception handler:  %s", e.toString());
		}
		
		uploadStacktrace();
		
		browser = (HWebWebView) findViewById(R.id.browser);
		browser.setLogging(log);
		
		clearCachedFiles();
		
		// Hardware volume keys adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		CCListener ccListener = new CCListener() 
		{			
			@Override
			public void gotCCSwipe(CreditCard cc) 
			{
				// Only the masked number is written to the log.
				log.logd("Got a credit card number [%s] name [%s]", maskCardNumber(cc.number), cc.name);
				displayAlert(String.format("Got a credit card number [%s] name [%s] exp date [%s] track 2 [%s]", cc.number, cc.name, cc.expDate, cc.track2));
			}
		};
		
		browser.setCCListener(ccListener);
		browser.setSwipeListener(new SwipeListener() {
			
			@Override
			public void onSwipe(int Direction)
			{
				log.logd("onSwipe Detected");
				if (swipeEnabled)
				{
					browser.loadUrl("javascript:window.swipe(" + Direction + ");");
				}
			}
		});
		
		browser.getSettings().setDisplayZoomControls(false);
		
		myApp = this;
		app = this;
		
		try 
		{
			ActionBar actionBar = getActionBar();
			
			if (actionBar != null)
			{
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#191919"));
				actionBar.setBackgroundDrawable(colorDrawable);
			}
			// If getActionBar returned null, this call throws. The catch below then skips the mute
			// icon and leaves audioImageView null.
			audioImageView = new ImageView(actionBar.getThemedContext());
			audioImageView.setScaleType(ImageView.ScaleType.CENTER);
			audioImageView.setImageResource(R.drawable.unmuteimage);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT, 
					ActionBar.LayoutParams.WRAP_CONTENT,
					Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			layoutParams.rightMargin = 40;
			audioImageView.setLayoutParams(layoutParams);
			audioImageView.setOnClickListener(new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {
			         isMuted = !isMuted;
			         setMuteUnMuteVolume();
			    }
			});
			actionBar.setCustomView(audioImageView);
			setMuteUnMuteVolume();
		} 
		catch (NullPointerException e)
		{
			log.loge("Error setting up Actionbar:  " + e.toString());
		}
		
		tts = new TextToSpeech(this, new OnInitListener() {
			
			@Override
			public void onInit(int status) 
			{
			}
		});

	try
	{ 
			setupBrowser();
			setupBluetooth();
		
			browser.getSettings().setDisplayZoomControls(false);
	}
	catch (Exception e)
	{
		log.loge("Error setting up browser:  " + e.toString());
	}
		
	}

	@Override
	protected void onStart()
	{
		
		Log.d("mVMDT", "In onStart");
		log.logi("In onStart");
		
		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		Log.d("mVMDT", "In onStop");
		
		isInBackground = true;
		log.logi("In onStop - app pushed to the background");
		
		if (wl != null && wl.isHeld())
		{
			wl.release();
		}
		if (!isScreenOn())
		{
			log.logi("The Screen Was Locked");
		}
		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		/*Restart the gps manager if needed*/
		log.logi("In onResume");
		// The GPS service is restarted only when returning from the background, the service is not
		// running, and a GPSManager already exists.
		if (isInBackground && !isServiceRunning() && gpsManager != null)
		{
			log.logi("Service is NOT RUNNING - Restarting the Service");
			gpsServiceI = new Intent(this, GPSManager.class);
			startService(gpsServiceI);
		}
		isInBackground = false;
		
		// Cancel out all notifications as we have re-resumed
		String ns = Context.NOTIFICATION_SERVICE;
		NotificationManager notificationManager = (NotificationManager)getSystemService(ns);
		notificationManager.cancelAll();
		
		requestLocationUpdates();
		registerBluetoothReceivers();
		
		// The wake lock is taken only when the System/KeepAwake ini value is 1. It is released
		// again in onStop and onPause.
		if (ini != null && ini.GetInt("System", "KeepAwake", 0) == 1)
		{
			wl.acquire();
			runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				}
			});
		}
		
		setupGPSDisabler();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		
		log.logi("In onPause");
		// Bluetooth receivers are unregistered here and registered again in onResume, so they are
		// only active while the activity is in the foreground.
		unregisterBluetoothReceivers();
		if (wl != null && wl.isHeld())
		{
			wl.release();
		}
		super.onPause();
	}
	
	@Override
	public void onLowMemory()
	{
		log.loge("Device Reported that its low on memory");
		super.onLowMemory();
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("mVMDT", "In onDestroy");
		log.logi("In onDestroy");
		
		ExchangeAction.getInstance().stop();
		if (jsInterface != null)
		{
			jsInterface.setPlayBeep(false);
			jsInterface.beepStop();
		}
		if (gpsManager != null)
		{
			/*Stop updating location*/
			stopLocationUpdates();
			if (isServiceRunning())
			{
				stopService(gpsServiceI);
			}
			gpsManager.stopUpload();
			log.logd("Removing location updates");
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			lm.removeUpdates(gpsManager);
		}
		
		if (log != null )
		{
			log.logi("In onDestroy.  Forcefully destroying app");
			// logout runs before dumpLogs, so its log lines are included in the dump.
			logout();
			log.dumpLogs();			
		}
		
		if (isServiceRunning())
		{
			stopService(gpsServiceI);
		}
		
		super.onDestroy();
		// The process is killed after super.onDestroy, so static fields such as app, log and
		// gpsManager never carry over into the next launch.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Shows only the last four characters. For example, "1234567890" becomes "******7890". Null or
	 * four-or-fewer characters give "****".
	 */
	private static String maskCardNumber(String number)
	{
		if (number == null || number.length() <= 4)
		{
			return "****";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < number.length() - 4; i++)
		{
			sb.append('*');
		}
		sb.append(number.substring(number.length() - 4));
		return sb.toString();
	}
	
}
