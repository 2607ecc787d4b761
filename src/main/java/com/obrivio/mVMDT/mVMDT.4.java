package com.obrivio.mVMDT;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.TrafficStats;
import android.speech.RecognizerIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import com.obrivio.TwoTech.BarcodeDebugDialog;
import com.obrivio.component.ChatDFragment;
import com.obrivio.component.HWebAboutScreen;
import com.obrivio.component.HWebConnections;
import com.obrivio.component.HWebWebView;
import com.obrivio.component.PrinterDebugDialog;
import com.obrivio.constants.FileConstants;
import com.obrivio.constants.IniConstants;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWEBJavascriptInterface;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.OnPostExecuteClickListener;
import com.obrivio.utilities.Utils;
import com.obrivio.utilities.VMDTHelper;
import com.obrivio.utilities.VoiceRecognitionUtility;
import com.obrivio.utilities.ZipUtilities;
import com.rensalix.n5library.MagneticStripeReader.MSRSecurity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * This is the main activity. It receives GPS speed, BlueBamboo printer, XMPP, Unimag swiper and
 * service connection callbacks.
 */
public class mVMDT extends FragmentActivity implements GPSManager.SpeedListener,
		BlueBamboo.BlueBambooListener, XMPPClient.XMPPListener, UnimagSupport.UnimagListener,
		ServiceConnection {

	/* A queued action to be performed on the BlueBamboo printer */
	public class BlueBambooAction {
		public Object actionObject;
		public String actionString;
		/**
		 * This is the time in milliseconds when the action was queued, and it is checked against a
		 * 30 second limit when the queue is drained.
		 */
		public long time;
		/**
		 * For type 2, actionObject holds a WebView.
		 */
		public int type;
	}

	private BlueBamboo bbPrinter;
	private UnimagSupport unimagSupport;
	public Intent gpsServiceI;

	/* VARIABLES */

	private static Context myApp;
	/**
	 * Static fields are shared by every instance of this activity.
	 */
	private static GPSManager gpsManager;
	private static HWebLogging log;
	private int gpsUploadFrequency;
	public String VMDTVersion;
	/* Urls */
	public String url;
	/* SITE IDs */
	public String siteID;
	/* Flags */
	private boolean allowNSScan;
	private boolean showDevGroup;
	private boolean n5scanAvailable;
	private boolean isMuted;
	private IniConstants.Swipers swiper;
	/* Bluebamboo variables */

	LinkedList<BlueBambooAction> bbActions;
	/* XMPP Client */
	private XMPPClient xmppClient;

	private HWebWebView browser;
	private Menu currentMenu;

	BarcodeDebugDialog bdd;
	private ImageView audioImageView;

	/**
	 * rxData and txData are byte baselines that logTrafficData subtracts from the per-UID totals.
	 */
	private long rxData;
	private long startTime;

	private long txData;
	private ChatDFragment chatFragment;

	private HWEBJavascriptInterface jsInterface;

	/*
	 * Zips the log folder and uploads it on a background thread
	 */
	private void backupDir(final boolean shouldShow, final String replyTo) {
		// The last-sent check runs only when an XMPP client exists.
		if (xmppClient != null) {
			checkXMPPlastSent();
		}
		logTrafficData();
		String serviceStatus = isServiceRunning() ? "GPS Service Is RUNNING"
				: "GPS Service Is NOT RUNNING";
		log.logi("isServiceRunning: " + serviceStatus);
		// Zipping and uploading run off the calling thread after a two second pause, so a menu tap
		// does not block the UI.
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

	private boolean isServiceRunning() {
		// Each call logs the service state, so callers that also log it produce two entries.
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
		// TrafficStats counts bytes per app UID, so the UID is what these calls take.
		int pid = android.os.Process.myUid();
		float kbUsage = 1024.0F;
		log.logd("Getting traffic usage");
		// Subtracting the txData and rxData baselines leaves only the bytes moved since they were
		// recorded. For example, 2048 sent plus 1024 received logs as 3072 / 1024 = 3.0.
		long txSession = TrafficStats.getUidTxBytes(pid) - txData;
		long rxSession = TrafficStats.getUidRxBytes(pid) - rxData;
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

	private void uploadFiles(final byte[] bytes, final boolean shouldShow,
			final String replyTo) {
		// The name is the device id, then a timestamp, then ".zip". "yyy" still prints the full
		// year, because SimpleDateFormat only shortens a year for a count of two.
		final String fileName = Utils.formatString("%s_%s.zip",
				Utils.getDeviceId(this),
				new SimpleDateFormat("yyyMMdd_HHmmss", Locale.US)
						.format(new Date(System.currentTimeMillis())));
		new Thread() {
			@Override
			public void run() {
				log.logi("Uploading file [%s]", fileName);
				final boolean uploaded = Utils.uploadFile(fileName, bytes, log, "");
				// myApp must be an Activity here, since runOnUiThread is only available on an
				// Activity.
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
						// An on-screen result takes precedence. The XMPP reply is sent only when
						// no dialog is shown and replyTo names an address in that domain. replyTo
						// must be non-null, and xmppClient must exist on this path.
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
		// Posting to the UI thread lets this be called from any thread, including the upload
		// thread.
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
	 * Back presses are consumed without calling super, so the back key never closes this activity.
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

		int group = 0;
		// Check if device is honeycomb
		if (android.os.Build.VERSION.SDK_INT >= 11) {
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
		// Scanner items appear only when the config allows them and an N5 scanner is available.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Set Checked box on MUTE button
		MenuItem checkable = menu.findItem(R.id.checkable_menu);
		// checkable_menu must exist in whichever menu was inflated, or findItem returns null here.
		checkable.setChecked(isMuted);
		log.logd("Started prepare menu");

		return true;
	}

	public void setMuteUnMuteVolume() {

		try {
			// Only setDisplayOptions checks for null. If getActionBar returns null, setCustomView
			// throws and the catch below logs it, and the volume is left unchanged.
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

				// Muting sets the music stream to 0 and unmuting sets it to its maximum.
				// FLAG_SHOW_UI shows the system volume panel.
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
	 * Cases that return true consume the item. The chat client and unknown items fall through to
	 * super.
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
					.replace("APPNAME", getString(R.string.app_name));
			aboutText = aboutText.replace("VMDT_VERSION", VMDTVersion);
			try {
				aboutText = aboutText.replace("VERSION", getPackageManager()
						.getPackageInfo(getPackageName(), 0).versionName);
			} catch (Exception e) {
				log.loge("Error getting version number:  " + e.toString());
			}
			aboutText = aboutText.replace("DEVICEID",
					Utils.getDeviceId(this));

			aboutText = aboutText.replace("LOADEDURL", browser.getUrl());
			text.setText(aboutText);
			text.setCompoundDrawablePadding(10);

			// GPS Status
			TextView txtGPSStatus = (TextView) dialog
					.findViewById(R.id.txtGPSSaveStatus);
			txtGPSStatus.setCompoundDrawablePadding(10);
			txtGPSStatus.setText("GPS Status:");

			LocationManager mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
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
			// The new mute state is the opposite of the item's current check, and it is applied to
			// the item before the volume changes.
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
			// Reload logs out and clears url and siteID first. GPS updates, the GPS service and
			// uploads are stopped before setupBrowser builds a new session.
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
				boolean bEnabled = MSRSecurity.enableSwipe(187, 35911);
				String swipeStatus = "";
				if (bEnabled == true) {
					swipeStatus = "Swipe Now";
				} else {
					swipeStatus = "MSR Not Ready";
				}
				Toast.makeText(myApp, swipeStatus, Toast.LENGTH_SHORT).show();
				// The swipe dialog and timer start only when the reader accepted the enable call.
				if (bEnabled == true) {
					showCCSwipeDialog("Swipe Now");
					startCCTimer();
				}
			}
			return true;

		case R.id.mnuPrntrAutoConf:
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
		case R.id.mnuChatClient:
			FragmentManager fm = getSupportFragmentManager();
			// The chat fragment is created once. The XMPP client set at creation stays attached
			// when it is shown again later.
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
		// Request codes are 1 for barcode results, 2 for draining the BlueBamboo queue, 4 for
		// voice recognition and 3 for a result whose cancellation closes the activity.
		switch (requestCode) {

		case 1:
			if (resultCode == RESULT_OK) {
				processBarcodeResults(data);
			}
			break;
		case 2:
			// process every queued bluebamboo action
			while (!bbActions.isEmpty()) {
				log.logd("Blue Bamboo actions is not emptry");
				BlueBambooAction action = bbActions.removeFirst();
				long thirtySeconds = 30000L;
				// skip actions older than 30 seconds or when no printer exists
				if ((action.time + thirtySeconds) > System.currentTimeMillis()
						&& bbPrinter != null) {
					switch (action.type) {
					case 2:
						WebView currentBrowserv = (WebView) action.actionObject;
						break;
					default:
						break;
					}
				}
			}
			break;
		case 4:
			if (resultCode == RESULT_OK) {

				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				Iterator<String> iterator = matches.iterator();
				while (iterator.hasNext()) {
					String match = (String) iterator.next();
					log.logd("Got a match:  [%s]", match);
					if ((match.startsWith("find red"))
							|| (match.startsWith("find reservation"))
							|| (match.startsWith("find reservations"))) {
						VoiceRecognitionUtility.ProcessVoiceCommand(match,
								browser);
						// This break leaves the while loop, so only the first recognised result
						// that matches a prefix is sent to the browser.
						break;
					}
				}
			}
			break;
		case 3:
			// Cancelling the activity started with request code 3 closes this activity.
			if (resultCode == Activity.RESULT_CANCELED) {
				finish();
			}
			break;
		default:
			break;
		};
	}
}
