package com.obrivio.mVMDT;

import android.app.Activity;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.maps.model.LatLng;
import com.obrivio.TwoTech.MSRCardData;
import com.obrivio.TwoTech.PrinterNSScan;
import com.obrivio.component.HWebWebView;
import com.obrivio.constants.FileConstants;
import com.obrivio.structures.BlueBamboo;
import com.obrivio.structures.GPSManager;
import com.obrivio.structures.HWebLogging;
import com.obrivio.structures.IPCPrinter;
import com.obrivio.structures.IniParser;
import com.obrivio.structures.UnimagSupport;
import com.obrivio.structures.XMPPClient;
import com.obrivio.utilities.Utils;
import com.rensalix.n5library.printer.PrtActionRequest;
import com.rensalix.n5library.printer.PrtStatus;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class mVMDT extends FragmentActivity implements GPSManager.SpeedListener, BlueBamboo.BlueBambooListener, XMPPClient.XMPPListener, UnimagSupport.UnimagListener, ServiceConnection {

	private static GPSManager gpsManager;
	public Intent gpsServiceI;
	private GPSManager s;

	private HWebWebView browser;

	private static Context myApp;

	// Variables for credit card processing
	private boolean chargeRunning;
	public boolean nsscanSwipeCard;
	TextToSpeech tts;

	private BlueBamboo bbPrinter;
	private IPCPrinter printer;

	public String deviceID;

	private static HWebLogging log;
	private IniParser ini;

	// Whether or not custom title bar is supported
	private boolean customTitleSupported;

	private ProgressBar browserProgress;

	BroadcastReceiver mReceiver;

	public boolean cmndTestScan;

	public String nsScanResID;
	public String nsScanName;

	WebView jsWebView;

	private class GPSBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			log.logi("Checking Devices GPS Availability");
			boolean isEnabled = ((LocationManager) getSystemService("location"))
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
		int intersectCount = 0;
		for (int j = 0; j < vertices.size() - 1; j++) {
			if (rayCastIntersect(tap, vertices.get(j), vertices.get(j + 1))) {
				intersectCount++;
			}
		}

		return ((intersectCount % 2) == 1); // odd = inside, even = outside;
	}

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

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		log.logi("Service ON CONNECTED");
		GPSManager.MyBinder bin = (GPSManager.MyBinder) binder;
		s = bin.getService();

	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		log.logi("Service ON DISCONNECTED");
		s = null;
	}

	public void setcmndTestScan(boolean value) {
		this.cmndTestScan = value;
	}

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
			String cCVV2 = "";

			MSRCardData cardData = new MSRCardData(track1);
			gcName = cardData.mName;
			gcNum = cardData.getNumber();
			expDate = cardData.mExpDate;
			cCVV2 = cardData.getmRawTrack();

			if (gcName.isEmpty() || gcNum.isEmpty() || expDate.isEmpty()) {
				log.loge("No track Data");
				closeCCSwipeDialog();
				Toast.makeText(myApp, "NO DATA RECEIVED", Toast.LENGTH_SHORT).show();
			} else if (nsscanSwipeCard) {
				// charge the card
				String nStr = getString(R.string.ChargeCard);
				String jsToCall = Utils
						.formatString(nStr, nsScanResID,
								nsScanName, gcName, expDate, gcNum,
								cCVV2);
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

			cardData.ClearData();
		}

		nsscanSwipeCard = false;
		chargeRunning = false;

		closeCCSwipeDialog();
	}

	int mCurrentPosition;

	// Returns the bytes up to the next carriage return, or null if none is left
	private String getTrack(byte[] baData) {

		String sTrack = null;
		boolean bFindingTrack = true;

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

		log.logd("Track1: %s\n Track2: %s\n Track3: %s\n", track1, track2, track3);

	}

	private void scannedTicket(String data) {
		log.logd("Sending Barcode Data [%s]", data);
		
		try { 
			
			String nStr = getString(R.string.HardwareScan);

			String javas = Utils.formatString(nStr, data);
			final String jsToCall2 = javas;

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

	// Encodes a value for use inside a double-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
				sb.append(c);
			} else {
				sb.append(String.format("\\u%04x", (int) c));
			}
		}
		return sb.toString();
	}

	private void printBarcodeTextForNSScan(String data) {
		log.logd("Printing Barcode for NSScan is [%s]", data);
		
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
		tts.speak(stringToSay, TextToSpeech.QUEUE_FLUSH, null);
	}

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
}
