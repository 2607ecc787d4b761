package com.obrivio.mVMDT;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.WindowManager;
import android.webkit.WebView;
import com.obrivio.component.HWebWebView;
import com.obrivio.constants.FileConstants;
import com.obrivio.constants.IniConstants;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.ExchangeAction;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.IniParser;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMLParser;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.HTTPUtils;
import com.obrivio.utilities.Utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.w3c.dom.Node;

/**
 * Activity that hosts the WebView. At startup it fetches the device config from the server and
 * applies it to the browser, GPS, hardware and refresh settings.
 */
public class mVMDT extends FragmentActivity implements GPSManager.SpeedListener,
		BlueBamboo.BlueBambooListener, XMPPClient.XMPPListener, UnimagSupport.UnimagListener, ServiceConnection {
	
	private HWebWebView browser = null; 
	private Menu currentMenu = null;
	private RefreshThread refreshThread = null;
	private boolean gMaxVolume = false;
	
	public boolean voiceRecognitionSupported = false;
	
	private String speedThresholdMsg;

	private PowerManager.WakeLock wl = null;
	private boolean uploadGPSFlag = false;
	private boolean gpsStartOnLoad = false;
	private float speedThreshold;
	private int gpsUploadFrequency = 0;
	
	private static Context myApp = null;
	private static HWebLogging log = null;
	private static mVMDT app = null;
	
	
	public String deviceID = null;
	public String siteID = null;
	public String url = null;
	private IniParser ini;
	private AlertDialog updateAlert;
	private XMPPClient xmppClient;
	
	private IniConstants.Swipers swiper = null;
	private HWebWebViewClient wvClient = null;
	
	private boolean allowNSScan = false;
	private boolean n5scanAvailable = false;
	private boolean showConsole = false;
	private boolean showDevGroup = false;
	private boolean swipeEnabled = false;
	
	/**
	 * Background loop that asks the page to refresh each configured grid once every timeout
	 * milliseconds.
	 */
	private class RefreshThread extends Thread {
        public String grids;
		public boolean run = true;
        public long timeout = 0;
		
		public void run() {
			// Grid names are separated by a literal pipe. "a|b" refreshes two grids each cycle.
			String[] gridArray = grids.split("\\|");
			// The run flag is checked only after a full sleep, so stopping can lag by up to one
			// timeout. Exceptions, including interrupts, are swallowed, so an interrupt only cuts
			// the current sleep short.
			while ( run && timeout>0 ) {
				try {
					for ( final String grid : gridArray ) {
						// WebView calls must run on the UI thread, so each refresh is posted
						// there.
						runOnUiThread(new Thread(){
							@Override
							public void run() {
								String s = String.format("javascript:window.refreshGridWithoutAlert(\"%s\");",grid);
								browser.loadUrl(s);
								log.logd("calling [%s]", s);
							}
						});
					}										
					Thread.sleep(timeout);
				} catch ( Exception e ) {
				}
			}
		}
	}
	
	private HWEBJavascriptInterface jsInterface = null;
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
	
	
	private void setupBrowser() {
		// The splash page loads on the UI thread. The config fetch blocks on network and sleeps,
		// so it runs on its own thread.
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
			// The version name is URL-encoded because it goes into the request. It stays empty if
			// the lookup fails.
			version = URLEncoder.encode(getPackageManager().getPackageInfo(getPackageName(), 0).versionName, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (PackageManager.NameNotFoundException ename) {
			log.loge("Encoding error:  " + ename.toString());
			ename.printStackTrace();
		}

		// Format the config request
		String url = getString(R.string.DeviceConfigURL);
		String xml = getString(R.string.strDeviceConfigXML, deviceID, version, "Android", Build.VERSION.SDK_INT);
		String result = null;
		byte[] test = null;
		int counter = 0;
		// Tries the config request up to 5 times and sleeps 3 s after each empty reply, including
		// the last. The worst case is about 15 s of sleeping plus five request times.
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
		}
		
		XMLParser xmlParser = new XMLParser(result);
		Node traverser = null;
		// Accepts the reply either as the root element or as a child of it.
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
		// An error message takes priority over Enabled, and setup stops here.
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
		// Browser settings touch the WebView, so they are applied on the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				setBrowserSettings(browser); 
			}
		});
	
		// Adds a line break so the last config line is terminated.
		ini = new IniParser(config + '\n');
		String myURL = ini.Get("System", "MainURL");
		log.logi("Recieved main url [%s]",myURL);
		
		//****************  OPTIONS
		showDevGroup = ini.GetInt("Developer", "ShowDevGroup", 0) == 1;
		showConsole = ini.GetInt("Developer", "ShowConsoleMsg", 0) == 1;			
		speedThreshold = (float)ini.GetDouble("System", "SpeedThreshold", 0);
		voiceRecognitionSupported = ini.GetInt("Developer", "VoiceRecognition", 0) == 1;
		swipeEnabled = ini.GetInt("Developer", "SwipeEnabled", 0) == 1;
		// If the key is absent, the current message is kept.
		speedThresholdMsg = ini.Get("System", "SpeedThresholdMsg", speedThresholdMsg);

		ExchangeAction.getInstance().setTimeout(ini.GetInt("System", "ExchangeActionTimeout", 15));
		
		// The GPS upload flag comes from the XML reply, not from the INI config.
		uploadGPSFlag = XMLParser.GetTreeInt(traverser, "GPSEnabled", 0) == 1;
		gpsStartOnLoad = ini.GetInt("System", "StartGPSWithoutLogin", 0) == 1;

		gMaxVolume = ini.GetInt("System", "MaxVolume", 0) == 1;
		if ( gMaxVolume ) {
			// AUDIO
			log.logd("Setting Audio to MAX");
			setMaxVolume();
		}
		
		allowNSScan = ini.GetInt("System", "NSSCAN", 0)==1;
		int refreshTimeout = ini.GetInt("System", "GridRefreshFrequency", 0);
		String grids = ini.Get("System", "Grids");
		
		log.logd("Barcode setup done");
		
		
		if ( refreshTimeout>0 && grids != null && grids.length() > 0 ) {
			// Setup the grid refresh timeot
			refreshThread = new RefreshThread();
			refreshThread.run = true;
			refreshThread.timeout = refreshTimeout;
			// timeout is a long, so the multiply happens in long arithmetic. For example, 5
			// minutes becomes 300000 ms.
			refreshThread.timeout *= (1000*60); // Convert minutes to milliseconds
			refreshThread.grids = grids;
			refreshThread.start();
			
		}
		
		log.logd("Refresh Timer setting done");
		
		//***************  
		boolean disableZoom = ini.GetInt("System", "DisableZoom", 0)==1;
		if ( disableZoom ) {
			browser.getSettings().setBuiltInZoomControls(false);
			browser.getSettings().setSupportZoom(false);
		}
		log.logd("disable Zoom done");

		// KEEP Awake Stuff
		boolean keepAwake = ini.GetInt("System", "KeepAwake", 0)==1;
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
		if ( swiper == IniConstants.Swipers.USB ) {
			browser.setCCSwiperEnabled(true);
		} else {
			browser.setCCSwiperEnabled(false);
		}
		
		log.logd("Checking for new software");
		if ( newSoftware) {
			updateSoftware(ini);
		}
		log.logd("Done checking software");
		
		
		log.setLongFormat( ini.GetInt("Developer", "UseLongLogFormat", 0)==1 );

		
		// The screen-size orientation rule applies only when n5scan is unavailable.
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
					// The menu may not exist yet. In that case nothing is changed here.
					if ( currentMenu != null ) {
						log.logd("Show dev group is %b",showDevGroup);
						// Honeycomb and later use a separate dev group id.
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
		
		// Turning off upload only zeroes the frequency. GPS can still start below when a speed
		// threshold is set.
		if ( !uploadGPSFlag ) {
			log.logd("GPS Upload is disabled.  Setting upload frequency to 0");
			gpsUploadFrequency = 0;
		}

		if ( gpsStartOnLoad ) {
			log.logd("GPS - Received config flag to start gps without driver login");
			
			// Any non-zero frequency, negative included, starts GPS. A zero frequency starts it
			// only when a speed threshold is set.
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
		
		int dataUsageUploadTime = ini.GetInt("System", "DataUsageUploadTime", 0);
		if ( dataUsageUploadTime > 0 ) {
			// The first upload runs one interval after scheduling. For example, 30 means uploads
			// at 30, 60, 90 minutes and so on.
			ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(5);			
			scheduledThreadPool.scheduleAtFixedRate(new Runnable() {
			    public void run() {
			    	uploadDataUsage();
			    }
			}, dataUsageUploadTime, dataUsageUploadTime, TimeUnit.MINUTES);
		}
		
		
		// Captured as final so the thread below can use it.
		final String startUrl = myURL;
		
		new Thread(){
			public void run() {
				log.logd("Running URL");
				runInitialURL(startUrl);
			}
		}.start();
		log.logd("Loaded url");
	}

	
	/**
	 * Posts the load so it runs on the browser's UI thread, whatever thread calls this.
	 */
	private void runInitialURL( String url ) {
		final String initialURL = url;
		browser.post(new Runnable(){
			public void run() {
				log.logd("Running URL");
				browser.loadUrl(initialURL);
			}
		});
	}
	
	
	private void updateSoftware(IniParser ini) {
		String url = ini.Get("System", "UpdateLocation");
		log.logi("Updating software");
		
		if ( url == null || url.length()==0 ) {
			log.logi("Url is undefined.  Cannot update software.  Continuing");
			return;
		}
		
		// The alert is shown on the UI thread while the download blocks this thread.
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
			// Reads the version from the downloaded archive. If it equals the running version, the
			// server's new-software flag is cleared and nothing is installed.
			String currentVersion = getPackageManager().getPackageArchiveInfo(fileName, 0).versionName;
			if (currentVersion!=null && currentVersion.equals(getSoftwareVersion())) {
				// Clear the flag
                log.logi("Versions are the same going to clear the update flag and continue");
				String url1 = getString(R.string.DeviceConfigURL);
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


		// Only an archive with this app's package name and the same signer set reaches the
		// installer. Any other archive closes the alert and leaves the installed app running.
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
		
		// Request code 3 identifies the install result.
		startActivityForResult(intent,3);
		
		
	}
	
	private boolean isSignedAsInstalledPackage(String fileName) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(fileName, PackageManager.GET_SIGNATURES);
			// An archive that cannot be parsed, has a different package name, or has no signatures
			// is rejected before the installed package is read.
			if ( archive == null || !getPackageName().equals(archive.packageName) || archive.signatures == null || archive.signatures.length == 0 ) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if ( installed.signatures == null || installed.signatures.length == 0 ) {
				return false;
			}
			// Compares signer sets, so order and duplicate entries do not matter. Both sides were
			// checked non-empty above, so two unsigned packages never count as a match.
			return new HashSet<Signature>(Arrays.asList(archive.signatures)).equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
		} catch (Exception e) {
			log.loge("Error reading package signatures [%s]", e.toString());
			return false;
		}
	}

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
	
	public void setUrl() {
		// Works out the base URL only when url or siteID is still empty.
		if ( url==null || url.length()<=0 || 
			 siteID==null || siteID.length()<=0 ) {
		
			String myURL = browser.getUrl();
			
			// A trailing slash lets the captured group, which ends in "/", match a bare host URL
			// too.
			if( !myURL.endsWith("/"))
				myURL += "/";
			// "http." needs exactly one character after http, such as https. Group 1 is the scheme
			// and host up to the slash after the domain.
			Pattern p = Pattern.compile("(http.://.*\\.fleetserver\\.example/).*");
			Matcher m = p.matcher(myURL);
			// If there were several matches, the last one would win. A failed match leaves url
			// unchanged.
			while (m.find()) {
				log.logd("I found a match");
				url = m.group(1);
			}
	
			log.logi("URL is [%s] and site id is [%s]", url, siteID);
		}
	}

	private void checkXMPPlastSent() {
		log.logd("Getting Last XMPP Message Time");
		String lastReceived = "Last Received:  ";
		// Grab the last Time
		long lastReceivedTime = xmppClient.getLastMessageTime();

		// A time of 0 means no message has been received yet.
		lastReceived += ( lastReceivedTime==0 ) ? "NONE" : getDate( lastReceivedTime, "HH:mm:ss" );

		log.logd("XMPP " + lastReceived);
	}
	
	private String getDate(long milliseconds, String format)
	{
	    // Formats with the device's default locale and time zone.
	    SimpleDateFormat sdf = new SimpleDateFormat(format);
	    return sdf.format(milliseconds);
	}
}
