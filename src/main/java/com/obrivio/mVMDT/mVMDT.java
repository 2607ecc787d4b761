/*
 * Runs a WebView-based terminal app. On start it fetches a device configuration over HTTP, parses
 * the INI text in the reply into ini, and loads the configured main page into browser with a
 * JavaScript bridge registered as "HudAndrd". Page commands reach processCommand, and XMPP or push
 * messages reach processMessage; both drive printers, card readers, barcode scanning, GPS and
 * popup web dialogs. Results go back to pages by loading "javascript:" URLs built from string
 * templates, such as ChargeCard or SwipeFailed for card reads. State is shared through fields such
 * as ini, swiper, jsWebView, ccDiag, bbActions and chargeRunning, and static fields let other
 * classes reach the current instance, its log and its GPS manager. Methods that read ini expect
 * loadInitialUrl to have assigned it first; that method runs on a worker thread started from
 * onCreate.
 */
package com.obrivio.mVMDT;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.NotificationCompat;
import android.util.Base64;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.datecs.api.card.FinancialCard;
import com.google.android.gms.maps.model.LatLng;
import com.obrivio.TwoTech.BarcodeDebugDialog;
import com.obrivio.TwoTech.MSRCardData;
import com.obrivio.TwoTech.PrinterNSScan;
import com.obrivio.component.ChatDFragment;
import com.obrivio.component.HWebAboutScreen;
import com.obrivio.component.HWebConnections;
import com.obrivio.component.HWebWebView;
import com.obrivio.component.HWebWebView.SwipeListener;
import com.obrivio.component.PrinterDebugDialog;
import com.obrivio.constants.FileConstants;
import com.obrivio.constants.IniConstants;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.BlueBamboo.BlueBambooListener;
import com.obrivio.structures.C2DMReceiver;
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
import com.obrivio.structures.PrinterBase;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.User;
import com.obrivio.structures.XMLParser;
import com.obrivio.structures.XMPPClient;
import com.obrivio.structures.XMPPClient.XMPPListener;
import com.obrivio.utilities.HTTPUtils;
import com.obrivio.utilities.OnPostExecuteClickListener;
import com.obrivio.utilities.Utils;
import com.obrivio.utilities.VMDTHelper;
import com.obrivio.utilities.VoiceRecognitionUtility;
import com.obrivio.utilities.ZipUtilities;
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
import com.rensalix.n5library.printer.PrtStatus;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.w3c.dom.Node;

public class mVMDT extends FragmentActivity implements SpeedListener, BlueBambooListener,
XMPPListener, UnimagSupport.UnimagListener, ServiceConnection
{
	/**
	 * Name handed to log.setApp in onCreate, so this activity's entries in the shared log can be
	 * told apart.
	 */
	private final String App = "mVMDT";
	/**
	 * Fling limits for MyGestureDetector. A fling counts as a horizontal swipe only when it moves
	 * more than 120 pixels along x, drifts no more than 250 along y, and its x velocity is above
	 * 200. For example, a 300 px leftward fling that moves 40 px vertically at 500 px/s is a left
	 * swipe.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	/**
	 * Ids that onCreateDialog understands; any other id makes it return null.
	 */
	private final int DIALOG_ABOUT = 1;
	private final int DIALOG_WEBVIEW = 2;
	/**
	 * Placeholder words in the aboutText string that the About menu item replaces with live
	 * values. VMDT_VERSION is replaced before VERSION. Replacing VERSION first would also hit the
	 * end of VMDT_VERSION and leave "VMDT_" in front of the package version.
	 */
	private final String AbtDiagAppName = "APPNAME";
	private final String AbtDiagDeviceId = "DEVICEID";
	private final String AbtDiagURL = "LOADEDURL";
	private final String AbtDiagVersion = "VERSION";
	private final String AbtDiagVMDTVersion = "VMDT_VERSION";
	
	/**
	 * Request codes passed to startActivityForResult; onActivityResult switches on them to decide
	 * how to read the returned intent.
	 */
	private final int INTENT_BARCODE = 1;
	private final int INTENT_SCAN_CARD = 2;
	private final int INTENT_APP_INSTALL = 3;
	private final int INTENT_VOICE_RECOGNITION = 4;
	
	/**
	 * Values for BlueBambooAction.type. printTemplateText queues BBPrint entries and chargeCard
	 * queues BBSwipe entries; onBlueBambooConnected replays them by type once the printer
	 * connects.
	 */
	private final int BBPrint = 1;
	private final int BBSwipe = 2;
	
	private BlueBamboo bbPrinter;
	/**
	 * Assigned in onCreate and returned by getAppContext, for code that has no activity reference
	 * of its own.
	 */
	private static Context appContext;
	// The system global logging class.  Shared among all the files 
	// for the application
	private static HWebLogging log;
	private Map<String, ArrayList> dictLocs;
	// The main HWEB Webview that will be shown
	private HWebWebView browser;
	private UnimagSupport unimagSupport;
	private ProgressBar browserProgress;
	private IniParser ini;
	/**
	 * Created by setupGPS or setupGPSWithUser and returned by getManager. It stays null until one
	 * of those runs, which is why the lifecycle, menu and command code test it before stopping
	 * updates or the upload.
	 */
	private static GPSManager gpsManager;
	/**
	 * Intent naming the GPSManager service. It is rebuilt before each startService and reused by
	 * the stopService calls.
	 */
	public Intent gpsServiceI;
	/**
	 * Reader type parsed from the [Hardware] Swiper entry. chargeCard and printTemplateText switch
	 * on it to choose the USB, DPP350, P25, UNIMAG or CARDIO path, and the menu shows the
	 * auto-configure group when it is UNIMAG.
	 */
	private IniConstants.Swipers swiper;
	
	/**
	 * Refresh modes for grid updates. setVMDTConfig maps an INI RefreshType string onto these
	 * numbers, or otherwise reads a Refresh_Type number from the config XML, and then registers
	 * for messages in the matching way.
	 */
	private final int REFRESH_TYPE_POLL = 1;
	private final int REFRESH_TYPE_PUSH = 2;
	private final int REFRESH_TYPE_XMPP = 3;
	private final String REFRESH_TYPE_POLL_S = "POLL";
	private final String REFRESH_TYPE_PUSH_S = "PUSH";
	private final String REFRESH_TYPE_XMPP_S = "XMPP";
	/**
	 * Set to the activity in onCreate, so the static onMessageReceived can pass XMPP text to
	 * processMessage on an instance.
	 */
	private static mVMDT app;
	/**
	 * Printer connection shared by chargeCard and printTemplateText. It is created on first need
	 * and set back to null when connecting or waiting for readiness fails, or when a Bluetooth
	 * device whose name contains DPP-350 disconnects, so the next request builds a fresh one.
	 */
	private IPCPrinter printer;
	
	// Generic Object to hold the context
	private static Context myApp;
	/**
	 * Bridge object built by setBrowserSettings for the main browser. The persistent dialog uses
	 * it directly and the child dialog wraps it; onDestroy and the close commands turn its beep
	 * off.
	 */
	private HWEBJavascriptInterface jsInterface;
	private BarcodeConfiguration mBarcodeConfiguration = new BarcodeConfiguration();
	private LEDControl mLEDControl = new LEDControl();

	/**
	 * Barcode test dialog created by the barcode menu item; barcodeDataComplete appends scanned
	 * text to it while cmndTestScan is on.
	 */
	BarcodeDebugDialog bdd;
	
	public String VMDTVersion;
	private ImageView audioImageView;
	/**
	 * Card swipe dialog. showCCSwipeDialog creates a new one on each call, closeCCSwipeDialog
	 * cancels it, and MSRDataComplete parses stripe data only while it is showing.
	 */
	private Dialog ccDiag;
	public Dialog childWVDialog;
	/**
	 * Menu saved by onCreateOptionsMenu so loadInitialUrl can apply group visibility again once
	 * the config arrives; null until the menu has been created.
	 */
	private Menu currentMenu;
	// Whether or not custom title bar is supported
	private boolean customTitleSupported;
	public String deviceID;
	public String driverID;
	public String jsToProcess;
	/**
	 * Web view that receives charge and scan results. CHARGE_CARD commands and child dialogs
	 * opened with inline HTML set it; ProcessNonEncrpyted and scannedTicket load their scripts
	 * into it.
	 */
	WebView jsWebView;
	/**
	 * Child dialog view opened with a url parameter; loadOnChildBrowser targets it only while
	 * childWVDialog is showing.
	 */
	WebView jsWebViewChild;
	/**
	 * Read cursor into the stripe byte array, shared by successive getTrack calls;
	 * ProcessNonEncrpyted resets it to 0 before reading the first track.
	 */
	int mCurrentPosition;
	BroadcastReceiver mReceiver;
	private Dialog persistentWVDialog;
	/**
	 * Bytes received by this uid at startup. Together with txData and startTime it forms the
	 * baseline that logTrafficData and uploadDataUsage subtract from, and logout passes both
	 * counters to Utils.logDataUsage.
	 */
	private long rxData;
	// The class that will take care of all the location manager related tasks.
	// All the data will be handled by this class
	private GPSManager gpsService;
	public String sendId;
	public String siteID;
	private long startTime;
	/**
	 * Countdown timer that drives the swipe dialog's progress bar. startCCTimer replaces it and
	 * closeCCSwipeDialog cancels and clears it.
	 */
	private Timer timer;
	TextToSpeech tts;
	private long txData;
	/**
	 * Site base URL taken from the loaded page by setUrl. registerForMessages, uploadDataUsage and
	 * logout append service paths to it, and the reload paths set it to "" so setUrl derives it
	 * again.
	 */
	public String url;
	/**
	 * Screen wake lock, created by loadInitialUrl only when KeepAwake=1. onStop and onPause
	 * release it, and onResume takes it again under the same setting.
	 */
	private PowerManager.WakeLock wl;
	// The XMPP client used to send and receive messages
	private XMPPClient xmppClient;
	
	/**
	 * True between onStop and the next onResume. onResume uses it to decide whether to restart the
	 * GPS service, and showInternetNotConnectedAlert uses it to pick a lock-screen alert over a
	 * dialog.
	 */
	public boolean isInBackground = false;
	
	/**
	 * True if this platform has an N5
	 */
	private boolean allowNSScan = false;
	
	/**
	 * Set to true by N5ReadyHandler when N5Information reports the platform. Together with
	 * allowNSScan it gates N5 scanning, printing and swiping and the related menu group.
	 */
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

	/**
	 * Navigation client for the main browser, installed by setBrowserSettings; child dialogs build
	 * their own instances of subclasses.
	 */
	private HWebWebViewClient wvClient = new HWebWebViewClient();
	//A list of bluebamboo Actions that need to be performed once blue bamboo is connected
	LinkedList<BlueBambooAction> bbActions = new LinkedList<BlueBambooAction>();
	/**
	 * Created the first time the chat menu item is used and shown again later, keeping the XMPP
	 * client it was given then.
	 */
	private ChatDFragment chatFragment = null;
	/**
	 * These alerts are kept so a later GPS or connection check can cancel one already on screen
	 * before showing another.
	 */
	private AlertDialog gpsAlert = null;
	private AlertDialog xmppAlert = null;
	private AlertDialog connectionAlert = null;
	/**
	 * Developer options from the INI. showConsole makes HWebWebChromeClient toast each console
	 * message; showDevGroup controls the developer menu group.
	 */
	private boolean showConsole = false;
	private boolean showDevGroup = false;
	// Whether the app is currently charging credit card
	private boolean chargeRunning = false;
	// The boolean indicating whether the app is over the speed threshold value
	// defined
	private boolean overThreshold = false;
	/**
	 * Config switch read by the browser's SwipeListener. When false, detected swipes are logged
	 * but not forwarded to window.swipe.
	 */
	private boolean swipeEnabled = false;
	public boolean voiceRecognitionSupported = false;
	/**
	 * Thread built by each chargeCard call; only the DPP350 path starts it.
	 */
	private Thread chargeThread = null;
	// The threshold value
	private float speedThreshold = 0.0f;
	/**
	 * Upload interval that setupGPS logs as seconds. It is forced to 0 when the config disables
	 * uploads; any non-zero value, negative included, still lets GPS setup run.
	 */
	private int gpsUploadFrequency = 0;
	private int xmppRefreshTimer = 0;
	/**
	 * Copy of GPSEnabled from the config reply. START_GPS and setVMDTConfig do not enable uploads
	 * without it.
	 */
	private boolean uploadGPSFlag = false;
	/**
	 * Site MaxVolume setting. When it is set, each processMessage call raises the music stream to
	 * maximum unless the user has muted.
	 */
	private boolean gMaxVolume = false;
	/**
	 * StartGPSWithoutLogin setting. When set, GPS starts from the config and keeps running through
	 * logout with only its user cleared; otherwise setUser starts GPS and logout stops it.
	 */
	private boolean gpsStartOnLoad = false;
	// The message to be displayed when over the speed threshold
	private String speedThresholdMsg = "Please stop to continue using device";
	/**
	 * Last alert shown through the two-argument displayAlert; updateSoftware dismisses it when the
	 * update ends early.
	 */
	private AlertDialog updateAlert = null;
	/**
	 * Mode in effect until setVMDTConfig chooses another.
	 */
	private int refreshType = REFRESH_TYPE_POLL;
	/**
	 * Mute state shared by the action-bar icon and the checkable menu item; setMuteUnMuteVolume
	 * turns it into a music-stream volume of 0 or maximum.
	 */
	private boolean isMuted = false;
	// Whether an internet connection check is already running
	private boolean isCheckingNet = false;

	/**
	 * Background poller started by loadInitialUrl when GridRefreshFrequency and Grids are both
	 * set. On each pass it posts one refreshGridWithoutAlert call per grid to the UI thread and
	 * then sleeps timeout milliseconds, so the first refresh happens as soon as the thread starts.
	 * With grids "A|B" and timeout 300000, both grids refresh every five minutes. The loop ends
	 * once run is false or timeout is not positive, and any exception, including an interrupted
	 * sleep, is swallowed and the loop continues.
	 */
	private class RefreshThread extends Thread
	{
		public boolean run = true;
		public long timeout = 0;
		public String grids;
		
		@Override
		public void run() {
			// split takes a regular expression, so the pipe is escaped. An unescaped pipe matches
			// the empty string and would split between every character.
			String[] gridArray = grids.split("\\|");
			
			while(run && timeout > 0) {
				try {
					for (final String grid: gridArray) {
						// runOnUiThread needs only a Runnable. This Thread object is never
						// started; only its run method is called on the UI thread.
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
	 * Request queued while a BlueBamboo printer connects. actionObject holds the web view or
	 * browser to answer, actionString the text to print, time the moment of queuing in
	 * milliseconds, and type BBPrint or BBSwipe. Consumers discard entries more than 30 seconds
	 * old.
	 */
	public class BlueBambooAction
	{
		public Object actionObject;
		public String actionString;
		public long time;
		public int type;
	}
	
	/**
	 * Receiver used for both the N5 ready and not-ready broadcasts. On each broadcast it asks
	 * N5Information whether the platform is available rather than trusting which action arrived,
	 * so either broadcast can switch N5 features on.
	 */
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
			if (N5Information.isPlatformAvailable())
			{
				log.logd("** *** ** PLATFORM AVAILBLE");
				// When the platform is available, the printer status is refreshed, LED 0 is set
				// and n5scanAvailable is raised; this class does not lower the flag again.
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
	
	/**
	 * Receives raw stripe bytes from the N5 reader. They are parsed only while the swipe dialog is
	 * showing, so a swipe with no charge pending is dropped. A first byte of 2 selects the
	 * length-prefixed layout in ProcessEncrypted; anything else is read as carriage-return
	 * separated tracks. Swiping is disabled after every delivery, processed or not.
	 */
	private MSRDataListener MSRDataComplete = new MSRDataListener(this)
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (ccDiag != null && ccDiag.isShowing())
			{
				byte[] baData = intent.getByteArrayExtra("MSRData");
				if (baData[0] == 2)
				{
					ProcessEncrypted(baData);
				}
				else
				{
					ProcessNonEncrpyted(baData);
				}
			}
			MSRSecurity.disableSwipe();
		}
	};
	
	/**
	 * One handler class registered for two actions; see N5ReadyHandler.
	 */
	private N5ReadyListener srvReady = new N5ReadyHandler(this, "com.rensalix.n5library.client.ACTION_N5_READY");
	private N5ReadyListener srvNotReady = new N5ReadyHandler(this, "com.rensalix.n5library.client.ACTION_N5_NOT_READY");
	
	private BarcodeListener barcodeComplete = new BarcodeListener(this)
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	};
	
	/**
	 * Routes an N5 barcode in priority order. A pending SCAN_BARCODE command (cmndScan) sends it
	 * to the reservation lookup and is disarmed. Otherwise the test mode prints it and shows it in
	 * the test dialog. Otherwise, while a child web dialog is open (useJSWV), it goes to that page
	 * through scannedTicket. With none of these flags set, the scan is ignored.
	 */
	private BarcodeDataListener barcodeDataComplete = new BarcodeDataListener(this)
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String data = intent.getStringExtra("serial");
			log.logd("*** *** *** *** BARCODE DATA SCANNED AS: %s", data);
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
	
	/**
	 * The order of steps here matters. The shared log is obtained before anything logs through it,
	 * and deviceID is read before the crash handler and uploadStacktrace use it. The custom title
	 * feature is requested before setContentView, and browser is looked up from the layout before
	 * the listeners and setupBrowser use it. Configuration loading is only started here and
	 * finishes on a worker thread.
	 */
	@Override
	@SuppressLint("NewApi")
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Captured once for the TrafficStats baselines below.
		int uid = android.os.Process.myUid();
		
		appContext = this;
		VMDTVersion = "";
		gpsServiceI = new Intent(this, GPSManager.class);
		Utils.createDirectories();
		
		Log.d("mVMDT", "Done setting Directory");
		// Level list handed to HWebLogging; other classes reach this same instance through getLog.
		log = HWebLogging.getInstance("ERROR|DEBUG|INFO|PARAMS|VERBOSE");
		log.setApp(App);
		
		String version = "";
		
		try 
		{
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
		// These listeners feed the N5 callbacks defined above. srvReady and srvNotReady set
		// n5scanAvailable, which later gates scanning, printing and menu items.
		barcodeComplete.startListening();
		barcodeDataComplete.startListening(); 
		mBarcodeConfiguration.setSetting(BarcodeSetting.LOWERBUTTON, true);
		srvReady.startListening();
		srvNotReady.startListening();
		MSRDataComplete.startListening();
				
		// Started here and stopped in onDestroy; loadInitialUrl later sets its timeout from
		// ExchangeActionTimeout.
		ExchangeAction.getInstance().start();
		
		//data usage
		rxData = TrafficStats.getUidRxBytes(uid);		
		// Together with rxData and startTime, this is the baseline that later usage figures are
		// measured from.
		txData = TrafficStats.getUidTxBytes(uid);
		startTime = System.currentTimeMillis();
		
		Log.i("mVMDT", "Sent: " + txData + " Received:  " + rxData);			
		
		// deviceID identifies the device to the config service, crash uploads, log uploads and
		// XMPP, so it is read before any of those run.
		deviceID = Utils.getDeviceId(this);
		Utils.getBothUUID();
		
		Log.i("mVMDT", "UUID is [" + Utils.getUUID() + "]");
				
		
		// FEATURE_CUSTOM_TITLE has to be requested before setContentView, so this check comes
		// before the layout is chosen. The result is kept in customTitleSupported for
		// customTitleBar.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			customTitleSupported = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		}
		
		String device = android.os.Build.MODEL;
		
		// One device model gets its own layout; every other model uses main.
		if ((device != null) && (device.equals("SPH-P100")))
		{
			setContentView(R.layout.galaxytablayout);
		}
		else
		{
			setContentView(R.layout.main);
		}
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB)
		{	
			log.logd("Custom bar supported");
			customTitleBar(getText(R.string.app_name).toString(), getText(R.string.app_name).toString());
		}
		
		unimagSupport = new UnimagSupport(this);
		unimagSupport.setUnimagListener(this);
		
		try
		{
			// The handler receives the log, deviceID and version name. If installing it fails, the
			// error is only logged and startup continues.
			Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(log, deviceID, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		}
		catch (Exception e)
		{
			log.loge("Error setting default uncaught exception handler:  %s", e.toString());
		}
		
		// Sends a crash file left by an earlier run, if there is one, before this run can produce
		// another.
		uploadStacktrace();
		
		browser = (HWebWebView) findViewById(R.id.browser);
		browser.setLogging(log);
		
		// Empties the cache directory, which is also where updateSoftware saves a downloaded
		// package, so a leftover download does not carry into this run.
		clearCachedFiles();
		
		// The hardware volume keys then adjust the music stream, the same stream the mute and
		// max-volume code sets.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		CCListener ccListener = new CCListener() 
		{			
			@Override
			public void gotCCSwipe(CreditCard cc) 
			{
				// Only the last four digits of the card number reach the log and the alert; see
				// maskCardNumber.
				log.logd("Got a credit card number [%s] name [%s]", maskCardNumber(cc.number), cc.name);
				displayAlert(String.format("Got a credit card number [%s] name [%s]", maskCardNumber(cc.number), cc.name));
			}
		};
		
		browser.setCCListener(ccListener);
		browser.setSwipeListener(new SwipeListener() {
			
			@Override
			public void onSwipe(int Direction)
			{
				log.logd("onSwipe Detected");
				// Direction is passed straight to the page's window.swipe; with swipeEnabled off
				// the gesture is only logged.
				if (swipeEnabled)
				{
					browser.loadUrl("javascript:window.swipe(" + Direction + ");");
				}
			}
		});
		
		browser.getSettings().setDisplayZoomControls(false);
		
		myApp = this;
		app = this;
		
		// The whole action-bar setup sits inside a NullPointerException catch. When getActionBar
		// returns null, the getThemedContext call fails, the mute icon is not installed and
		// audioImageView stays null.
		try 
		{
			ActionBar actionBar = getActionBar();
			
			if (actionBar != null)
			{
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#191919"));
				actionBar.setBackgroundDrawable(colorDrawable);
			}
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
			// Applies the starting mute state. isMuted starts false, so this sets the music stream
			// to its maximum.
			setMuteUnMuteVolume();
		} 
		catch (NullPointerException e)
		{
			log.loge("Error setting up Actionbar:  " + e.toString());
		}
		
		// Engine used by speak for the Speech text in XMPP messages; its init status is not
		// checked.
		tts = new TextToSpeech(this, new OnInitListener() {
			
			@Override
			public void onInit(int status) 
			{
			}
		});

	// setupBrowser shows the loading page and starts the config download on a worker thread, so
	// onCreate returns before the main page is known. setupBluetooth registers the Bluetooth link
	// receiver.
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
		
		// Marks the app as in the background, so onResume checks the GPS service and connection
		// problems raise a lock-screen alert instead of a dialog.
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
		// The GPS service is restarted only when the app returns from the background, a GPS
		// manager already exists, and the service is no longer running.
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
		// Clears any grid-update notification that createNotification posted while the activity
		// lacked focus.
		notificationManager.cancelAll();
		
		// Does nothing until a GPS manager exists. After that it registers the location listeners
		// again and checks again whether GPS is on.
		requestLocationUpdates();
		registerBluetoothReceivers();
		
		// ini is null until the config has been parsed. With KeepAwake=1, the wake lock released
		// in onStop or onPause is taken again and the keep-screen-on flag is applied again.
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
		
		// Shows the enable-GPS alert again if GPS was turned off while the app was away, but only
		// when a GPS manager exists.
		setupGPSDisabler();
		
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		
		log.logi("In onPause");
		unregisterBluetoothReceivers();
		// The wake lock is released whenever the activity leaves the foreground; onResume takes it
		// again.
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
	
	/**
	 * Shuts down in this order: the exchange-action worker, the barcode beep, location updates and
	 * the GPS service and upload, then logout and a dump of the logs. Finally it kills the process
	 * after super.onDestroy, so static fields such as app, log and gpsManager do not outlive the
	 * activity.
	 */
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
			logout();
			log.dumpLogs();			
		}
		
		if (isServiceRunning())
		{
			stopService(gpsServiceI);
		}
		
		super.onDestroy();
		android.os.Process.killProcess(android.os.Process.myPid());
	}
	
	/**
	 * Keeps only the last four characters: "1234567890123456" becomes twelve asterisks followed by
	 * "3456". Null, or a value of four characters or fewer, gives a fixed "****", so short values
	 * are not shown at all.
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

	/**
	 * Registered by requestLocationUpdates when the config sets GPS Required=1. On each GPS change
	 * broadcast it reads the provider state again. When GPS is off it cancels any earlier alert
	 * and shows a new one; when GPS is on it cancels the alert.
	 */
	private class GPSBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.logi("Checking Devices GPS Availability");
			boolean isEnabled = ((LocationManager) getSystemService(Context.LOCATION_SERVICE))
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!isEnabled) {
				// GPS is OFF
				log.logd("GPS Disabled");
				if (gpsAlert != null)
					gpsAlert.cancel();

				showGPSDisabledAlertToUser();
			} else if (isEnabled) {
				// GPS is ON
				log.logd("GPS Enabled");
				if (gpsAlert != null) {
					log.logd("GPS Enabled");
					gpsAlert.cancel();
				}
			}
		}
	}

	// Counts how many polygon edges a ray from the point crosses
	private boolean isPointInPolygon(LatLng tap, ArrayList<LatLng> vertices) {
		// Only consecutive pairs j and j+1 are tested. The closing edge from the last vertex back
		// to the first is counted only if the list repeats the first vertex at its end, so a
		// square needs five points. One crossing means inside; zero or two mean outside.
		int intersectCount = 0;
		for (int j = 0; j < vertices.size() - 1; j++) {
			if (rayCastIntersect(tap, vertices.get(j), vertices.get(j + 1))) {
				intersectCount++;
			}
		}

		return ((intersectCount % 2) == 1); // odd = inside, even = outside;
	}

	/**
	 * Tests whether a ray running east from tap crosses the edge from vertA to vertB, with
	 * latitude as y and longitude as x. Edges wholly above or below the point, or with both ends
	 * west of it, are rejected. Otherwise the edge's line is solved for the x where y equals the
	 * point's latitude. Example: for edge (0,0)-(2,2) as (lat,lon) and point (1,0), the slope is
	 * 1, the intercept 0 and the crossing x is 1, which is east of 0, so the edge counts.
	 */
	private boolean rayCastIntersect(LatLng tap, LatLng vertA, LatLng vertB) {

		double aY = vertA.latitude;
		double bY = vertB.latitude;
		double aX = vertA.longitude;
		double bX = vertB.longitude;
		double pY = tap.latitude;
		double pX = tap.longitude;

		if ((aY > pY && bY > pY) || (aY < pY && bY < pY) || (aX < pX && bX < pX)) {
			return false; // a and b can't both be above or below pt.y, and a or
							// b must be east of pt.x
		}

		double m = (aY - bY) / (aX - bX); // Rise over run
		double bee = (-aX) * m + aY; // y = mx + b
		double x = (pY - bee) / m; // algebra is neat!

		return x > pX;
	}

	/**
	 * The binder is cast to GPSManager.MyBinder, so this connection serves the GPSManager service;
	 * onServiceDisconnected clears gpsService again.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		log.logi("Service ON CONNECTED");
		GPSManager.MyBinder bin = (GPSManager.MyBinder) binder;
		gpsService = bin.getService();

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		log.logi("Service ON DISCONNECTED");
		gpsService = null;
	}

	public void setcmndTestScan(boolean value) {
		this.cmndTestScan = value;
	}

	/**
	 * Reads up to three carriage-return terminated tracks, requires the first two, and joins them
	 * with "\n\r\n\r" before MSRCardData parses name, number and expiry. For bytes "T1\rT2\r" the
	 * text is "T1\n\r\n\rT2"; "T1\r" alone counts as a failed read. A card with name, number and
	 * expiry is sent to the page as a ChargeCard call when a charge armed nsscanSwipeCard;
	 * otherwise it only produces a toast. The card data is then cleared.
	 */
	private void ProcessNonEncrpyted(byte[] baData) {

		String track1 = null;
		String track2 = null;

		boolean bSuccess = false;
		mCurrentPosition = 0;
		track1 = getTrack(baData);
		if (track1 != null) {
			bSuccess = true;
			track2 = getTrack(baData);
			if (track2 != null) {
				track1 += "\n\r\n\r";
				track1 += track2;
				track2 = getTrack(baData);
				if (track2 != null) {
					track1 += "\n\r\n\r";
					track1 += track2;
				}
			} else {
				bSuccess = false;
			}
		}

		if (!bSuccess) {
			log.loge("No Primary track Data");
		} else {

			String gcName = "";
			String gcNum = "";
			String expDate = "";
			String rawTrack = "";

			MSRCardData cardData = new MSRCardData(track1);
			gcName = cardData.mName;
			gcNum = cardData.getNumber();
			expDate = cardData.mExpDate;
			rawTrack = cardData.getmRawTrack();

			// An empty name, number or expiry counts as no data; the dialog closes and the user is
			// told.
			if (gcName.isEmpty() || gcNum.isEmpty() || expDate.isEmpty()) {
				log.loge("No track Data");
				closeCCSwipeDialog();
				Toast.makeText(myApp, "NO DATA RECEIVED", Toast.LENGTH_SHORT).show();
			} else if (nsscanSwipeCard) {
				// charge the card
				String nStr = getString(R.string.ChargeCard);
				// The template receives, in order, the reservation id and name saved by
				// chargeCard, then name, expiry, number and raw track, each escaped for use in a
				// JavaScript string.
				String jsToCall = Utils
						.formatString(nStr, escapeJsString(nsScanResID),
								escapeJsString(nsScanName), escapeJsString(gcName), escapeJsString(expDate), escapeJsString(gcNum),
								escapeJsString(rawTrack));
				closeCCSwipeDialog();

				try {
					jsWebView.loadUrl(jsToCall);
				} catch (Exception e) {
					log.loge("Error loading browser response:  %s",
							e.toString());
				}

				Toast.makeText(myApp,
						"Card Read SUCCESS",
						Toast.LENGTH_SHORT).show();
			} else {
				// nothing special to do, just close the swipe dialog
				closeCCSwipeDialog();
				Toast.makeText(myApp,
						"Card Read Successfully",
						Toast.LENGTH_SHORT).show();
			}

			// Wipes the parsed card fields once they have been used.
			cardData.ClearData();
		}

		// These resets run on each normal path through the method, so a later chargeCard is not
		// refused as already running.
		nsscanSwipeCard = false;
		chargeRunning = false;

		closeCCSwipeDialog();
	}

	// Returns the bytes up to the next carriage return, or null if none is left
	private String getTrack(byte[] baData) {

		String sTrack = null;
		boolean bFindingTrack = true;

		// Starts at the shared cursor and leaves it just past the carriage return, so successive
		// calls walk through the tracks. With "AB\rC", the first call returns "AB" and leaves the
		// cursor at 3. The next call scans "C", reaches the end without finding a carriage return
		// and returns null, so trailing bytes without a terminator are not returned. The bytes
		// become a String in the platform default charset.
		int ndx = mCurrentPosition;
		int len = baData.length;
		byte[] byteArray = null;

		while (bFindingTrack && mCurrentPosition < len) {
			if (baData[mCurrentPosition] == 0x0d) {
				byteArray = Arrays.copyOfRange(baData, ndx, mCurrentPosition);
				mCurrentPosition += 1;
				sTrack = new String(byteArray);
				bFindingTrack = false;
				break;
			} else {
				mCurrentPosition += 1;
				if (mCurrentPosition >= len) {
					break;
				}
			}
		}
		return sTrack;
	}

	/**
	 * Reads the length-prefixed layout. The track lengths sit in bytes 5, 6 and 7, and the track
	 * bytes follow one after another from offset 10. With lengths 3, 4 and 0, track 1 is bytes 10
	 * to 12, track 2 is bytes 13 to 16 and track 3 is empty. The tracks are joined again with
	 * carriage returns and passed to ProcessNonEncrpyted, so both layouts share one parser.
	 */
	private void ProcessEncrypted(byte[] baData) {
		byte b = baData[3];
		int nTrack1Len = baData[5];
		int nTrack2Len = baData[6];
		int nTrack3Len = baData[7];
		int nTracksStart = 10;

		/* Extract track 1 */
		byte[] byteArray = Arrays.copyOfRange(baData, nTracksStart, nTracksStart + nTrack1Len);
		String track1 = new String(byteArray);

		/* Extract track 2 */
		byteArray = Arrays.copyOfRange(baData, nTracksStart + nTrack1Len, nTracksStart + nTrack1Len + nTrack2Len);
		String track2 = new String(byteArray);

		/* Extract track 3 */
		byteArray = Arrays.copyOfRange(baData, nTracksStart + nTrack1Len + nTrack2Len, nTracksStart + nTrack1Len + nTrack2Len + nTrack3Len);
		String track3 = new String(byteArray);

		log.logd("Track lengths: %d %d %d", nTrack1Len, nTrack2Len, nTrack3Len);
		ProcessNonEncrpyted((track1 + "\r" + track2 + "\r" + track3 + "\r").getBytes());
	}

	/**
	 * Passes a scan to the page in jsWebView through the HardwareScan template. The load is posted
	 * to the UI thread through myApp, and failures on either thread are only logged.
	 */
	private void scannedTicket(String data) {
		log.logd("Sending Barcode Data [%s]", data);
		
		try { 
			
			String nStr = getString(R.string.HardwareScan);

			final String jsToCall2 = Utils.formatString(nStr, escapeJsString(data));

			Activity act = (Activity) myApp;
			act.runOnUiThread(new Runnable() {
				public void run() {
					try {
						log.logd("Sending LOAD URL of type sendHardWareScan [%s]", jsToCall2);
						jsWebView.loadUrl(jsToCall2);
					} catch (Exception e) {
						log.loge("Error loading browser sendHardWareScan response:  %s",	e.toString());
					}

				}
			});

		} catch (Exception e) {
			log.loge("Error running on ui thread [%s]", e.toString());
		}
	}

	/**
	 * Accepts either "res_number=123", which is searched as 123, or any other text, which is
	 * searched as it is. matches needs the whole string to fit the pattern. The value is escaped
	 * before it goes into findResWithParams, but the log lines show it unescaped.
	 */
	private void processNSScanBarcodeResults(String data) {
		log.logd("Barcode Data is [%s]", data);

		if (data.matches("res_number=.+")) {
			String resNumber = data.replace("res_number=", "");
			log.logd("Finding res by res number [%s]", resNumber);
			browser.loadUrl(String.format("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"\");", escapeJsString(resNumber)));
			log.logd("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"\");", resNumber);
		}
		else {
			log.logd("Finding res by res number [%s]", data);
			browser.loadUrl(String.format("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"\");", escapeJsString(data)));
			log.logd("javascript:findResWithParams(\"OptResID\", \"%s\", \"Any\", \"\", \"\", \"\");", data);
		}
	}

	private void printBarcodeTextForNSScan(String data) {
		log.logd("Printing Barcode for NSScan is [%s]", data);
		
		// Printing happens only while PrtStatus.isCoverOpen() returns true, with a printer reset
		// first; otherwise the user gets a toast and nothing is printed. printDemoTextForNSScan
		// follows the same rule.
		if (PrtStatus.isCoverOpen()) {
			PrtActionRequest.resetPrinter();			
			new PrinterNSScan().printBarcodeForNSScan(data, this);
		} else {
			log.logi("Printer Cover Not Open, Letting User know to open printer cover");
			Toast toast = Toast.makeText(myApp,
					"Open Printer Cover to Print and Try Again",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void printDemoTextForNSScan() {
		log.logd("Printing Demo for NSScan");
		if (PrtStatus.isCoverOpen()) {
			PrtActionRequest.resetPrinter();
			new PrinterNSScan().printDemoTextForNSScan(this);
		} else {
			log.logi("Printer Cover Not Open, Letting User know to open printer cover");
			Toast toast = Toast.makeText(myApp,
					"Open Printer Cover to Print and Try Again",
					Toast.LENGTH_SHORT);
			toast.show();
		}
	}

	private void speak(String stringToSay) {
		// QUEUE_FLUSH drops anything still being spoken, so the newest Speech text wins.
		tts.speak(stringToSay, TextToSpeech.QUEUE_FLUSH, null);
	}

	/**
	 * Sends a crash trace file named <deviceID>_error.stacktrace from the primary directory, if it
	 * exists. The whole file is read into memory and uploaded on a new thread. The file is deleted
	 * only when the upload reports success, so a failed upload is tried again on the next call.
	 * This runs from onCreate and when an UPLOAD_LOGS message arrives.
	 */
	private void uploadStacktrace() {
		String filename = String.format("%s/%s_error.stacktrace",
				FileConstants.PrimaryDir, deviceID);
		final File file = new File(filename);
		if (file.exists()) {
			// Read the data into a byte array
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];

			try {
				FileInputStream fis = new FileInputStream(filename);
				// Read in the bytes
				for (int numRead = 0; (numRead = fis.read(buf)) != -1;) {
					// Write to byte array
					bos.write(buf, 0, numRead);

					System.out.println("read " + numRead + " bytes,");
				}

				fis.close();
			} catch (Exception ex) {
				log.loge("Error getting file [%s]", ex);
			}

			// Upload the file to the end point
			final byte[] bytes = bos.toByteArray();
			final String uploadFilename = deviceID + "_error.stacktrace";
			log.logd("File contents:  %s", new String(bytes));
			new Thread() {
				public void run() {
					log.logi("Uploading file [%s]", uploadFilename);
					boolean success = Utils.uploadFile(uploadFilename,
							"StackTrace", bytes, log, "");
					// If successful, delete file
					if (success) {
						file.delete();
					}
				};
			}.start();
		}
	}

	// Method called to register for push notifications
	public static void registerForC2DM() {
		((mVMDT) myApp).registerForC2DM("c2dm-sender@vendor.example");

	}

	/**
	 * Asks the push service to register this app for the given sender. The pending intent
	 * identifies the app, and a registration reply is logged by handleRegistration when it reaches
	 * onReceive.
	 */
	public void registerForC2DM(String s_Project_Number) {
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra("app", PendingIntent.getBroadcast(this, 0,
				new Intent(), 0)); // boilerplate
		registrationIntent.putExtra("sender", s_Project_Number);
		startService(registrationIntent);

	}

	private void unRegisterForC2DM() {
		Intent unregIntent = new Intent(
				"com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // boilerplate
		startService(unregIntent);
	}

	// Setup the Bluetooth receiver
	private void setupBluetooth() {

		// Handles Bluetooth link events for printers by device name. When a device whose name
		// contains DPP-350 disconnects, printer is cleared so the next print or charge reconnects.
		// Names starting with P25 or p25 disconnect bbPrinter; startsWith is case-sensitive, hence
		// the two checks. registerBluetoothReceivers subscribes only to connected,
		// disconnect-requested and disconnected events, so the found and discovery-finished
		// branches get no events through it.
		mReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {

				String action = intent.getAction();
				// Get the BluetoothDevice object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (BluetoothDevice.ACTION_FOUND.equals(action)) {
					// Discovered devices are not handled
				} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
					log.logi("Bluetooth device [%s] has connected",
							device.getName());

					if (device.getName() != null
							&& device.getName().startsWith("P25")) {
					}
				} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
						.equals(action)) {
					// Nothing to do when discovery finishes
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED
						.equals(action)) {
					log.logi("Bluetooth device [%s] has requested disconnect",
							device.getName());
				} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED
						.equals(action)) {
					log.logi("Bluetooth device [%s] has disconnected",
							device.getName());
					if (device.getName() != null
							&& device.getName().contains("DPP-350")) {
						printer = null;
					}
					if (device.getName() != null
							&& device.getName().startsWith("P25")) {
						log.logi("Bluetooth device [%s] is disconnecting from VMDT",
								device.getName());
						if (bbPrinter != null) {
							bbPrinter.disconnect();
						}
					}
					if (device.getName() != null
							&& device.getName().startsWith("p25")) {
						log.logi("Bluetooth device [%s] is disconnecting from VMDT",
								device.getName());
						if (bbPrinter != null) {
							bbPrinter.disconnect();
						}
					}
				}
			}
		};

		registerBluetoothReceivers();
	}

	// Method used to set the titlebar if custom titlebar is supported
	private void customTitleBar(String titleTxt1, String titleTxt2) {

		// Fills the custom title, which onCreate requests only below Honeycomb. It also picks up
		// browserProgress from that title, and HWebWebChromeClient then shows the bar while pages
		// load.
		String sTitleTxt2 = "";
		if (titleTxt2.length() > 20)
			sTitleTxt2 = titleTxt2.substring(0, 20);
		else
			sTitleTxt2 = titleTxt2;
		if (customTitleSupported) {
			// reference the custom title and set the titlebar feature to it
			getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
					R.layout.customtitlebar);
			TextView titleTvLeft = (TextView) findViewById(R.id.titleTvLeft);
			titleTvLeft.setText(titleTxt1);
			browserProgress = (ProgressBar) findViewById(R.id.browserProgress);
			browserProgress.setIndeterminate(true);
			browserProgress.setVisibility(ProgressBar.GONE);
		}

	}

	private void registerBluetoothReceivers() {
		// One receiver instance is registered under three separate filters; onResume calls this
		// method again.
		IntentFilter connectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
		IntentFilter disconnectRequestedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		IntentFilter disconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		registerReceiver(mReceiver, connectedFilter);
		registerReceiver(mReceiver, disconnectRequestedFilter);
		registerReceiver(mReceiver, disconnectedFilter);
	}

	private void unregisterBluetoothReceivers() {
	}

	// OVERRIDE METHOD - handles any device configuration changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds a new GPSManager, using GPSUploadEndPoint when one is configured. It registers this
	 * activity for speed callbacks, starts the service if needed, requests updates, and then gives
	 * the manager the best recent fix. A last-known fix counts only when it is less than two
	 * minutes old: a fix stamped at T is used while the current time is before T + 120000 ms.
	 * Among several recent fixes, gpsManager.isBetterLocation chooses; when none qualifies, null
	 * is passed on.
	 */
	private void setupGPS(int maxUploadFrequency) {
		log.logi("Setting up GPS to upload every %d seconds", maxUploadFrequency);

		// setup the service
		String gpsEndPoint = ini.Get("System", "GPSUploadEndPoint", "");
		if (gpsEndPoint.length() == 0)
			gpsManager = new GPSManager(deviceID, log, maxUploadFrequency, this);
		else
			gpsManager = new GPSManager(deviceID, log, maxUploadFrequency, this,
					gpsEndPoint);
		gpsManager.addSpeedListener(this);

		if (!isServiceRunning()) {
			gpsServiceI = new Intent(this, GPSManager.class);
			startService(gpsServiceI);
		} // end if which checks if service is running

		log.logd("About to request location updates");

		log.logd("GPSendPoint : %s", gpsEndPoint);
		// Try to find if there's a stored location
		LocationManager lm = (LocationManager) this
				.getSystemService(LOCATION_SERVICE);

		// request location updates (doing this to kick off gps engine if needed)
		requestLocationUpdates();

		log.logd("Done with Location update requested");
		List<String> locationProviders = lm.getAllProviders();
		Iterator<String> i = locationProviders.iterator();

		Location bestLocation = null;
		while (i.hasNext()) {
			String strProvider = i.next();
			Location location = lm.getLastKnownLocation(strProvider);
			// now check and make sure time is only 2 min old
			if ((location != null)
					&& (location.getTime() + 120000L) > System
							.currentTimeMillis()) {
				if (bestLocation == null)
					bestLocation = location;
				else {
					if (gpsManager.isBetterLocation(location, bestLocation))
						bestLocation = location;
				}
			}
		}

		gpsManager.setLocationFromMain(bestLocation);
	}

	/**
	 * The update rate defaults to 1000 ms and 50 m; GPSMaxUpdate=1 asks for 0 and 0 instead. The
	 * same gpsManager listener is registered with the GPS, network and passive providers, each
	 * only if the device has it. When GPS Required=1, a new GPSBroadcastReceiver is registered on
	 * each call.
	 */
	private void requestLocationUpdates() {
		log.logd("Requesting location updates");
		if (gpsManager == null) {
			log.logd("gpsManager was nil returning");
			return;
		}
		boolean maxUpdate = (ini.GetInt("System", "GPSMaxUpdate", 0) == 1);
		long updateFreq = 1000;
		float updateDist = 50;
		if (maxUpdate) {
			log.logd("Setting max update frequency and distance");
			updateFreq = 0;
			updateDist = 0;
		}

		LocationManager lm = (LocationManager) this
				.getSystemService(LOCATION_SERVICE);

		// Check to see if GPS is enabled
		if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			showGPSDisabledAlertToUser();
		}

		// Check to see if GPS is necessary
		boolean gpsRequired = (ini.GetInt("GPS", "Required", 0) == 1);
		if (gpsRequired) {

			GPSBroadcastReceiver gpsReceiver = new GPSBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("android.location.GPS_ENABLED_CHANGE");
			registerReceiver(gpsReceiver, filter);
		}

		if (lm.getAllProviders().contains(LocationManager.GPS_PROVIDER))
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, updateFreq,
					updateDist, gpsManager);

		if (lm.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
					updateFreq, updateDist, gpsManager);

		if (lm.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER))
			lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
					updateFreq, updateDist, gpsManager);
	}

	private void stopLocationUpdates() {
		if (gpsManager != null) {
			log.logd("Stopping location updates");
			LocationManager lm = (LocationManager) this
					.getSystemService(LOCATION_SERVICE);
			lm.removeUpdates(gpsManager);
		}
	}

	/**
	 * Prepares a web view for the site. It turns on JavaScript and zoom, installs the shared
	 * wvClient for navigation rules and a chrome client given this activity for toasts, and
	 * exposes a new HWEBJavascriptInterface as HudAndrd. That object is stored in jsInterface,
	 * replacing the previous one on a reload.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setBrowserSettings(WebView browser) {
		log.logd("Set Browser settings");
		browser.getSettings().setJavaScriptEnabled(true);
		browser.getSettings().setBuiltInZoomControls(true);

		HWebWebChromeClient hwcc = new HWebWebChromeClient();

		hwcc.setContext(this);
		browser.setWebViewClient(wvClient);
		browser.setWebChromeClient(hwcc);

		jsInterface = new HWEBJavascriptInterface(myApp, browser, log);
		browser.addJavascriptInterface(jsInterface,"HudAndrd");
		
	}
	
	
	/**
	 * Shows the local loading page, then fetches the config on a new thread, because
	 * loadInitialUrl blocks on network retries and sleeps. onCreate and both reload paths call
	 * this method.
	 */
	private void setupBrowser() {
		browser.post(new Runnable(){
			public void run() {
				log.logd("Loading splash screen displaying");
				browser.loadUrl(getString(R.string.LoadingURL));
			}
		});

		new Thread(){

			public void run() {
				log.logd("Posting Load Intial URL");
                loadInitialUrl();
			}

		}.start();

	}
	
	
	/**
	 * Blocking config load that runs on a worker thread. It requests the device config up to five
	 * times, sleeping three seconds after each empty reply. No reply leads to an error page; an
	 * ErrorMessage, or Enabled not equal to 1, leads to a not-enabled page. Otherwise it parses
	 * the INI config, applies its settings, may update the software, and finally loads MainURL. UI
	 * work is posted to browser or through runOnUiThread because this is not the UI thread.
	 */
	@SuppressLint("NewApi")
    private void loadInitialUrl() {
                log.logd("Started Load Intial URL");
                String ErrorString = "<h3 xmlns=\"http://www.w3.org/1999/xhtml\" id=\"sites-page-title-header\" style=\"\" align=\"center\">\n" +
                        "<span id=\"sites-page-title\" dir=\"ltr\">ERROR!</span>\n" +
                        "</h3>\n" +
                        "<div id=\"sites-canvas-main\" class=\"sites-canvas-main\">\n" +
                        "<div id=\"sites-canvas-main-content\">\n" +
                        "<table xmlns=\"http://www.w3.org/1999/xhtml\" cellspacing=\"0\" class=\"sites-layout-name-one-column sites-layout-hbox\">" +
                        "<tbody><tr>" +
                        "<td class=\"sites-layout-tile sites-tile-name-content-1\"><div dir=\"ltr\"><div style=\"text-align:left\">You are seeing this page because there has been an error.  The error you have received is " +
                        "<br/> %ERROR%<br/> Please Contact your administrator</div></div></td>" +
                        "</tr></tbody></table>\n" +
                        "</div></div>";

		String version = "";
		try {
			// The version name is URL-encoded because it is placed inside the request URL.
			version = URLEncoder.encode(getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (PackageManager.NameNotFoundException ename) {
			log.loge("Encoding error:  " + ename.toString());
			ename.printStackTrace();
		}

		// Format the config request
		String url = getString(R.string.DeviceConfigURL);
		// The request URL is the DeviceConfigURL string followed by the XML from
		// strDeviceConfigXML, filled with deviceID, the encoded version, "Android" and the SDK
		// level.
		String xml = getString(R.string.strDeviceConfigXML, deviceID, version, "Android", Build.VERSION.SDK_INT);
		String result = null;
		byte[] test = null;
		int counter = 0;
		// counter rises from 1 to 5 as attempts fail, so at most five requests are made. The sleep
		// also follows the fifth failure, so an unreachable server costs about 15 seconds before
		// the error page appears.
		do {
			test = HTTPUtils.readUrl(url+xml, log);
			if ( test!=null )
				result = new String(test);
			else
				result = null;
			if ( result==null || result.length() == 0 ) {
				try {
					Thread.sleep(3000);
				} catch (InterruptedException i) {
					i.printStackTrace();
					log.loge("Sleep issue:  " + i.toString());
				}
			}
		} while (( ++counter < 5) && (result==null|| result.length()==0));

		log.logd("Test returns [%s]",result);
		if ( result ==null || result.length()==0 ) {
			browser.post(new Runnable(){
				public void run() {
					log.logi("Error Getting Config - No Reply");
					browser.loadUrl(getString(R.string.ConfigErrorURL));
				}
			});
			return;
		}
		
		XMLParser xmlParser = new XMLParser(result);
		Node traverser = null;
		// The reply root may be DeviceConfigReply itself or an element that contains it.
		if ( xmlParser.RootNode().getNodeName()!=null && xmlParser.RootNode().getNodeName().equals("DeviceConfigReply")) {
			traverser = xmlParser.RootNode();
		} else {
			traverser = xmlParser.FindChild("DeviceConfigReply");
		}
				
		// Check to see if the config was returned
		boolean enabled = XMLParser.GetTreeInt(traverser, "Enabled",0)==1;
		boolean newSoftware = XMLParser.GetTreeInt(traverser, "NewSoftware",0) == 1;
		String config = XMLParser.GetTreeString(traverser, "Config");
		
		log.logv("Config is [%s]", config);
		
		String errorMsg = XMLParser.GetTreeString(traverser,"ErrorMessage");
		// A non-empty ErrorMessage leads to the same not-enabled page as Enabled=0.
		if ( errorMsg!=null && errorMsg.length()>0 ) {
			log.logv("Checking Device ID and placing ERROR MSG");
			ErrorString.replace("%ERROR%", errorMsg);
			browser.post(new Runnable(){
				public void run() {
					log.logi("Device not enabled");
					browser.loadUrl(getString(R.string.NotEnabledURL));
				}
			});
			return;
		}
	
		if ( !enabled) {
			browser.post(new Runnable(){
				public void run() {
					log.logi("Device Not ENABLED");
					browser.loadUrl(getString(R.string.NotEnabledURL));
				}
			});
			return;
		}
		
		log.logv("Running set browser settings");
		// WebView calls have to run on the UI thread, so the settings are posted there while this
		// thread goes on parsing.
		runOnUiThread(new Runnable() {
			public void run() {
				setBrowserSettings(browser); 
			}
		});
	
		// From here on ini is non-null; onResume, isFleetUrl, requestLocationUpdates and
		// setVMDTConfig depend on that.
		ini = new IniParser(config + '\n');
		String myURL = ini.Get("System", "MainURL");
		log.logi("Recieved main url [%s]",myURL);
		
		//****************  OPTIONS
		showDevGroup = ini.GetInt("Developer", "ShowDevGroup", 0) == 1;
		showConsole = ini.GetInt("Developer", "ShowConsoleMsg", 0) == 1;			
		// SpeedThreshold is in mph and is compared in onSpeed; 0 leaves speed checks off.
		speedThreshold = (float)ini.GetDouble("System", "SpeedThreshold", 0);
		voiceRecognitionSupported = ini.GetInt("Developer", "VoiceRecognition", 0) == 1;
		swipeEnabled = ini.GetInt("Developer", "SwipeEnabled", 0) == 1;
		speedThresholdMsg = ini.Get("System", "SpeedThresholdMsg", speedThresholdMsg);

		ExchangeAction.getInstance().setTimeout(ini.GetInt("System", "ExchangeActionTimeout", 15));
		
		// Upload permission comes from the XML reply, not from the INI.
		uploadGPSFlag = XMLParser.GetTreeInt(traverser, "GPSEnabled", 0) == 1;
		gpsStartOnLoad = ini.GetInt("System", "StartGPSWithoutLogin", 0) == 1;

		gMaxVolume = ini.GetInt("System", "MaxVolume", 0) == 1;
		if ( gMaxVolume ) {
			// AUDIO
			log.logd("Setting Audio to MAX");
			setMaxVolume();
		}
		
		// N5 features need both this NSSCAN flag and the platform broadcast that sets
		// n5scanAvailable.
		allowNSScan = ini.GetInt("System", "NSSCAN", 0)==1;
		int refreshTimeout = ini.GetInt("System", "GridRefreshFrequency", 0);
		String grids = ini.Get("System", "Grids");
		
		log.logd("Barcode setup done");
		
		
		// GridRefreshFrequency is in minutes: a value of 5 becomes 300000 ms between refresh
		// passes.
		if ( refreshTimeout>0 && grids != null && grids.length() > 0 ) {
			// Setup the grid refresh timeot
			refreshThread = new RefreshThread();
			refreshThread.run = true;
			refreshThread.timeout = refreshTimeout;
			refreshThread.timeout *= (1000*60); // Convert minutes to milliseconds
			refreshThread.grids = grids;
			refreshThread.start();
			
		}
		
		log.logd("Refresh Timer setting done");
		
		//***************  
		boolean disableZoom = ini.GetInt("System", "DisableZoom", 0)==1;
		if ( disableZoom ) {
			runOnUiThread(new Runnable(){
				public void run() {
					browser.getSettings().setBuiltInZoomControls(false);
					browser.getSettings().setSupportZoom(false);
				}
			});
		}
		log.logd("disable Zoom done");

		// KEEP Awake Stuff
		boolean keepAwake = ini.GetInt("System", "KeepAwake", 0)==1;
		// The wake lock created here is the one onStop and onPause release and onResume takes
		// again.
		if ( keepAwake ) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK ,"My Tag");
			wl.acquire();
			
			// Set this to the properties for the main window
			runOnUiThread(new Runnable(){
				public void run() {
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				} 
			});
		}
		log.logd("swiper settings");
		//******* SWIPER
		swiper = Utils.convertStringToSwiper(ini.Get("Hardware","Swiper"));
		log.logd("Swiper name %s",swiper);
		// Only a USB swiper turns on the browser's own card-swipe handling; the other types are
		// handled through chargeCard.
		if ( swiper == IniConstants.Swipers.USB ) {
			browser.setCCSwiperEnabled(true);
		} else {
			browser.setCCSwiperEnabled(false);
		}
		
		log.logd("Checking for new software");
		// updateSoftware runs on this thread, so the download finishes before the main page is
		// loaded.
		if ( newSoftware) {
			updateSoftware(ini);
		}
		log.logd("Done checking software");
		
		
		log.setLongFormat( ini.GetInt("Developer", "UseLongLogFormat", 0)==1 );

		
		// The orientation rule uses the screen size cut down to one decimal: 7.04 inches becomes
		// 7.0 and forces landscape, while 7.1 does not. The check is skipped once the N5 broadcast
		// has set n5scanAvailable, but that broadcast may not have arrived yet at this point.
		if ( !n5scanAvailable ) {
			double screenInches = Utils.getScreenSize(this);
			// Truncate to one decimal place
			screenInches = (int)(10.0*screenInches);
			screenInches = (screenInches/10);
			log.logd("Screen Inches is %f",screenInches);
			if (screenInches<=7) {
				// Force the user to a new orientation
				log.logd("Screen orientation defaulting to landscape");
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}

		// IF the menu is set we can just set the group
		runOnUiThread(new Runnable(){

			public void run() {
				try {
					// Same visibility rules as onCreateOptionsMenu, applied again because the menu
					// may have been built with default values before the config arrived.
					if ( currentMenu != null ) {
						log.logd("Show dev group is %b",showDevGroup);
						int group = (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)?R.id.devGroup2:R.id.devGroup;
						currentMenu.setGroupVisible(group, showDevGroup);
						currentMenu.setGroupEnabled(group, showDevGroup);
						
						if ( swiper == IniConstants.Swipers.UNIMAG ) {
							currentMenu.setGroupVisible(R.id.grpAutoConf, true);
						}
						
						log.logd("Setup N5Scan Menu Options : %b",allowNSScan);
						if ( allowNSScan && n5scanAvailable ) {
							currentMenu.setGroupVisible(R.id.grpNSScan, allowNSScan);
							currentMenu.setGroupEnabled(R.id.grpNSScan, allowNSScan);
						} else {
							// Disable the menu options
							currentMenu.setGroupVisible(R.id.grpNSScan, false);
							currentMenu.setGroupEnabled(R.id.grpNSScan, false);
						}
						
					}							
				} catch (Exception e ) {
					log.loge("Error setting up menu");
				}

			}

		});
		
		//GPS STUFF CODE!
		gpsUploadFrequency = ini.GetInt("System", "GPSUploadFrequency", 0);
		
		// With uploads disabled the frequency is forced to 0, but a positive speed threshold still
		// lets GPS start below so onSpeed can work.
		if ( !uploadGPSFlag ) {
			log.logd("GPS Upload is disabled.  Setting upload frequency to 0");
			gpsUploadFrequency = 0;
		}

		if ( gpsStartOnLoad ) {
			log.logd("GPS - Received config flag to start gps without driver login");
			
			// Any non-zero frequency or a positive speed threshold starts GPS; setupGPS then runs
			// on the UI thread.
			if ( gpsUploadFrequency > 0 || speedThreshold > 0 || gpsUploadFrequency < 0) {
				runOnUiThread(new Runnable(){

					public void run() {
						log.logd("Setting up GPS");
						setupGPS(gpsUploadFrequency);
						log.logd("DONE Setting up GPS");

					}

				});
			}
		}
		
		// DataUsageUploadTime is in minutes. The first upload comes one interval after this point
		// and then repeats at that rate.
		int dataUsageUploadTime = ini.GetInt("System", "DataUsageUploadTime", 0);
		if ( dataUsageUploadTime > 0 ) {
			ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(5);			
			scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
			    public void run() {
			    	uploadDataUsage();
			    }
			}, dataUsageUploadTime, dataUsageUploadTime, TimeUnit.MINUTES);
		}
		
		
		// The main page load is posted to the browser from a new thread; myURL is captured by the
		// inner class.
		new Thread(){
			public void run() {
				log.logd("Running URL");
				runInitialURL(myURL);
			}
		}.start();
		log.logd("Loaded url");
	}

	
	private void runInitialURL( String url ) {
		browser.post(new Runnable(){
			public void run() {
				log.logd("Running URL");
				browser.loadUrl(url);
			}
		});
	}
	
	
	/**
	 * Runs on the config thread when the reply sets NewSoftware. It shows an alert without a
	 * button, downloads UpdateLocation to mVMDT.apk in the cache directory, and compares that
	 * package's versionName with the installed one. If they are equal, it asks the server to clear
	 * the NewSoftware flag and dismisses the alert. Otherwise the package has to pass
	 * isSignedAsInstalledPackage before it is handed to the installer; cancelling the installer
	 * finishes the activity through onActivityResult.
	 */
	private void updateSoftware(IniParser ini) {
		String url = ini.Get("System", "UpdateLocation");
		log.logi("Updating software");
		
		if ( url == null || url.length()==0 ) {
			log.logi("Url is undefined.  Cannot update software.  Continuing");
			return;
		}
		
		// The two-argument displayAlert stores this alert in updateAlert. With a null button name
		// it has no button and cannot be cancelled, so the dismiss calls below are what remove it.
		runOnUiThread(new Runnable(){
			public  void run() {
				displayAlert("A new version of software is available for your device." +
						"Retrieving new version.  Please be patient this may take a few minutes", null);
			}
		});
		
		byte[] app = HTTPUtils.readUrl(url, log);
		if ( app != null && app.length == 0) {
			log.loge("Download error cannot install app.  Continuing");
		}
		
		String fileName = FileConstants.CacheDir + "mVMDT.apk"; 
		log.logd("Filename is [%s]",fileName);
		
		try {
		     OutputStream os = new BufferedOutputStream(new FileOutputStream(new File(fileName)));
		     os.write(app);  
		     os.close();  
		}  
		catch (Exception e) {  
			log.loge("Error writing tmp file [%s]", e.toString());
		}
		
		log.logd("Version of downloaded software is %s",getSoftwareVersion());
		try {
			String downloadedVersion = getPackageManager().getPackageArchiveInfo(fileName, 0).versionName;
			if (downloadedVersion!=null && downloadedVersion.equals(getSoftwareVersion())) {
				// Clear the flag
                log.logi("Versions are the same going to clear the update flag and continue");
				String url1 = getString(R.string.DeviceConfigURL);
				// strClearNewSoftwareFlag, filled with deviceID, is appended to the config URL in
				// the same way as the startup request.
				String xml1 = getString(R.string.strClearNewSoftwareFlag,deviceID);
				if ( url1 != null ) {
					String test = new String(HTTPUtils.readUrl(url1+xml1, log));
					log.logd("Update tag results[%s]",test);
                    updateAlert.dismiss();
				}

				return;
			}
		}
		catch (Exception e)
        {
            log.loge("Exception With URL For Update SOftware: %s",e.getLocalizedMessage());
        }


		if ( !isSignedAsInstalledPackage(fileName) ) {
			log.loge("Downloaded package is not signed like the installed application.  Cannot install app.  Continuing");
			if ( updateAlert != null ) {
				updateAlert.dismiss();
			}
			return;
		}

		// Hand the downloaded package to the installer
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
		
		// INTENT_APP_INSTALL routes the installer's result to onActivityResult.
		startActivityForResult(intent,INTENT_APP_INSTALL);
		
		
	}
	
	/**
	 * True only when the archive declares this app's package name and its set of signatures equals
	 * the installed app's set. Order does not matter, because both arrays go into HashSets. A
	 * missing archive, absent signatures or any exception gives false.
	 */
	private boolean isSignedAsInstalledPackage(String fileName) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(fileName, PackageManager.GET_SIGNATURES);
			if ( archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0 ) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if ( installed.signatures == null || installed.signatures.length == 0 ) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			log.loge("Error reading package signatures [%s]", e.toString());
			return false;
		}
	}

	/**
	 * Returns "" when the package lookup fails.
	 */
	private String getSoftwareVersion() {
		String versionName = "";
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			log.loge("Package name not found:  %s",e);
		}
		return versionName;
	}
	
	/**
	 * When url or siteID is empty, derives url from the page currently in the browser. A trailing
	 * slash is added, then group 1 keeps the scheme and host of an address under the pattern's
	 * domain, with its slash, and drops the path. The dot after "http" needs one character before
	 * "://", so https addresses match. siteID is not assigned here, and url keeps its old value
	 * when nothing matches.
	 */
	public void setUrl() {
		if ( url==null || url.length()<=0 || 
			 siteID==null || siteID.length()<=0 ) {
		
			String myURL = browser.getUrl();
			
			if( !myURL.endsWith("/"))
				myURL += "/";
			Pattern p = Pattern.compile("(http.://.*\\.fleetserver\\.example/).*");
			Matcher m = p.matcher(myURL);
			while (m.find()) {
				log.logd("I found a match");
				url = m.group(1);
			}
	
			log.logi("URL is [%s] and site id is [%s]", url, siteID);
		}
	}

	/**
	 * A last-message time of 0 means no message has arrived and is logged as NONE; otherwise the
	 * time is shown as HH:mm:ss.
	 */
	private void checkXMPPlastSent() {
		log.logd("Getting Last XMPP Message Time");
		String lastReceived = "Last Received:  ";
		// Grab the last Time
		long lastReceivedTime = xmppClient.getLastMessageTime();

		lastReceived += ( lastReceivedTime==0 ) ? "NONE" : getDate( lastReceivedTime, "HH:mm:ss" );

		log.logd("XMPP " + lastReceived);
	}
	
	/**
	 * Uses the default locale and time zone.
	 */
	private String getDate(long milliseconds, String format)
	{
	    SimpleDateFormat sdf = new SimpleDateFormat(format);
	    return sdf.format(milliseconds);
	}

	/*
	 * Zips the log folder and uploads it on a background thread
	 */
	private void backupDir(final boolean shouldShow, final String replyTo) {
		// The XMPP, traffic and GPS-service lines are logged before the folder is zipped, so the
		// upload includes them. The worker thread waits two seconds before zipping. shouldShow and
		// replyTo are passed on to uploadFiles, which uses them to choose how the result is
		// reported.
		if (xmppClient != null) {
			checkXMPPlastSent();
		}
		logTrafficData();
		String serviceStatus = isServiceRunning() ? "GPS Service Is RUNNING"
				: "GPS Service Is NOT RUNNING";
		log.logi("isServiceRunning: " + serviceStatus);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Wait two seconds before zipping the log folder
				for (int i = 0; i < 2; i++) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
				}
				String folder = FileConstants.LogDir;
				byte[] bytes = ZipUtilities.zipFolder(folder, log);
				uploadFiles(bytes, shouldShow, replyTo);
			}
		}).start();
	}

	/**
	 * Asks VMDTHelper and logs the answer on every call.
	 */
	private boolean isServiceRunning() {
		boolean servRuning = VMDTHelper.isServiceRunning(this);
		String s = servRuning ? "GPS Service Is RUNNING"
				: "GPS Service Is NOT RUNNING";
		log.logi("isServiceRunning: " + s);
		return servRuning;
	}

	/*
	 * Logs the data sent and received by this app since startup
	 */
	public void logTrafficData() {
		int uid = android.os.Process.myUid();
		float kbUsage = 1024.0F;
		log.logd("Getting traffic usage");
		// Session usage is the current counter minus the onCreate baseline. The aggregate figure
		// divides by 1024, so 2048 bytes sent and 1024 received log as 3.0.
		long txSession = TrafficStats.getUidTxBytes(uid) - txData;
		long rxSession = TrafficStats.getUidRxBytes(uid) - rxData;
		long uptime = System.currentTimeMillis() - startTime;
		try {
			String seconds = VMDTHelper.secondsFromMili(uptime);
			String minutes = VMDTHelper.minsFromMili(uptime);
			String hours = VMDTHelper.hoursFromMili(uptime);
			String uptimeStrFrm = String.format("H: %s M: %s S: %s", hours,
					minutes, seconds);
			String dataStr = "Uptime: %d mils, Agregate Data Usage: %f RXData: %d TXData: %d";
			dataStr = String.format(dataStr, Long.valueOf(uptime),
					Float.valueOf((txSession + rxSession) / kbUsage),
					Long.valueOf(rxSession), Long.valueOf(txSession));
			log.logd("Data USAGE: %s", dataStr);
			log.logd("Data USAGE Uptime: %s", uptimeStrFrm);
		} catch (Exception e) {
			log.loge("Error formatting xml %s", e.toString());
		}
	}

	/**
	 * Uploads the zip as <deviceId>_<timestamp>.zip on a new thread, then reports on the UI
	 * thread. With shouldShow set, a timed dialog shows the result; otherwise an XMPP reply goes
	 * to replyTo when it is non-empty and ends with the expected suffix. The "yyy" pattern prints
	 * the full year.
	 */
	private void uploadFiles(final byte[] bytes, final boolean shouldShow,
			final String replyTo) {
		final String fileName = Utils.formatString("%s_%s.zip",
				Utils.getDeviceId(this),
				new SimpleDateFormat("yyyMMdd_HHmmss", Locale.US)
						.format(new Date(System.currentTimeMillis())));
		new Thread() {
			@Override
			public void run() {
				log.logi("Uploading file [%s]", fileName);
				final boolean uploaded = Utils.uploadFile(fileName, bytes, log, "");
				Activity act = (Activity) myApp;
				act.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String msg;
						if (uploaded) {
							msg = "Log uploaded Successfully";
						} else {
							msg = "Log upload Failed";
						}
						if (shouldShow) {
							showuploadDialogDone(msg, 3, uploaded);
						} else if (replyTo.length() > 0
								&& replyTo.endsWith("@xmpp2.example")) {
							// Report the result back to the requesting XMPP user
							log.logd("Sending message [%s] to [%s]", msg, replyTo);
							xmppClient.sendMsg(msg, replyTo);
						}
					}
				});
			}
		}.start();
	}

	public void showuploadDialogDone(final String displayTxt,
			final int delayTime, final boolean isSuccess) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				VMDTHelper dialgTim = new VMDTHelper();
				dialgTim.showCustomTimer(myApp, delayTime, displayTxt,
						isSuccess);
			}
		});

	}

	/**
	 * A back press only logs, so the back button does not close this activity.
	 */
	@Override
	public void onBackPressed() {
		log.logd("Back Button Pressed ");
	}

	/*
	 * Purpose: Sets up menu for application
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		log.logd("Creating Options Menu");
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = this.getMenuInflater();

		// Honeycomb and later inflate honeycombmenu, whose developer group is devGroup2; older
		// versions use menu and devGroup. The developer, UNIMAG auto-config and N5 groups are then
		// set from the config, and the menu is kept in currentMenu for later updates.
		int group = 0;
		// Check if device is honeycomb
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			log.logd("device greater than honey Comb ");
			inflater.inflate(R.menu.honeycombmenu, menu);
			group = R.id.devGroup2;
		} else {
			// based on build version loads proper menu
			inflater.inflate(R.menu.menu, menu);
			group = R.id.devGroup;
		}
		// Set visibility of the Testing / Development menu to whats in our
		// config file
		menu.setGroupVisible(group, showDevGroup);
		menu.setGroupEnabled(group, showDevGroup);

		// If our swiper is unimag
		if (swiper == IniConstants.Swipers.UNIMAG) {
			menu.setGroupVisible(R.id.grpAutoConf, true);
		}
		// Set if the N5 menu items appear in the menu based if a N5 scanner is
		// present
		log.logd("Show Barcode Menu Option is %b", allowNSScan);
		if ((allowNSScan) && (n5scanAvailable)) {
			menu.setGroupVisible(R.id.grpNSScan, allowNSScan);
			menu.setGroupEnabled(R.id.grpNSScan, allowNSScan);
		} else {
			menu.setGroupVisible(R.id.grpNSScan, false);
			menu.setGroupEnabled(R.id.grpNSScan, false);
		}
		currentMenu = menu;
		return true;
	}

	/**
	 * Runs before the menu is shown, so the mute item reflects changes made through the action-bar
	 * icon.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set Checked box on MUTE button
		MenuItem checkable = menu.findItem(R.id.checkable_menu);
		checkable.setChecked(isMuted);
		log.logd("Started prepare menu");

		return true;
	}

	/**
	 * Applies isMuted. Muted sets the music stream to 0 and shows the mute icon; unmuted sets it
	 * to the stream maximum rather than back to an earlier level. The NullPointerException catch
	 * covers a missing action bar or a null audioImageView.
	 */
	public void setMuteUnMuteVolume() {

		try {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			}
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT,
					Gravity.CENTER_VERTICAL | Gravity.RIGHT);
			layoutParams.rightMargin = 40;
			AudioManager am = (AudioManager) this
					.getSystemService(Context.AUDIO_SERVICE);
			if (isMuted) {
				log.logd("Setting Audio to MUTE");
				audioImageView.setImageResource(R.drawable.muteimage);
				audioImageView.setLayoutParams(layoutParams);
				actionBar.setCustomView(audioImageView);

				am.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
						AudioManager.FLAG_SHOW_UI);
			} else {
				log.logd("Setting Audio to MAX");

				audioImageView.setImageResource(R.drawable.unmuteimage);
				audioImageView.setLayoutParams(layoutParams);
				actionBar.setCustomView(audioImageView);
				am.setStreamVolume(AudioManager.STREAM_MUSIC,
						am.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
						AudioManager.FLAG_SHOW_UI);

			}
		} catch (NullPointerException e) {
			log.loge("Error setting up Actionbar:  " + e.toString());
		}
	}

	/**
	 * Handled items return true; the chat item and unknown ids go on to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.mnuAbout:
			log.logi("Show About Dialog Menu Button Pressed");
			String aboutText;
			final HWebAboutScreen dialog = new HWebAboutScreen(this);

			dialog.setContentView(R.layout.aboutdialog);
			dialog.setTitle("mVMDT About");
			// set the custom dialog components - text, image and button
			TextView text = (TextView) dialog.findViewById(R.id.text);
			aboutText = getString(R.string.aboutText);
			aboutText = aboutText
					.replace(AbtDiagAppName, getString(R.string.app_name));
			aboutText = aboutText.replace(AbtDiagVMDTVersion, VMDTVersion);
			try {
				aboutText = aboutText.replace(AbtDiagVersion, getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionName);
			} catch (Exception e) {
				log.loge("Error getting version number:  " + e.toString());
			}
			aboutText = aboutText.replace(AbtDiagDeviceId,
					Utils.getDeviceId(this));

			aboutText = aboutText.replace(AbtDiagURL, browser.getUrl());
			text.setText(aboutText);
			text.setCompoundDrawablePadding(10);

			// GPS Status
			TextView txtGPSStatus = (TextView) dialog
					.findViewById(R.id.txtGPSSaveStatus);
			txtGPSStatus.setCompoundDrawablePadding(10);
			txtGPSStatus.setText("GPS Status:");

			LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// The GPS icon shows as enabled only when the GPS provider is on and uploads run at a
			// positive frequency.
			boolean gpsEnabled = mlocManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// check for gps and see if we have an enabled service

			if (gpsEnabled && (gpsUploadFrequency > 0)) {
				txtGPSStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.save_location_enabled, 0);
			} else {
				txtGPSStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.save_location_disabled, 0);
			}
			// END GPS STATUS

			// XMPP Status
			TextView xmppStatus = (TextView) dialog.findViewById(R.id.txtXMPP);
			xmppStatus.setCompoundDrawablePadding(10);

			xmppStatus.setText("XMPP Status:");

			// holding the XMPP status for 5 seconds clears all logs
			xmppStatus.setOnTouchListener(new OnPostExecuteClickListener(5000L,
					myApp, new OnPostExecuteClickListener.EventTrigger() {

				@Override
				public void triggerEvent() {
					log.logd("HWEBLOGS ARE NOW CLEARED");
					clearAllLogsDir();
					dialog.dismiss();
				}
			}));

			if (xmppClient == null) {
				log.logd("XMPP is not connected");
				xmppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.xmppoff, 0);
			} else {
				if (xmppClient.isConnected()) {
					log.logd("XMPP is connected");
					xmppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.xmppon, 0);
				} else {
					xmppStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0,
							R.drawable.xmppoff, 0);
				}
			}
			// END XMPP STATUS

			Button btnAdd1 = (Button) dialog.findViewById(R.id.closebutton);

			btnAdd1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					log.logd("About close button pressed");
					dialog.dismiss();

				}
			});

			dialog.show();

			return true;
		case R.id.checkable_menu:
			log.logi("Mute Button Menu Button Pressed");
			// The new mute state is the opposite of the item's current check mark, and the item is
			// updated to match before the volume is applied.
			isMuted = !item.isChecked();
			item.setChecked(isMuted);
			setMuteUnMuteVolume();

			return true;
		case R.id.mnuUploadLogs:
			log.logi("Uploading logs pressed from menu");
			backupDir(true, "");
			return true;
		case R.id.mnuReloadApp:
			log.logi("Reload Application Menu Button Pressed");
			String version = "";
			try {
				version = this.getPackageManager().getPackageInfo(
						this.getPackageName(), 0).versionName;

			} catch (PackageManager.NameNotFoundException e) {
				log.loge("Encoding error:  " + e.toString());
				e.printStackTrace();
			}
			log.logd("Reload App selected vMDT Version: %s ", version);
			// Reload logs out, clears url and siteID so setUrl derives them again, stops GPS, and
			// runs setupBrowser again, which fetches the config afresh.
			logout();
			url = "";
			siteID = "";
			// If all GPS variables exist and are ready
			if (gpsManager != null) {
				log.logd("There is a GPS thread currently running - Removing location updates and stopping GPS thread");
				// Remove location updates and stop the GPS thread
				stopLocationUpdates();
				if (isServiceRunning()) {
					stopService(gpsServiceI);
				}
				gpsManager.stopUpload();

				LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
				lm.removeUpdates(gpsManager);
			}
			setupBrowser();
			return true;
		case R.id.mnuConnections:
			log.logi("Sho Connections Menu Button Pressed");
			HWebConnections connectionDialog = new HWebConnections(this, gpsManager, xmppClient);
			connectionDialog.show();
			return true;
		case R.id.mnuCloseApp:
			log.logi("Close Application Menu Button Pressed");
			// disable the code to play the barcode beep
			if (jsInterface != null) {
				jsInterface.setPlayBeep(false);
			}
			finish();
			return true;

		case R.id.mnuPrinterTest:
			log.logi("Printer Test Menu Button Pressed");
			// With N5 available, the printer test prints the N5 demo text; otherwise it opens the
			// printer debug dialog.
			if ((allowNSScan) && (n5scanAvailable)) {
				printDemoTextForNSScan();
			} else {
				//Show Printer Menu
				PrinterDebugDialog pdd = new PrinterDebugDialog();
				FragmentManager fm = getSupportFragmentManager();
				pdd.show(fm, "printer_dialog");
			}
			return true;

		case R.id.mnuBarcodeScan:
			log.logi("Barcode Menu Button Pressed");
			if ((allowNSScan) && (n5scanAvailable)) {
				bdd = new BarcodeDebugDialog();

				FragmentManager fm = getSupportFragmentManager();
				bdd.show(fm, "barcode_dialog");

				Toast.makeText(myApp, "Scan Barcode Now", Toast.LENGTH_SHORT)
						.show();
			}
			return true;
		case R.id.mnuCreditCardTest:
			log.logi("Credit Card Test Menu Button Pressed");
			if ((allowNSScan) && (n5scanAvailable)) {
				// On success the countdown dialog and timer start; the card data then arrives
				// through MSRDataComplete.
				boolean bEnabled = MSRSecurity.enableSwipe(187, 35911);
				String swipeStatus = "";
				if (bEnabled == true) {
					swipeStatus = "Swipe Now";
				} else {
					swipeStatus = "MSR Not Ready";
				}
				Toast.makeText(myApp, swipeStatus, Toast.LENGTH_SHORT).show();
				if (bEnabled == true) {
					showCCSwipeDialog("Swipe Now");
					startCCTimer();
				}
			}
			return true;

		case R.id.mnuPrntrAutoConf:
			// The auto-config result arrives through onUnimagAutoConfigComplete or
			// onUnimagAutoConfigFailed, which update or close this dialog.
			showCCSwipeDialog("Auto Configuring swiper.  This can take several minutes");
			unimagSupport.startAutoConfig(this);
			return true;
		case R.id.mnuLaunchFlightTrack:
			processCommand("TRACK_FLIGHT", browser);
			return true;
		case R.id.mnuZipTest:
			log.logi("Uploading logs pressed from menu");
			backupDir(true, "");
			return true;
		case R.id.testWebViewDialog2:
			log.logd("Loading webview dialog");
			log.logd("Finished loading webview dialog");
			return true;
		case R.id.mnuBarcode:
			processCommand("SCAN_BARCODE", browser);
			return true;
		case R.id.mnuTestCardScan:
			return true;
		case R.id.mnuTestVoiceRecognition:
			startVoiceRecognitionActivity();
			return true;
		// The fragment is created once, with the XMPP client that exists at that moment, and
		// reused afterwards.
		case R.id.mnuChatClient:
			FragmentManager fm = getSupportFragmentManager();
			if (chatFragment==null) {
				chatFragment = new ChatDFragment();
				chatFragment.setXMPPClient(xmppClient);
				chatFragment.show(fm, "chat_d_fragment");
			} else
			{
				chatFragment.show(fm, "chat_d_fragment");
			}
			break;
		default:
			break;

		}

		return super.onOptionsItemSelected(item);
	}

	public void clearAllLogsDir() {
		log.cleanAllLogs();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case INTENT_BARCODE:
			if (resultCode == RESULT_OK) {
				processBarcodeResults(data);
			}
			break;
		// Drains the BlueBamboo queue. Entries older than 30 seconds, and any entry while
		// bbPrinter is null, are dropped.
		case INTENT_SCAN_CARD:
			// process every queued bluebamboo action
			while (!bbActions.isEmpty()) {
				log.logd("Blue Bamboo actions is not emptry");
				BlueBambooAction action = bbActions.removeFirst();
				long thirtySeconds = 30000L;
				// skip actions older than 30 seconds or when no printer exists
				if ((action.time + thirtySeconds) > System.currentTimeMillis()
						&& bbPrinter != null) {
					switch (action.type) {
					case BBSwipe:
						WebView currentBrowserv = (WebView) action.actionObject;
						break;
					default:
						break;
					}
				}
			}
			break;
		case INTENT_VOICE_RECOGNITION:
			if (resultCode == RESULT_OK) {

				// The recognizer can return up to five candidates. The first one that starts with
				// a find phrase goes to VoiceRecognitionUtility, and the loop stops there.
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				Iterator<String> iterator = matches.iterator();
				while (iterator.hasNext()) {
					String match = iterator.next();
					log.logd("Got a match:  [%s]", match);
					if ((match.startsWith("find red"))
							|| (match.startsWith("find reservation"))
							|| (match.startsWith("find reservations"))) {
						VoiceRecognitionUtility.ProcessVoiceCommand(match,
								browser);
						break;
					}
				}
			}
			break;
		case INTENT_APP_INSTALL:
			// Cancelling the installer after an update download finishes the activity.
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
			break;
		default:
			break;
		};
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		log.logd("Creating Dialog");
		switch(id) {
		case DIALOG_ABOUT:
			dialog = new HWebAboutScreen(this);
			dialog.setContentView(R.layout.aboutdialog);
			dialog.setTitle("mVMDT About");
			break;
		case DIALOG_WEBVIEW:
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
	
	/**
	 * The alert is stored in gpsAlert so GPSBroadcastReceiver can cancel it when GPS comes back
	 * on; its button opens the location settings.
	 */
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
		// Registration replies and received messages are told apart by action; other actions are
		// ignored.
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
        // Checks for an error first, then an unregistration, then a registration id, and logs the
        // first one present.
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
	    // Posts only when the activity lacks window focus. The fixed id of 1 makes each new
	    // notification replace the previous one, and onResume cancels them all. The CLEAR_TOP and
	    // SINGLE_TOP flags return the user to the existing activity instead of starting another.
	    // Vibration and lights come from the defaults added after build.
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
		// The command is split at its first "?": "LOAD_URL?url=abc&wait_delay=0" gives c
		// "LOAD_URL" and params "url=abc&wait_delay=0". Without a "?", params stays null. Names
		// are compared case-sensitively, and unknown names are logged as errors.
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
			// Remembered so card results from every reader path are loaded into the page that
			// asked for the charge.
			jsWebView = wv;
			chargeCard(params, wv);
		} else if(c.equals("LOAD_URL")) {
			// wait_delay is in seconds, with 2 as the fallback given to StringToInt. A positive
			// delay waits on a new thread and then opens the dialog on the UI thread; 0 posts it
			// at once.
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
				// With no delay, the persistent dialog is built on the calling thread, unlike
				// LOAD_URL, which posts to the UI thread.
				loadPersistentWebDialog(params);
			}
		} else if(c.equals("START_GPS")) {
			log.logi("Received command to Start GPS - Command received");
			// START_GPS rebuilds GPS only when the config allows uploads, UPLOAD_FREQUENCY is
			// non-zero and a GPS manager already exists.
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
			if(gpsManager != null) {
				gpsManager.stopUpload();
			}
		}
		else if (c.equals("GET_LOCATION")) {
		}
		else if(c.equals("PRINT_TEXT")) {
			// PRINT_TEXT prints the literal word "Text"; params are not used.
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
		// runOnUiThread lets callers use this from any thread; the second log line can run before
		// the script has run.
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
		    	 // Nothing is loaded when the child dialog is gone or hidden.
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
		// Clearing useJSWV stops N5 scans from going to the old dialog's page.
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
	    // Opens a popup web view from &-separated params: url or html (both Base64), title,
	    // alignment as a Gravity value, width and zoom_density. Any earlier child dialog is closed
	    // first, and useJSWV is set so N5 scans reach this page. A missing or non-positive width
	    // gives a full-screen dialog; a positive width gives a transparent dialog of that width.
	    // The page gets a HudAndrd bridge that wraps jsInterface; it is removed again for http(s)
	    // URLs outside the main site.
	    closeChildBrowser();
	    
  	    String urlValue = Utils.getKeyValue("url", Params, "&");
  	    String htmlValue = Utils.getKeyValue("html", Params, "&");
  	    String title = Utils.getKeyValue("title", Params, "&");
  	    int alignment = Utils.StringToInt(Utils.getKeyValue("alignment", Params,"&"),Gravity.CENTER);
  	    // The fallback FILL_PARENT is -1, so leaving width out selects the full-screen branch
  	    // below.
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

	    // 0, 1 and 2 select CLOSE, MEDIUM and FAR; other values keep the default zoom.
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
	
	    // CENTER is the fallback, so only a different alignment changes the window gravity.
	    if(alignment != Gravity.CENTER) {
	    	childWVDialog.getWindow().setGravity(alignment);
	    }
	    childWVDialog.getWindow().setLayout(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
	    // processCommand reaches loadWebDialog on the UI thread, so this posted block runs at
	    // once. The chrome client logs console output and closes the progress spinner at 100
	    // percent.
	    runOnUiThread(new Thread()
	    {
	      @Override
	      public void run()
	      {
	    	  wv.setWebChromeClient(new WebChromeClient() {
				      @Override
				      public boolean onConsoleMessage(ConsoleMessage cm) { 
				    	  log.logd("WebView: Javascript log WV:  %s from [%d]",
				              cm.message(), cm.lineNumber()); 
				          return true; 
				      } 
				      
				      @Override
				      public void onProgressChanged(WebView view, int progress){
				          progDialog.setProgress(progress);
				          if(progress == 100){
				        	  progDialog.dismiss();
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

		
	    // A url is opened directly and its view becomes jsWebViewChild. Otherwise the decoded html
	    // is shown and that view becomes jsWebView, where scan and charge results are sent.
	    if(urlValue != null && urlValue.length() > 0) {
	    	String url = new String(Base64.decode(urlValue,Base64.DEFAULT));
	    	log.logd("Got a load url command with the following parameters [%s]", Params);
	    	log.logd("Decoded URL is [%s]", url);
	    	if (!isFleetUrl(url)) {
	    		wv.removeJavascriptInterface("HudAndrd");
	    	}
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
		// Dismisses the dialog but keeps the reference, so a later LOAD_PERSISTENT_URL without
		// clear_existing shows the same dialog again.
		log.logd("Closing Persistant WebView Browser");
		if(persistentWVDialog != null) {
			persistentWVDialog.dismiss();
		}	
	}
	
	/**
	 * Hides the persistent browser popup dialog window
	 */
	public void hidePersistentBrowser() {
		// Hiding keeps the dialog and its loaded page for showPersistentBrowser.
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

	/**
	 * Builds or reuses a long-lived popup web view, using the same params as loadWebDialog plus
	 * clear_existing. An existing dialog is shown again unchanged unless clear_existing=1, which
	 * dismisses it and builds a new one. The dialog appears once the page reports 100 percent
	 * progress. It cannot be cancelled, and back or a tap outside its window hides it instead of
	 * closing it.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void loadPersistentWebDialog(String Params)
	{
		log.logd("Loading Persistant WebView Browser");
		
		String urlValue = Utils.getKeyValue("url", Params, "&");
		String htmlValue =  Utils.getKeyValue("html", Params, "&");
		String title =  Utils.getKeyValue("title", Params, "&");
		int alignment = Utils.StringToInt(Utils.getKeyValue("alignment", Params, "&"), Gravity.CENTER);
		int width = Utils.StringToInt(Utils.getKeyValue("width", Params, "&"), WindowManager.LayoutParams.MATCH_PARENT);
		int zoomDensity = Utils.StringToInt(Utils.getKeyValue("zoom_density", Params, "&"), -1);
		
		boolean clearExisting = Utils.StringToInt(Utils.getKeyValue("clear_existing", Params, "&"), 0) == 1 ? true : false;
		
		if(persistentWVDialog != null)
    	{
    		log.logd("Persistent webview is not shown but exists");
			
			if(clearExisting == false)
			{
	    		persistentWVDialog.show();
	    		return;
			}
			else
			{
				persistentWVDialog.dismiss();
	    		persistentWVDialog = null;
			}
    	}

		// Non-positive widths, including the MATCH_PARENT fallback of -1, become WRAP_CONTENT; a
		// width of 600 stays 600.
		width = width > 0 ? width : WindowManager.LayoutParams.WRAP_CONTENT;
		
    	final ProgressDialog progDialog = new ProgressDialog(this);
    	progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progDialog.setMessage("Loading...");
    	progDialog.setCancelable(false);
    	
    	WebView wv = new WebView(myApp);
    	
    	log.logd("Persistent webview Loading");
    	wv.getSettings().setJavaScriptEnabled(true);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
		{
			wv.getSettings().setBuiltInZoomControls(true);
		}
		
		wv.setWebViewClient(new WebViewClient()
    	{
    		@Override
    		public boolean shouldOverrideUrlLoading(WebView view, String url)
    		{
    			// about:blank gets the default handling. Other on-site URLs load in this view, and
    			// http(s) URLs off the main host open in an outside app.
    			if (url.contains("about:blank"))
                {
                    return super.shouldOverrideUrlLoading(view, url);
                }
    			log.logd("Loading URL on WebView");
    			if (!isFleetUrl(url))
    			{
    				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    				return true;
    			}
				view.loadUrl(url);
    			return true;
    		}
    		
    		@Override
    		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
    		{
    			// Any certificate error stops the load.
    			handler.cancel();
    		}
    	}
    	);
    	
		// The main bridge object itself is shared with this page; it is removed below for off-site
		// URLs.
		wv.addJavascriptInterface(jsInterface, "HudAndrd");
		
		persistentWVDialog = new Dialog(this, R.style.Theme_TransparentDialog)
		{
			@Override
		    public boolean onTouchEvent(MotionEvent event)
			{
				log.logd("Got a hit");
				if (event.getAction() == MotionEvent.ACTION_UP)
				{
	                // A touch released outside the decor view's hit rectangle hides the dialog;
	                // touches inside get the normal handling.
	                Rect dialogBounds = new Rect(0, 0, 0, 0);
	                getWindow().getDecorView().getHitRect(dialogBounds);

	                if (!dialogBounds.contains((int) event.getX(), (int) event.getY()))
	                {
	                    // Tapped outside so hide the dialog
	                	hide();
	                	return true;
	                }
	            }

	            return super.onTouchEvent(event);
			}
			
			@Override
			public void onBackPressed()
			{
				hide();
			}
		};
		
		if(title != null && title.length() > 0)
		{
			persistentWVDialog.setTitle(title);
		}
		else
		{
			persistentWVDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		persistentWVDialog.setCancelable(false);
		persistentWVDialog.setCanceledOnTouchOutside(false);

		 if(zoomDensity > -1)
		 {
			 
			 switch(zoomDensity)
			 {
			 	case 0:
				{
					 wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
					 break;
				}
			 	case 1:
			 	{
			 		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
					 break;
			 	}
			 	case 2:
			 	{
			 		wv.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
			 		break;
			 	}
			 }
			 
		 }
		 
		 if(alignment != Gravity.CENTER)
		 {
			 persistentWVDialog.getWindow().setGravity(alignment);
		 }
		 
		 persistentWVDialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		 
		wv.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				log.logd("WebView: Javascript log:  %s from [%d]", cm.message(), cm.lineNumber());
				return true;
			}

			@Override
			public void onProgressChanged(WebView wv, int progress)
			{
				progDialog.setProgress(progress);
				log.logd("Progress is now " + progress);
				// At 100 percent the spinner closes and the dialog is shown; before that the
				// dialog stays hidden.
				if (progress == 100)
				{
					progDialog.dismiss();
					persistentWVDialog.show();
				}
			}
		});
		
		if(urlValue != null && urlValue.length() > 0)
		{
			progDialog.show();
			String url = new String(Base64.decode(urlValue, android.util.Base64.DEFAULT));
			log.logd("Got a load url command with the following parameters [%s]", Params);
			log.logd("Decoded URL is [%s]", url);
			if (!isFleetUrl(url))
			{
				wv.removeJavascriptInterface("HudAndrd");
			}
			wv.loadUrl(url);
		}
		else
		{
			String html = new String(Base64.decode(htmlValue, android.util.Base64.DEFAULT));
			log.logd("Got a load url command with the following parameters [%s]", Params);
			log.logd("Decoded HTML is [%s]", html);
			// Inline HTML loads without the spinner, and the dialog still appears when progress
			// reaches 100.
			wv.loadData(html, "text/html", "utf-8");
		}
		
		persistentWVDialog.setContentView(wv, new LinearLayout.LayoutParams(width, WindowManager.LayoutParams.WRAP_CONTENT));
	}
    
	// <PAUSE time=5>
	public void printTemplateText(final String Text, final PrinterBase.PrinterDiagnostics pd)
	{
		// With N5 available, the N5 demo text is printed and Text is not used. Otherwise the
		// reader type decides. DPP350 runs printThread, which connects the IPC printer, checks
		// isReady once a second for up to 30 seconds and then prints. P25 queues a BBPrint action
		// and then creates bbPrinter, reconnects it, or prints on it directly if it is ready.
		// Other types print nothing.
		if (allowNSScan && n5scanAvailable)
		{
			log.logd("About to Print To NSScan Terminal");
			printDemoTextForNSScan();
		}
		else
		{
			Thread printThread = new Thread(
					new Runnable()
					{
						@Override
						public void run()
						{
				
							try
							{
								Looper.prepare();
								if (printer == null)
								{
									log.logi("Printer object invalid.  Creating new one");
									printer = new IPCPrinter(myApp, log, pd);
								}
								else
								{
									printer.setPrinterDiagnostics(pd);
								}
				
								log.logd("Printer name is [%s]", printer.getDeviceName());
								log.logd("Printer object created");
				
								if (printer.getDeviceName() == null)
								{
									log.loge("Failed to connect to printer.  Cannot complete swipe");
									printer = null;
								}
								else
								{
									// If the printer is still not ready after 30 seconds it is
									// dropped, so the next request reconnects.
									long timeout = System.currentTimeMillis() + 30000;
									while (timeout > System.currentTimeMillis())
									{
										if (printer.isReady())
											break;
										Thread.sleep(1000);
									}
									log.logd("Finished Sleeping");
				
									if (printer.isReady())
									{
										printText(printer, Text);
									}
									else
									{
										printer = null;
									}
								}
							}
							catch (Exception e)
							{
								// TODO:  Handle exception
							}
						}
					}
					);
			
			
			BlueBambooAction swipeAction = new BlueBambooAction();
			swipeAction.actionObject = browser;
			swipeAction.type = BBPrint;
			swipeAction.actionString = Text;
			swipeAction.time = System.currentTimeMillis();
			
			switch(swiper)
			{
				case P25:
				{
					// The action is queued before connecting so onBlueBambooConnected can print
					// it. When the printer is already ready the text is also printed now, and the
					// queued copy stays in bbActions until a drain, which drops entries older than
					// 30 seconds.
					bbActions.add(swipeAction);
					if(bbPrinter == null)
					{
						log.logi("Printer object invalid.  Creating new one BLUEBAMBOO");
						bbPrinter = new BlueBamboo(myApp, log, pd);
						bbPrinter.setBlueBambooListener(this);
					}
					else if(bbPrinter.isReady())
					{
						log.logi("Printer BLUEBAMBOO object is already Ready");
						bbPrinter.setPrinterDiagnostics(pd);
						printText(bbPrinter, Text);
						break;
					}
					else
					{
						log.logd("Printer BLUEBAMBOO valid reconnecting");
						bbPrinter.setPrinterDiagnostics(pd);
						bbPrinter.connectToDevice();
					}
					
					log.logd("Printer name is [%s]", bbPrinter.getDeviceName());
					log.logd("Printer BLUEBAMBOO object created");
					break;
				}
				case DPP350:
				{
					printThread.start();
				}
			}
		}
	}
	
	public void printTemplateText(final String Text)
	{
		printTemplateText(Text, null);
	}
	
	
	

	/**
	 * Prints on its own thread, splitting the text at <PAUSE time=N> markers. Each piece before a
	 * marker is printed, then the thread sleeps N seconds. "A<PAUSE time=3>B" prints "A", waits
	 * 3000 ms, then prints "B". Text after the last marker is printed if any remains, and the
	 * markers themselves are never printed.
	 */
	private void printText(final PrinterBase printerObject, final String text)
	{
		Thread printThread = new Thread()
		{
			public void run()
			{
				// Handle <PAUSE time=# seconds>
				String regex = "\\<PAUSE time=(\\d+)\\>";
				Pattern p = Pattern.compile(regex);
				Matcher m = p.matcher(text);
				
				int lastEndIndex = 0;
				
				while(m.find())
				{
					MatchResult mr = m.toMatchResult();
					String time = mr.group(1);
					
					String textToPrint = text.substring(lastEndIndex, mr.start());
					
					printerObject.printText(textToPrint);
					log.logd("Printing [%s] then pausing for %d seconds", textToPrint, Integer.parseInt(time));
					
					lastEndIndex = mr.end();
					
					try
					{
						Thread.sleep(Integer.parseInt(time) * 1000);
					}
					catch (NumberFormatException e)
					{
						e.printStackTrace();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
				
				if(lastEndIndex < text.length())
				{
					printerObject.printText(text.substring(lastEndIndex));
				}
				
			}
		};
		printThread.start();
	}

	// Web pages get the HudAndrd bridge only from the host of MainURL
	private boolean isFleetUrl(String url)
	{
		Uri uri = Uri.parse(url);
		return !url.matches("(?i)https?:.*") || String.valueOf(uri.getHost()).equalsIgnoreCase(Uri.parse(ini.Get("System", "MainURL")).getHost());
	}

	// Encodes a value for use inside a double-quoted JavaScript string literal
	public static String escapeJsString(String value)
	{
		if (value == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			switch (c)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '"': sb.append("\\\""); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '%': sb.append("\\x25"); break;
				case '<': sb.append("\\x3C"); break;
				case '>': sb.append("\\x3E"); break;
				default:
					if (c < 0x20 || c == 0x2028 || c == 0x2029)
					{
						sb.append(String.format("\\u%04x", (int) c));
					}
					else
					{
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * Starts a card charge for a page. The res_id and name params and the web view are saved for
	 * readers that report back later. The reader is then chosen: the N5 stripe reader when
	 * available, otherwise by swiper. USB and CARDIO only queue the request, DPP350 runs
	 * chargeThread, P25 uses or connects bbPrinter, and UNIMAG swipes if it is connected. Results
	 * come back as the ChargeCard or SwipeFailed template loaded into wv.
	 */
	@SuppressLint("DefaultLocale")
	private void chargeCard(String Params, final WebView wv)
	{
		log.logd("Got a charge card command with the following parameters [%s]", Params);
		
		if(Params == null)
		{
			Params = "";
		}
		final String resID = Utils.getKeyValue("res_id", Params, "&");
		final String name = Utils.getKeyValue("name", Params, "&");
		nsScanResID = resID;
		nsScanName = name;
		jsWebView = wv;
		
		// Get the JS function to call
		final String jsChargeCard = getString(R.string.ChargeCard);
		final String jsSwipeFailed = getString(R.string.SwipeFailed);
		
		// chargeRunning is raised only inside chargeThread, so this guard refuses a new charge
		// while a DPP350 read is in progress.
		if(chargeRunning == true)
		{
			log.loge("Charge process already running.  Ignoring command");
			return;
		}
		
		// When enableSwipe succeeds, nsscanSwipeCard is set; the later N5 block is then skipped
		// and the request also goes through the swiper switch below. When it fails, the later
		// block calls enableSwipe once more.
		if(allowNSScan && n5scanAvailable)
		{
			boolean bEnabled = MSRSecurity.enableSwipe(187, 35911);
			if(bEnabled)
			{
				log.logi("N5Scan Started");
				showCCSwipeDialog("Swipe Card");
				nsscanSwipeCard = true;
			}
			else
			{
				showCCSwipeDialog("MSR Not Ready");
				nsscanSwipeCard = false;
			}
		}
		
		chargeThread = new Thread()
		{
			@Override
			public void run()
			{
				String jsToCall = jsSwipeFailed;
				try
				{
					chargeRunning = true;
					Looper.prepare();
					
					if(nsscanSwipeCard)
					{
						log.logi("N5Scan Started Instead of other swiper");
						startCCTimer();
					}
					else
					{
						
						if (printer == null)
						{
							showCCSwipeDialog("Connecting to printer");
							log.logi("Printer object invalid.  Creating new one");
							printer = new IPCPrinter(myApp, log);
						}

						log.logd("Printer name is [%s]", printer.getDeviceName());
						log.logd("Printer object created");

						if (printer.getDeviceName() == null)
						{
							log.loge("Failed to connect to printer.  Cannot complete swipe");
							printer = null;
							wv.loadUrl(jsSwipeFailed);
							chargeRunning = false;
							return;
						}
						else
						{
							log.logd("Device name is %s", printer.getDeviceName());
						}
						
						// Waits up to 25 seconds for the printer, checking once per second.
						long timeout = System.currentTimeMillis() + 25000;
						while (timeout > System.currentTimeMillis())
						{
							if (printer.isReady())
								break;
							Thread.sleep(1000);
						}
						log.logd("Finished Sleeping");

						if (printer.isReady())
						{
							log.logd("Getting swipe");

							if (ccDiag != null && ccDiag.isShowing())
							{
								updateCCSwipeDialogTxt("Connected.  Swipe Card");
							}
							else
							{
								showCCSwipeDialog("Swipe Card");
							}

							startCCTimer();
							
							String[] tracks = printer.doReadMagstripe(40);

							if (tracks == null)
							{
								closeCCSwipeDialog();
								log.loge("No card read");
								wv.loadUrl(jsSwipeFailed);
								chargeRunning = false;
								return;
							}
							
							log.logi("Successfully read swipe");

							FinancialCard fc = printer.getCardInfo(tracks);

							String ccName = fc.getName();
							// Expiry is rebuilt as MMYYYY with a literal "20" century: month 3 and
							// year 16 give "032016".
							String ccExp = String.format("%02d20%02d", fc.getExpiryMonth(), fc.getExpiryYear());
							String ccNum = fc.getNumber();
							String ccNumCheck = null;
							// Track 2 holds the number between its first character and "=". For
							// ";1234567890123456=2512" the check value is "1234567890123456", and
							// when it differs from the parsed number the track 2 value is used.
							if (tracks[1] != null)
							{
								ccNumCheck = tracks[1].substring(1, tracks[1].indexOf("="));
							}

							if (ccNumCheck != null && !ccNumCheck.equals(ccNum))
							{
								log.logi("The cc number doesn't seem to match with the track 2 data.  Setting it to the track 2 version");
								ccNum = ccNumCheck;
							}

							String js = Utils.formatString(jsChargeCard, escapeJsString(resID), escapeJsString(name), escapeJsString(ccName), escapeJsString(ccExp), escapeJsString(ccNum), escapeJsString(tracks[1]));
							jsToCall = js;
							closeCCSwipeDialog();
						}
						else
						{
							log.loge("Error getting swipe.  Printer is not ready");
							log.loge("Printer.isReady returned:  %s", printer.isReady() ? "YES" : "NO");
							closeCCSwipeDialog();
							jsToCall = jsSwipeFailed;
							printer = null;
						}
					}
				}
				catch (Exception e)
				{
					closeCCSwipeDialog();
					log.loge("Error getting swipe:  " + e.toString());
					jsToCall = jsSwipeFailed;
					printer = null;
					chargeRunning = false;
				}

				// The result script is loaded on the UI thread through myApp; chargeRunning drops
				// afterwards on each path that reaches this point.
				final String jsToCall2 = jsToCall;
				
				try
				{
					Activity act = (Activity)myApp;
					act.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								wv.loadUrl(jsToCall2);
							}
							catch (Exception e)
							{
								log.loge("Error loading browser response:  %s", e.toString());
							}
						}
					}
					);
				}
				catch (Exception e)
				{
					log.loge("Error running on ui thread [%s]", e.toString());
				}
				
				chargeRunning = false;
			}
		};

		// Queued entry for readers that report back later; onBlueBambooConnected and the scan-card
		// result drain the queue.
		BlueBambooAction swipeAction = new BlueBambooAction();
		swipeAction.actionObject = wv;
		swipeAction.type = BBSwipe;
		swipeAction.actionString = null;
		swipeAction.time = System.currentTimeMillis();
		if(allowNSScan && n5scanAvailable && !nsscanSwipeCard)
		{
			log.logd("Enabling NSSCAN Charge Card");
			boolean bEnabled = MSRSecurity.enableSwipe(187, 35911);

			if(bEnabled)
			{
				showCCSwipeDialog("Swipe Card");
				nsscanSwipeCard = true;
			}
			else
			{
				showCCSwipeDialog("MSR Not Ready");
				nsscanSwipeCard = false;
			}
		}
		else
		{
			switch (swiper)
			{
				case USB:
				{
					bbActions.add(swipeAction);
					break;
				}
				case DPP350:
				{
					chargeThread.start();
					break;
				}
				// A ready printer charges at once. Otherwise a printer is created or reconnected,
				// and the request waits in bbActions until onBlueBambooConnected.
				case P25:
				{
					log.logi("Using P25 Printer");
					if (bbPrinter == null)
					{
						showCCSwipeDialog("Connecting to printer");
						log.logi("Printer object invalid.  Creating new one");
						bbPrinter = new BlueBamboo(log, myApp);
						bbPrinter.setBlueBambooListener(this);
					}
					else if (bbPrinter.isReady())
					{
						showCCSwipeDialog("Swipe Card");
						startCCTimer();
						
						log.logd("Charing card using P25");
						bbPrinter.chargeCard(wv);

						break;
					}
					else
					{
						showCCSwipeDialog("Connecting to printer");
						bbPrinter.connectToDevice();
					}

					log.logd("Printer name is [%s]", bbPrinter.getDeviceName());
					log.logd("Printer object created");
					bbActions.add(swipeAction);
					break;
				}
				// When the swiper is not connected, the message closes after two seconds and the
				// request is still queued.
				case UNIMAG:
				{
					log.logi("Using Unimag Swiper");
					if (unimagSupport.isConnected())
					{
						showCCSwipeDialog("Swipe Card");
						startCCTimer();
						log.logd("Charing card using Unimag");
						unimagSupport.startSwipeCard(wv);
					}
					else
					{
						showCCSwipeDialog("Swiper not connected");
						Thread delayThread = new Thread()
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
						};
						delayThread.start();
						bbActions.add(swipeAction);
					}
					break;
				}
				// CARDIO has no break and falls into default, which does nothing more.
				case CARDIO: 
				{
					bbActions.add(swipeAction);
				}
				default:
					break;
			}
		}

	}

	// methods for Bluebamboo reader interface
	@Override
	public void onBlueBambooSwipe(String track1,String track2,CreditCard cc,Object CallBackInfo)
	{
		// Called by the BlueBamboo reader with both tracks, a parsed card and the web view that
		// asked for the charge. Success needs both tracks; it sends ChargeCard with an empty
		// reservation id and name and a number checked against track 2. Without both tracks,
		// SwipeFailed is loaded and chargeRunning is cleared.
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
	    	// Expiry arrives as year then month; the substring swap plus "20" turns "1603" into
	    	// "032016", the same MMYYYY form that chargeCard builds.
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
	    	
	    	String js = Utils.formatString(jsChargeCard, "", "", escapeJsString(ccName), 
	    			escapeJsString(ccExp), escapeJsString(ccNum), escapeJsString(track2));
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

	/**
	 * Replays requests queued while the printer was connecting, oldest first. Entries more than 30
	 * seconds old, and any entry while bbPrinter is null, are dropped. BBPrint entries are printed
	 * through printText; BBSwipe entries restart the swipe countdown and charge into the stored
	 * web view.
	 */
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
					case BBPrint: // print
						printText(bbPrinter, action.actionString);
						break;
					case BBSwipe: // charge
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

	/**
	 * Clears the queue and drops bbPrinter so the next print or charge creates a new one, then
	 * closes any swipe dialog.
	 */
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
	
	/**
	 * Sends a flight search URI for the airline and number to an outside app through a custom
	 * action. When no activity resolves the intent, the user gets an alert instead. The
	 * TRACK_FLIGHT command passes fixed values.
	 */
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

	/**
	 * Non-cancelable alert that its Ok button closes; unlike the two-argument version, it is not
	 * stored.
	 */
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

	/**
	 * Stores the alert in updateAlert for updateSoftware. Without a button name the alert has no
	 * button and cannot be cancelled, so it stays until code dismisses it.
	 */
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

	/**
	 * With N5 scanning, this arms cmndScan so the next hardware scan is used. Otherwise an outside
	 * scanner app is launched if one resolves the intent, and its result returns through
	 * INTENT_BARCODE. If neither is available, nothing happens.
	 */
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
				startActivityForResult(intent, INTENT_BARCODE);
		}
	}
	
	private void processBarcodeResults(Intent intent)
	{
		String contents = intent.getStringExtra("SCAN_RESULT");
		log.logd("Contents are [%s]", contents);
		// Only "res_number=" results start a search; other content is logged and ignored.
		if(contents.matches("res_number=.+"))
		{
			String resNumber = contents.replace("res_number=", "");
			log.logd("Finding res by res number [%s]", resNumber);
			// Escape for use inside a double quoted javascript string
			resNumber = resNumber.replace("\\", "\\\\").replace("\"", "\\\"");
			// Backslashes are doubled before quotes are escaped. In the other order, the backslash
			// added in front of each quote would itself be doubled, turning 12"3 into 12\\"3
			// instead of 12\"3.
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
		startActivityForResult(intent, INTENT_VOICE_RECOGNITION);
	}

	// show a google map in a separate activity for the location specified
	public void showMap(String url)
	{
		log.logd("Going to show map from:  " + url);
		// Only an embed link with the expected prefix and suffix is converted: the query text
		// between them becomes a geo: search for a maps app. Other URLs are ignored.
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
	    	// isCheckingNet keeps a single check running at a time; checkInternetConnection clears
	    	// it when it returns. The network call runs on its own thread. When the check fails,
	    	// any earlier connection alert is cancelled before a new one is shown.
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
		// A threshold of 0 turns the check off. Speed in m/s times 2.236 gives mph: 10 m/s is
		// 22.36 mph, so with a threshold of 20 the in-motion mask is shown. overThreshold makes
		// each crossing call the page only once; a speed exactly at the threshold changes nothing.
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

	/**
	 * Static entry point for other classes; app is the instance set in onCreate.
	 */
	public static void onMessageReceived(String message)
	{
		app.processMessage(message);
	}
	
	/**
	 * Handles two XML message forms. A RefreshViewRequest made of ViewId elements refreshes those
	 * grids, forcing the volume to maximum for each view when ForceVolume=1. Any other text is
	 * read as a Message: its optional Speech is spoken, and if the message is under an hour old
	 * its Action type runs UPLOAD_LOGS, GPS_STATUS, EXECUTE_HOTKEY, RELOAD_APPLICATION or
	 * CLOSE_APPLICATION. Errors in the Message form are logged and the message is dropped.
	 */
	public void processMessage(final String message)
	{
		if(myApp == null)
			return ;
		
		Log.d("mVMDT", "Message is [" + message + "]");
		final mVMDT app = ((mVMDT)myApp);
		
		XMLParser xmlParser = new XMLParser(message);

		// Applied before parsing when MaxVolume is on and the user has not muted.
		if(gMaxVolume && !isMuted) //if maxvolume is on on the site, and we are not muted
	    {
     		log.logd("Setting Audio to MAX");
     		setMaxVolume();
	    }
		
		// The regex has to match the whole text and allows no whitespace between tags, so a
		// refresh request with line breaks or indentation is handled as a Message instead.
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
			// Collected views go on a stack and are refreshed in reverse order: ViewIds A then B
			// refresh B first. Each name passes through jsString before it enters the script.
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
						am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), AudioManager.FLAG_SHOW_UI);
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
					// These contains checks on the raw text skip the tag lookups when an element
					// is absent.
					if(message.contains("Speech"))
					{
						log.logd("mVMDT Found Speech in message");
						speech = XMLParser.GetTreeString(traverser, "Speech");
					}
					if(speech != null && speech.length() > 0) {
						speak(speech);
					}

					String time = XMLParser.GetTreeString(traverser, "Time", "0");
					// The message is acted on only if this time plus 3600000 ms is not earlier
					// than now. A time of 09:00 is still accepted at 10:00 and dropped at 10:01.
					long t = Utils.getTime(time);
					String action = "";
					if(message.contains("Action"))
					{
						log.logd("mVMDT Found Action in message");
						// The action type comes from the "type" attribute of the first Action
						// element in the document.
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
							// The GPS_STATUS reply carries the location and the speed converted to
							// mph the same way as onSpeed, or a not-found reply when there is no
							// fix. It is sent only to a sender with the expected suffix.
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
							// EXECUTE_HOTKEY: Alias, the RowData Fields XML, the TranslatedRowData
							// TranslatedFields XML and Params are flattened by removing newlines
							// and tabs and packed into two JSON objects. These go through jsString
							// into executeHotkeyByAlias, and the script is also echoed to replyTo
							// when one is given.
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
						    	// Does the same as the Reload menu item, on the UI thread.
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
							// finish leads to onDestroy, which logs out and kills the process.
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

	/**
	 * Applies the VMDT config XML; for each setting, a value present in the INI wins over the XML.
	 * It covers the refresh mode, voice control, swipe forwarding, speed threshold and message,
	 * and GPS frequency, and starts GPS if needed. It then runs the driver-login script and
	 * registers for messages by the chosen mode: send type 4 for polling, 5 with the stored push
	 * registration id, or 3 with the device's XMPP address after connecting.
	 */
	public void setVMDTConfig(String vmdtConfig){
		
		Node configNode;

		XMLParser xmlParser = new XMLParser(vmdtConfig);
		log.logd("Config is [%s]", vmdtConfig);
		// The Config element may be the root or a child.
		if(xmlParser == null || xmlParser.RootNode() == null || !xmlParser.RootNode().getNodeName().equals("Config"))
			configNode=xmlParser.FindChild("Config");
		else
		{
		    configNode=xmlParser.RootNode();
		}
		
		if(ini.Get("System", "RefreshType", "").length()==0)
			refreshType=XMLParser.GetTreeInt(configNode, "Refresh_Type", REFRESH_TYPE_POLL);
		else{
			String refresh = ini.Get("System", "RefreshType", "");
			if (refresh!=null && refresh.equalsIgnoreCase(REFRESH_TYPE_POLL_S))
				refreshType=REFRESH_TYPE_POLL;
			else if (refresh!=null && refresh.equalsIgnoreCase(REFRESH_TYPE_PUSH_S))
				refreshType=REFRESH_TYPE_PUSH;
			else if (refresh!=null && refresh.equalsIgnoreCase(REFRESH_TYPE_XMPP_S))
				refreshType=REFRESH_TYPE_XMPP;
		}


		if(ini.Get("Developer", "VoiceRecognition", "").length()==0){
			voiceRecognitionSupported=XMLParser.GetTreeString(configNode, "Voice_Control", "false").equalsIgnoreCase("true");
			if(voiceRecognitionSupported)
				runOnUiThread(new Runnable(){public void run(){
					browser.loadUrl("javascript:showVoiceButton()");
				}});
		}
		if(ini.Get("Developer", "SwipeEnabled", "").length()==0){
			swipeEnabled=XMLParser.GetTreeString(configNode, "SWIPE", "false").equalsIgnoreCase("true");
		}
		
		//----Getting GPS Settings from VMDTConfig ----
		
		xmlParser.FindChild("GPS");
		Node speedNode = xmlParser.FindChild("Speed_Threshold");
		if(speedNode!=null && ini.Get("System", "SpeedThreshold", "").length()==0){
			float sThresh = 0;
			// The threshold counts only when Enabled is "true"; otherwise it stays 0, which turns
			// speed checks off.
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
			// GPS is set up here only if no manager exists yet; the frequency is then passed to
			// the manager either way.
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
		
        if(refreshType==REFRESH_TYPE_POLL){
        	registerForMessages(siteID, driverID, "", 4);
        } else if(refreshType==REFRESH_TYPE_PUSH){
        	String regId = getSharedPreferences(C2DMReceiver.KEY, Context.MODE_PRIVATE).getString(C2DMReceiver.REGISTRATION_KEY, "");
        	registerForMessages(siteID, driverID, regId, 5);
        }else if(refreshType==REFRESH_TYPE_XMPP){
        	log.logd("Starting XMPP Connection");
        	xmppClient = new XMPPClient(log);
        	xmppClient.addXMPPListener(this);
        	xmppClient.threadId = "MainConnect";
        	String password = "hgts_"+deviceID+"@xmpp.vendor.example";
        	password = Utils.generateMD5Hash(password);
        	// XMPPRefreshTime is in minutes, 60 by default. The scheduler below reconnects on that
        	// period whenever the client reports it is not connected, with the first check run
        	// immediately.
        	xmppRefreshTimer = ini.GetInt("System", "XMPPRefreshTime", 60);
        	log.logd("Setting XMPP Re-Check time to: " + xmppRefreshTimer);
        	final String domain = ini.Get("System", "XMPPServer", "xmpp.vendor.example");
        	// XMPPEncryption=1 turns encryption on; any other value turns it off.
        	int encrypt = ini.GetInt("System", "XMPPEncryption", 0);
        	if(encrypt==1)
        		xmppClient.setEncryptionEnabled(true);
        	else
        		xmppClient.setEncryptionEnabled(false);
        	log.logd("Domain is [%s] password is [%s] username is [%s]", domain, "****", Utils.getDeviceId(this) + "@" + domain);
        	// 5222 is the standard XMPP client port; the login uses the device id at the
        	// configured domain.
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

	/**
	 * Sends a register DeviceMsgRequest as URL-encoded XML in the xmlsrc query of url +
	 * "service/device_msg", so url has to end with a slash, as setUrl makes it. The XML takes the
	 * site and parent ids from the siteID and driverID fields. On API 19 and below, https is
	 * rewritten to http before the request. The reply is only logged.
	 */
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
		if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT){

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
	
	/**
	 * Builds a new swipe dialog on the UI thread, showing displayTxt and a progress bar with a
	 * maximum of 40. startCCTimer advances the bar one step a second, so the dialog closes after
	 * about 40 seconds unless a result closes it first.
	 */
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
	
	/**
	 * Changes the text only while the dialog is showing; the check runs on the caller's thread
	 * before the change is posted.
	 */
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
	
	/**
	 * Timer-thread tick: at the maximum the dialog is closed; otherwise the bar advances by one on
	 * the UI thread. Errors are only logged.
	 */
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

	// updates the counter shown in the swipe dialog
	class UpdateTimeTask extends TimerTask {
		  public void run() {
			  updateCCSwipeDialogCounter();
		  }
	 }
	
	/**
	 * First tick after one second, then one tick every second; each call puts a new Timer in
	 * timer.
	 */
	public void startCCTimer(){
		  timer = new Timer();
		  timer.schedule(new UpdateTimeTask(),1000,1000);
		 
	}
	
	   /**
	    * Ends a swipe session: clears nsscanSwipeCard, disables the N5 swipe, cancels the
	    * countdown, and cancels the dialog on the UI thread. Later calls find the timer and dialog
	    * gone and only repeat the disableSwipe call.
	    */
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

	 /**
	  * XMPP text goes through the same static path as other messages.
	  */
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
	 /**
	  * Same pattern as uploadFailed: one connection check at a time, run on its own thread.
	  */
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
	 
	 /**
	  * In the background, the alert becomes a screen wake, a sound and a lock-screen notice. In
	  * the foreground it is a dialog stored in connectionAlert, which xmppConnected and
	  * xmppReconnected cancel.
	  */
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
		
	 
	 /**
	  * Both locks time out after 2000 ms and release themselves; nothing happens when the screen
	  * is already on.
	  */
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
	 
	 /**
	  * Interface states are only logged; the result depends solely on fetching the device config
	  * address within 5000 ms and getting non-empty content back. Errors while reading interface
	  * state are caught, so the fetch still runs. Each return clears isCheckingNet, and on API 19
	  * and below the fetch uses plain http.
	  */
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
		 if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT){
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
	 
	 /**
	  * True when the active network reports itself connected.
	  */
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

	/**
	 * Reports session usage as a bridge command. Data1 is bytes sent plus received divided by
	 * 1024, so 3072 bytes give 3.000000; EventTOD is the current time in yyyyMMdd-HH:mm:ss; Uptime
	 * is milliseconds since onCreate. The XML is URL-encoded into the xmlsrc query under url, and
	 * the reply is only logged.
	 */
	private void uploadDataUsage(){
		log.logd("Entered upload data usage");
		
		int uid = android.os.Process.myUid();
		final float kbUsage = 1024;
		log.logd("Getting traffic usage");
		long txSession = TrafficStats.getUidTxBytes(uid) - txData;
		long rxSession = TrafficStats.getUidRxBytes(uid) - rxData;
		long uptime = System.currentTimeMillis() - startTime;
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss", Locale.US);

		String xml = null;
		log.logd("Creating xml");
		try {
			xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><BridgeCommandRequest><SiteId>%s</SiteId><CommandType>22</CommandType><ParamStr>SITEID=%s,DEVICEID=%s,Data1=%f,EventCategory=4,EventType=100,EventTOD=%s,Uptime=%d,Info1=,Info2=,Str1=,</ParamStr></BridgeCommandRequest>"; 
			xml = String.format(xml, siteID,siteID, Utils.getDeviceId(this), (float)(txSession+rxSession)/kbUsage, sdf.format(new Date(System.currentTimeMillis())), uptime); 		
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

    /**
     * Disconnects XMPP and stops GPS, unless StartGPSWithoutLogin keeps it running with its user
     * cleared. It then sends an unregister DeviceMsgRequest on a background thread.
     */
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
    		log.logi("setting up user as nil in gps manager as gpsstartonload flag set");
    		if (gpsManager != null)
    			gpsManager.user = null;
    	}
    	
    	// unregsiter for device messages
        // for device messages support
    	String domain = "xmpp.vendor.example";
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><DeviceMsgRequest Type=\"unregister\"><SiteId>%s</SiteId><ParentId>%s</ParentId><SendId>%s@%s</SendId><ParentType>1</ParentType><SendType>3</SendType></DeviceMsgRequest>";
        
        // The XML is filled in before siteID and driverID are cleared below, so the request
        // carries the ids of the session being closed. When url is null, nothing is sent and the
        // ids are kept.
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
    
    /**
     * Null until GPS has been set up.
     */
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
	
    /**
     * Both this and setMaxVolume need MaxVolume=1; this one sets the stream without showing the
     * volume UI, and setMaxVolume shows it.
     */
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
    
    /**
     * Same sequence as setupGPS, but it also attaches the logged-in user to the new manager; the
     * same two-minute rule picks the starting location.
     */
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
            gpsServiceI = new Intent(this, GPSManager.class);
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
    
    /**
     * With StartGPSWithoutLogin off, GPS is built at login when uploads or speed checks are
     * configured. With it on, the running manager just receives the user.
     */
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
    
    /**
     * Splits the swipe text at "?", which ends each track, and takes the first two parts as track
     * 1 and track 2: "T1?T2?" gives "T1" and "T2". Success sends ChargeCard with an empty
     * reservation id and name. The expiry is swapped from YYMM when it is longer than two
     * characters, and the number is checked against track 2. Every path, exceptions included, ends
     * in closeCCSwipeDialog.
     */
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
                
                String js = Utils.formatString(jsChargeCard, "", "", escapeJsString(ccName), escapeJsString(ccExp), escapeJsString(ccNum), escapeJsString(track2));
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
    
    /**
     * The success text stays for two seconds before the dialog closes.
     */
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
        }.start();        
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
        }.start();        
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
            else if (!isFleetUrl(url))
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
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
            
        /**
         * Child dialogs use subclasses of this client too, so a page finishing in any of them also
         * runs ShouldSetDivs on the main browser.
         */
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
    
    /**
     * Chrome client for the main browser: it logs console output, optionally toasts it, answers
     * confirm() natively, and drives the page-load progress bar.
     */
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

        /**
         * Answers JavaScript confirm() with a native dialog: OK confirms, and Cancel or backing
         * out cancels, so the page's call gets an answer either way. Returning true tells the
         * WebView the dialog is handled here.
         */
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
            build.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialog)
                {
                   result.cancel();
                }
            });
              
            AlertDialog dialog = build.create();
            dialog.show();
            
            return true;       
        }
        
        /**
         * Below Honeycomb, browserProgress comes from the custom title. On later versions it is
         * fetched from the hcBrowserProgress menu item once the menu exists. The bar is shown
         * while a page loads and hidden at 100.
         */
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
    
    /**
     * Classifies flings using the class constants and only toasts and logs the direction;
     * returning false leaves the event unconsumed.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener 
    {
        
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            log.logd("this might be a fling");
            
            try
            {
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                
            
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
                {
                    Toast.makeText(myApp, "Left Swipe", Toast.LENGTH_SHORT).show();
                    log.logd("Left swipe");
                } 
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY))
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
}
