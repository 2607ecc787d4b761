/*
 * Connects the web page's JavaScript to the hosting app. Each @JavascriptInterface method either
 * writes shared state on the app object (site, driver, server URL, user, config), hands a command
 * string to app.processCommand along with this interface's WebView, or loads javascript: URLs into
 * the parent, child or persistent browser. setAlertSound caches a sound file and setAlertDelay
 * sets the period; beepStart then loops that sound on a ThreadBeep until beepStop. Templates take
 * a round trip: loadAndProcessTemplate stores a follow-up script in app.jsToProcess and asks the
 * page for the template, and processParam later fills in and runs that script. gridRefreshParams
 * carries the alias, grid and reservation ids between these calls so gridRefreshed can request a
 * refresh while the child dialog is showing.
 */
package com.obrivio.structures;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import com.obrivio.constants.FileConstants;
import com.obrivio.mVMDT.R;
import com.obrivio.mVMDT.mVMDT;
import com.obrivio.utilities.HTTPUtils;
import com.obrivio.utilities.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HWEBJavascriptInterface {
    Context mContext;
    mVMDT app;
    long lastNotification = 0;
    /**
     * When true, beepStart plays even if the running-process check finds nothing.
     */
    boolean playBeep = false;
    HWebLogging log;
    WebView wv;
    MediaPlayer mp;
    /**
     * Holds the page-supplied URL or relative path until setAlertSound replaces it with the cached
     * file path, or with an empty string after a bad name or a write failure.
     */
    String alertSound;
    /**
     * Only one beep loop runs per interface: beepStart reuses this thread while it reports
     * playing, and beepStop clears it.
     */
    ThreadBeep beepThread = null;
    /**
     * Seconds between alert starts; beepStart multiplies by 1000, so 5 gives a 5000 ms period.
     */
    int alertDelay;
    /**
     * Set only by the three-argument loadAndProcessTemplate, cleared by every HTML load, and
     * restored by loadTemplate; gridRefreshed does nothing while it is null.
     */
    GridRefreshParams gridRefreshParams;
    /**
     * Read once when the class loads and used only for lower-casing in loadPersistentHTML.
     */
    static Locale defaultLocale = Locale.getDefault();

    public HWEBJavascriptInterface(Context c, WebView webView, HWebLogging Log){
        mContext = c;
        wv = webView;
        log = Log;
        // The context must be the mVMDT instance itself, because the cast throws
        // ClassCastException for any other context.
        app = (mVMDT) mContext;
    }

    /**
     * Builds an interface for a second WebView that shares the context, app, logger, sound
     * settings and grid refresh state of an existing one. playBeep and beepThread are not copied,
     * so the new object starts with playBeep false and no beep thread.
     */
    public HWEBJavascriptInterface(WebView webView, HWEBJavascriptInterface ji) {
        mContext = ji.mContext;
        mp = ji.mp;
        alertSound = ji.alertSound;
        alertDelay = ji.alertDelay;
        wv = webView;
        log = ji.log;
        lastNotification = ji.lastNotification;
        app = ji.app;
        gridRefreshParams = ji.gridRefreshParams;
    }

    /**
     * Plays only when the app is not finishing and either a running process has exactly this app's
     * package name or playBeep is set. If neither condition holds, the method returns without
     * logging that it is leaving.
     */
    @JavascriptInterface
    public void beepStart() {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logd("Beep sound is: " + alertSound);
        boolean b = false;
        ActivityManager activityManager = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // The loop does not stop at the first match; b ends up true if any listed process has the
        // name.
        for(int i = 0; i < procInfos.size(); i++) {
            if(procInfos.get(i).processName.equals("com.obrivio.mVMDT")) b = true;
        }

        if (b || playBeep) {
            if(app.finishing()) {
                log.logi("Process is finishing.  Will not play sound");
            } else {
                // isPlaying stays true until stopBeep runs or run() ends, so a thread that has
                // finished is replaced by a new one.
                if (beepThread != null && beepThread.isPlaying()) {
                    log.logi("Beep thread is not null.  Not starting a new one");
                } else {
                    log.logi("Was Told To Start BEEP - Setting Up To Play");
                    beepThread = new ThreadBeep(alertDelay * 1000, alertSound);
                    beepThread.start();
                }

                log.logi(mContext.getString(R.string.lgLeftAndroid));
            }
        }
    }

    /**
     * stopBeep only clears the loop flag and restores audio, so the sound that is playing finishes
     * on its own. Clearing the field lets the next beepStart create a fresh thread.
     */
    @JavascriptInterface
    public void beepStop() {
        log.logi("Beep Stop called.  Stopping any beeping activity");
        if (beepThread != null) {
            beepThread.stopBeep();
            beepThread = null;
        }
    }

    @JavascriptInterface
    public void clearLoginInfo() {
        log.logi("Clearing login info");
        // With siteID null, the next updateDivs call runs its full re-initialisation.
        app.siteID = null;
        app.driverID = null;
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /**
     * Blank or null HTML only logs. Otherwise the HTML is Base64-encoded with the platform charset
     * and sent as a LOAD_URL command, while title is inserted as it is. An alignment of -1 becomes
     * Gravity.CENTER. Clearing gridRefreshParams stops gridRefreshed from requesting a template
     * for content that has been replaced.
     */
    @JavascriptInterface
    public void loadHTML(String HTML, String title, int width, int alignment, int waitDelay) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        if (alignment == -1) alignment = Gravity.CENTER;
        if (HTML != null && HTML.trim().length() > 0) {
            gridRefreshParams = null;
            app.processCommand(String.format("LOAD_URL?html=%s&title=%s&width=%d&alignment=%d&wait_delay=%d", Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, alignment, waitDelay), wv);
        }
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    @JavascriptInterface
    public void loadHTML2(String HTML, String title, int width, int alignment, int waitDelay, int zoomDensity) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        if (alignment == -1) alignment = Gravity.CENTER;
        if (HTML != null && HTML.trim().length() > 0) {
            gridRefreshParams = null;
            app.processCommand(String.format("LOAD_URL?html=%s&title=%s&width=%d&alignment=%d&wait_delay=%d&zoom_density=%d", Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, alignment, waitDelay, zoomDensity), wv);
        }
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /*
    loadPersistentHTML@
		Purpose:
			Loads html, or a url when the text starts with "http", into the persistent browser.
    */
    @JavascriptInterface
    public void loadPersistentHTML(String HTML, String title, int width, int alignment, int waitDelay, int zoomDensity, int clearExisting) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        if (alignment == -1) alignment = Gravity.CENTER;
        if (HTML != null && HTML.trim().length() > 0) {
            gridRefreshParams = null;
            // The lower-cased copy is used only for the test, and the original text is what gets
            // encoded. "http" and "https" both match and are sent under url instead of html, still
            // Base64-encoded.
            if (HTML.toLowerCase(defaultLocale).startsWith("http")) {
                app.processCommand(String.format("LOAD_PERSISTENT_URL?url=%s&title=%s&width=%d&alignment=%d&wait_delay=%d&zoom_density=%d&clear_existing=%d", Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, alignment, waitDelay, zoomDensity, clearExisting), wv);
            } else {
                app.processCommand(String.format("LOAD_PERSISTENT_URL?html=%s&title=%s&width=%d&alignment=%d&wait_delay=%d&zoom_density=%d&clear_existing=%d", Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, alignment, waitDelay, zoomDensity, clearExisting), wv);
            }
        }
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /*
    loadOnParentBrowser@
		Purpose:
			This will encapsulate the javascript sent to it in the 'javascript' parameter with 'javascript'
			and load the data in the parent browser.

		Parameters:
			javascript - string value that is contains the javascript to process.

    */
    @JavascriptInterface
    public void loadOnParentBrowser(String javascript) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);

        // Only an exact, case-insensitive "logout();" triggers app.logout, so "logout()" is just
        // run as a script. The child browser is then closed before the script reaches the parent,
        // logout or not.
        if (javascript.equalsIgnoreCase("logout();")) {
            app.logout();
        }
        app.closeChildBrowser();
        app.loadOnParentBrowser("javascript:" + javascript);
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /*
    loadOnParentBrowser2@
		Purpose:
			This will encapsulate the javascript sent to it in the 'javascript' parameter with 'javascript'
			and load the data in the parent browser.  Unlike the loadOnParentBrowser the child dialog window
			will not be closed by this call.

		Parameters:
			javascript - string value that is contains the javascript to process.

    */
    @JavascriptInterface
    public void loadOnParentBrowser2(String javascript) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);

        app.loadOnParentBrowser("javascript:" + javascript);
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }
    /*
    loadOnChildBrowser@
		Purpose:
			This will encapsulate the javascript sent to it in the 'javascript' parameter with 'javascript'
			and load the data in the child browser.

		Parameters:
			javascript - string value that is contains the javascript to process.

    */
    @JavascriptInterface
    public void loadOnChildBrowser(String javascript) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);

        app.loadOnChildBrowser("javascript:" + javascript);
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /**
     * The page calls these three by their exact method names, so renaming any of them breaks
     * existing page scripts.
     */
    @JavascriptInterface
    public void closePersistantBrowser() {
        log.logi("Close Persistent Browser");
        app.closePersistentBrowser();
    }
    @JavascriptInterface
    public void hidePersistantBrowser() {
        log.logi("hidePersistantBrowser");
        app.hidePersistentBrowser();
    }
    @JavascriptInterface
    public void showPersistantBrowser() {
        log.logi("showPersistantBrowser");
        app.showPersistentBrowser();
    }
    @JavascriptInterface
    public void printText(String Text) {
        log.logi("printText");
        /*
            Text is the html to print.
         */
        app.printTemplateText(Text);
    }
    @JavascriptInterface
    public void queueExchangeAction(String action) {
        log.logi("Queueing exchange action [%s]", action);

        // Turns spaces into '+' and escapes reserved characters, so "a b&c" becomes "a+b%26c" and
        // cannot split the xmlsrc query value. UTF-8 is a charset every Java platform must
        // support, so the catch does not run in practice.
        try {
            action = URLEncoder.encode(action, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The URL is built from the server base that setAppInfo stores in app.url and is queued on
        // the shared ExchangeAction instance rather than sent here.
        ExchangeAction.getInstance().addExchangeAction(String.format("%s/service/exchange_action?xmlsrc=%s", app.url, action));
    }
    /*
    sendToDevice@
		Purpose:
			Hands the given command string to the app's command processor.
     */
    @JavascriptInterface
    public void sendToDevice(String command) {
        log.logi(mContext.getString(R.string.lgProcessingCommand), command);

        app.processCommand(command, wv);
    }

    @JavascriptInterface
    public void setAlertDelay(String delay) {
        log.logi("setAlertDelay");
        // Null, empty or "undefined" (the text a page sends for an unset variable) all default to
        // 5 seconds. Any other value is parsed as whole seconds, and non-numeric text throws
        // NumberFormatException from Integer.valueOf, leaving the old delay in place.
        if (delay == null || delay.length() == 0 || delay.equalsIgnoreCase("undefined")) {
                log.loge("Alert delay undefined defaulting to 5 seconds");
                alertDelay = 5;
        } else {
            alertDelay = Integer.valueOf(delay);
        }
    }

    /*
    setAlertSound@
		Purpose:
			This function is used to tell the device what the alert sound is.

		Parameters:
			Sound - string value of sound to play.  This would be a url or a path relative to the app url.
    */
    @JavascriptInterface
    public void setAlertSound(String Sound) {
        log.logi("Set Alert Sound");

        alertSound = Sound;
        log.logd("Alert sound is [%s]", alertSound);

        //setup sound file path
        String soundName = Utils.getLastPathComponent(alertSound);
        // A name with a slash, or equal to "." or "..", would not map to a single file directly
        // inside the cache directory. Such names are refused, and alertSound is emptied so no path
        // is kept.
        if (soundName != null && (soundName.contains("/") || soundName.equals(".") || soundName.equals(".."))) {
            log.loge("Alert sound file name is not a plain file name [%s]", soundName);
            alertSound = "";
            return;
        }
        String fileName = FileConstants.CacheDir + soundName;
        log.logd("Set Alert File Name %s", fileName);
        //create / download audio only if it does not exist on handset.
        File f = new File(fileName);
        // Each file name is downloaded only once: a file that is already cached is reused even if
        // the server copy has changed. A relative sound is appended to app.url, which setAppInfo
        // always ends with "/".
        if(!f.exists()) {
            log.logi("Alert Sound File Not Found - Creating It");
            String baseUrl = app.url;
            log.logd("Base url is %s", baseUrl);
            byte[] b;
            if (!alertSound.startsWith("http")) {
                b = HTTPUtils.readUrl(baseUrl + alertSound, log);
            } else {
                b = HTTPUtils.readUrl(alertSound, log);
            }
            try {
                FileOutputStream fos = new FileOutputStream(fileName);
                fos.write(b);
                fos.flush();
                fos.close();
                alertSound = fileName;
            } catch (Exception e) {
                log.loge(mContext.getString(R.string.lgFileWriteError), e.toString());
                f.delete();
                alertSound = "";
            }
        } else {
            log.logi("Alert Sound File Exists - Setting From File");
            alertSound = fileName;
        }
    }

    @JavascriptInterface
    public void setDriverID(String ID) {
        log.logi("setDriverID");
        app.driverID = ID;
    }

    @JavascriptInterface
    public void setPlayBeep(boolean PlayBeep) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        playBeep = PlayBeep;
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    @JavascriptInterface
    public void showMap(String url) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logd("Going to show map from:  " + url);
        if (url.startsWith("http://maps.google.com/")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            app.startActivity(intent);
        }
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }
    @JavascriptInterface
    public void showToast(String toast) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /**
     * Sends blank single-space values so the CHARGE_CARD command still carries both res_id and
     * name keys.
     */
    @JavascriptInterface
    public void swipeCard() {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        app.processCommand(String.format("CHARGE_CARD?res_id=%s&name=%s", " ", " "), wv);
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    @JavascriptInterface
    public void updateDivs() {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        // Runs only when the server URL or the site id is missing or empty. It then has the app
        // set its URL, loads the four script URLs held in string resources, and clears the
        // back/forward history so Back cannot return to earlier pages.
        if (app.url == null || app.url.length() <= 0 || app.siteID == null || app.siteID.length() <= 0) {
            app.setUrl();
            log.logd("Setting Device flag");
            wv.loadUrl(app.getString(R.string.SET_DEVICE_FLAG));
            wv.loadUrl(app.getString(R.string.SET_DRIVER_ID));
            wv.loadUrl(app.getString(R.string.BEEP_SOUND));
            wv.loadUrl(app.getString(R.string.BEEP_DELAY));

            //Clear the history.
            wv.clearHistory();
            log.logi(mContext.getString(R.string.lgLeftAndroid));
        }
    }
    /*
    closeChildBrowser@
		Purpose:
			This will close the child window

    */
    @JavascriptInterface
    public void closeChildBrowser() {
        log.logi("Closing Child Browser");
        app.closeChildBrowser();
    }
    /*
    setDeviceInfo@
		Purpose:
			This function is used to set the driver id and to ask the page for the app,
			sound, device and config info.

		Parameters:
			driverId: ID of driver
            siteId: ID of site
    */
    @JavascriptInterface
	public void setDeviceInfo(String driverId, String siteId) {
	    // Stores driverId at once but queues all WebView work on the UI thread. Bridge methods are
	    // called off that thread, and WebView calls must run on it. siteId is not used.
	    app.driverID = driverId;

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Scripts load in this order: app info first (the page answers through setAppInfo
                // on this interface), then beep sound and delay, then device info, then config.
                wv.loadUrl("javascript:window.HudAndrd.setAppInfo(window.getAppInfo(true))");

                //Ask for the beep sound and delay.
                log.logd("About to set Sound info using js [%s] and [%s]", app.getString(R.string.BEEP_SOUND), app.getString(R.string.BEEP_DELAY));
                wv.loadUrl(app.getString(R.string.BEEP_SOUND));
                wv.loadUrl(app.getString(R.string.BEEP_DELAY));
                log.logd("Finished setting sound info");

                String jsSetDeviceInfo = "";
                try {
                    // The SetDeviceInfo resource is a format string with four placeholders, filled
                    // in order with platform name, SDK level, app version name and device id. If
                    // the package lookup fails, the string stays empty and the config request
                    // still runs after it.
                    jsSetDeviceInfo = String.format(app.getString(R.string.SetDeviceInfo),
                            "Android",
                            Build.VERSION.SDK_INT,
                            mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName,
                            Utils.getDeviceId(app));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                wv.loadUrl(jsSetDeviceInfo);
                wv.loadUrl(app.getString(R.string.jsGetVMDTConfig));
            }
        });
        log.logi(mContext.getString(R.string.lgLeftAndroid));
        log.logi(mContext.getString(R.string.lgLeftAndroid));
	}
    /*
    setAppInfo@
		Purpose:
			This function is used to set the site id, server url and version of the app

		Parameters:
			JSONInfo - JSON Object that contains the application info.
			{
				"siteId":"",
				"server":"",
				"version":""
			}
	*/
    @JavascriptInterface
    public void setAppInfo(String JSONInfo) {
        try
        {
            // Fields are assigned in order, so a missing key stops part-way. For example, with
            // siteId present but no server, siteID changes while url and VMDTVersion keep their
            // old values. Malformed JSON changes nothing.
            JSONObject jObj = new JSONObject(JSONInfo);
            app.siteID = jObj.getString ("siteId");
            app.url = "https://" + jObj.getString("server") + "/";
            app.VMDTVersion = jObj.getString ("version");
        }
        catch (JSONException e)
        {
            log.loge("Error parsing json:  %s", e.toString());
        }

        log.logi("App Info:  [%s]  [%s]  [%s]", app.siteID, app.url, app.VMDTVersion);
    }

    /*
    setVMDTConfig@
		Purpose:
			This function passes the application configuration to the app.

		Parameters:
			VMDTConfig - JSON Object that contains the application configurations.
    */
    @JavascriptInterface
    public void setVMDTConfig(String VMDTConfig) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logd("VMDT config is [%s]", VMDTConfig);
        app.setVMDTConfig(VMDTConfig);
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }


    /**
     * Loops the alert sound until shouldPlay is cleared, and plays the bundled default alert once
     * if any step fails. shouldPlay is written from the bridge thread by stopBeep and read by this
     * thread's loop.
     */
    class ThreadBeep extends Thread{
		/**
		 * Starts as the full period in milliseconds; run() turns it into the pause that follows
		 * each start.
		 */
		long wait = 0;
        boolean shouldPlay = true;
		String alertSound;
		
		public ThreadBeep(long delay, String alert) {
			this.wait = delay;
			alertSound = alert;
            log.logd("Told To Set Alert TO: %s", alertSound);
		}

        public boolean isPlaying() {
            return shouldPlay;
        }

		@Override
		public void run() {

			// createNotification runs each time a beep thread starts, before any sound setup.
			app.createNotification();
			MediaPlayer mp = null;

			//The try catch plays the default alert once if the predefined sound can't be played.
			try {
			    log.logd("Starting To Play Audio Alert Named: %s", alertSound);
                // mute audio streams
                app.stopAudio();
                AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                // With a wired headset, in-call mode plus speakerphone sends the alert to the
                // speaker. stopBeep later switches speakerphone off again.
                if (audioManager.isWiredHeadsetOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                }

                //Set the volume to the max
                app.maxVolume();

				mp = new MediaPlayer();
				mp.setDataSource(alertSound);
				mp.prepare();

				//The wait between plays is the delay minus the length of the sound.
				wait = wait - mp.getDuration();

				//If we end up with a 0 or negitive number just set it to 0.
				if (wait < 1) wait = 0;

                // Example: a 5000 ms delay and a 1200 ms sound give wait 3800, so playback
                // restarts about every 5 s. A 6000 ms sound gives -1000, which is clamped to 0.
                // Calling start on a completed player plays it again from the beginning. A stop
                // request takes effect only after the current sleep.
                while (shouldPlay) {
                    mp.start();
                    if (wait > 0) sleep(wait);
                }
			} catch (Exception e) {
				// Reached on any exception from audio setup, setDataSource, prepare or an
				// interrupted sleep. The default sound plays once, and the loop does not run.
				log.loge("Caught error playing sound:  " + e.toString());
				log.logi("Starting to Play Default Alert Instead");
				MediaPlayer defaultAlert = MediaPlayer.create(mContext, R.raw.defaultalert);
				// The default player releases itself when it completes; the finally block only
				// releases the looping player.
				defaultAlert.setOnCompletionListener(MediaPlayer::release);
				defaultAlert.start();
			} finally {
				if (mp != null) mp.release();
			}

			Log.i("mVMDT", "Done beeping");
			// Cleared here as well, so beepStart treats a thread that ended through the error path
			// as not playing and starts a new one.
			shouldPlay = false;
		}

		/**
		 * Does not interrupt the thread or stop the player; run() sees the cleared flag on its
		 * next loop check. This method also undoes the muting done in run.
		 */
		public void stopBeep() {
            shouldPlay = false;
            // unmute audio streams
            app.startAudio();
            AudioManager audioManager = (AudioManager)app.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn()) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            }
		}
	}

    @JavascriptInterface
    public void findReservations(String gridId, String filter) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        // jsFindRes is a format resource filled with gridId and filter, in that order, and run in
        // the parent browser without closing the child.
        app.loadOnParentBrowser(mContext.getString(R.string.jsFindRes, gridId, filter));
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    @JavascriptInterface
    public void logHTML(String html) {
        log.logd("HTML is [" + html + "]");
    }

    @JavascriptInterface
    public void logout() {
        app.logout();
    }

    /**
     * Stores jsToRun for processParam and clears refresh state, then asks the parent page for the
     * template by alias. The alias is escaped because it sits inside a single-quoted JS literal.
     * loadOnParentBrowser2 keeps the child dialog open.
     */
    @JavascriptInterface
    public void loadAndProcessTemplate(String alias, String jsToRun) {
        log.logd("Entered android [%s] [%s]", alias, jsToRun);

        app.jsToProcess = jsToRun;
        gridRefreshParams = null;
        loadOnParentBrowser2(String.format("window.HudAndrd.loadTemplate(window.loadTemplate('%s'));", mVMDT.escapeJsString(alias)));
        log.logd("Leaving Android");
    }
    /*
    loadAndProcessTemplate@
		Purpose:
			Parameters:
                alias - name of template to load.
                jsToRun - javascript to run after the template has been loaded
                json - json string that contains the grid id, the reservation id and optional data
                            for the template.
    */
    @JavascriptInterface
    public void loadAndProcessTemplate(String alias, String jsToRun, String json) {
        log.logd("Entered android [%s] [%s] [%s]", alias, jsToRun, json);

        app.jsToProcess = jsToRun;
        String data = null;
        // "grid" and "resId" are read in the log call before the params object is created. If
        // either key is missing, gridRefreshParams keeps its previous value and data stays null.
        // For {"grid":"g1","resId":"42"}, params are set and the plain template is requested.
        try {
            JSONObject jObj = new JSONObject(json);
            log.logd("Grid name [%s], Res Id [%s]", jObj.getString("grid"), jObj.getString("resId"));
            gridRefreshParams = new GridRefreshParams();
            gridRefreshParams.alias = alias;
            gridRefreshParams.gridId = jObj.getString("grid");
            gridRefreshParams.resId = jObj.getString("resId");

            if (jObj.has("data")) data = jObj.getString("data");
        } catch (JSONException e) {
            log.loge("Caught an error converting json:  " + e.toString());
            e.printStackTrace();
        }

        // An empty "data" string counts as absent, so only non-empty data selects
        // loadTemplateWithData.
        if (data == null || data.length() == 0) {
            loadOnParentBrowser2(String.format("window.HudAndrd.loadTemplate(window.loadTemplate('%s'));", mVMDT.escapeJsString(alias)));
        } else {
            loadOnParentBrowser2(String.format("window.HudAndrd.loadTemplate(window.loadTemplateWithData('%s', '%s'));", mVMDT.escapeJsString(alias), mVMDT.escapeJsString(data)));
        }
    }

    @JavascriptInterface
    public void gridRefreshed() {
        // Does nothing unless a three-argument template load recorded params and the child dialog
        // is showing. It then calls the page's refresh function with the escaped alias, grid id
        // and reservation id.
        if (gridRefreshParams == null) return;
        if(app.childWVDialog != null && app.childWVDialog.isShowing()){
            loadOnParentBrowser2(String.format("window.HudAndrd.loadRefreshTemplate('%s', '%s', '%s');", mVMDT.escapeJsString(gridRefreshParams.alias), mVMDT.escapeJsString(gridRefreshParams.gridId), mVMDT.escapeJsString(gridRefreshParams.resId)));
        }
    }

    @JavascriptInterface
    public void loadRefreshTemplate(String template) {
        // Only a focused view whose class is exactly WebView is replaced; a subclass or any other
        // view leaves the dialog unchanged. The local wv shadows the field, so this interface's
        // own WebView is not touched.
        View v = app.childWVDialog.getCurrentFocus();
        if (v != null && v.getClass() == WebView.class) {
            WebView wv = (WebView)v;
            wv.loadDataWithBaseURL("command://", template, "text/html", "utf-8", null);
        }
    }

    @JavascriptInterface
    public void processParam(String params) {
        // String.replace substitutes every %PARAMS%. The script then runs in the parent after the
        // child is closed. Emptying the store means a second call runs an empty script.
        app.jsToProcess = app.jsToProcess.replace("%PARAMS%", params);
        loadOnParentBrowser(app.jsToProcess);
        app.jsToProcess = "";
    }

    @JavascriptInterface
    public void loadTemplate(String template) {
        closeChildBrowser();
        // loadHTML2 clears gridRefreshParams, so the value is saved and restored around the call
        // to keep gridRefreshed working for the template now shown.
        GridRefreshParams refreshParams = gridRefreshParams;
        loadHTML2(template, "", -1, Gravity.CENTER, 0, -1);
        gridRefreshParams = refreshParams;
    }

    @JavascriptInterface
    public void setGPSRunOnParentBrowser(final String javascript) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);

        if (javascript.equalsIgnoreCase("logout();")) {
            app.logout();
        }
        app.closeChildBrowser();
        final Location loc = app.getGPSInfo();

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lat = "";
                String longitude = "";
                String heading = "";
                String speed = "";

                // Without a fix, all four values are empty strings. Otherwise numbers are
                // formatted as text, e.g. a speed of 12.5 becomes "12.5". The format receives them
                // in the order latitude, longitude, speed, heading.
                if (loc != null) {
                    lat = "" + loc.getLatitude();
                    longitude = "" + loc.getLongitude();
                    heading = "" + loc.getBearing();
                    speed = "" + loc.getSpeed();
                }

                String jsSetCurrentPos = app.getString(R.string.jsSetCurrentPos);
                jsSetCurrentPos = String.format(jsSetCurrentPos, lat, longitude, speed, heading);

                app.loadOnParentBrowser(jsSetCurrentPos);

                app.loadOnParentBrowser("javascript:" + javascript);
            }
        });
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    @JavascriptInterface
    public void setGPSRunOnChildBrowser(final String javascript) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);

        final Location loc = app.getGPSInfo();

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lat = "";
                String longitude = "";
                String heading = "";
                String speed = "";

                if (loc != null) {
                    lat = "" + loc.getLatitude();
                    longitude = "" + loc.getLongitude();
                    heading = "" + loc.getBearing();
                    speed = "" + loc.getSpeed();
                }

                String jsSetCurrentPos = app.getString(R.string.jsSetCurrentPos);
                jsSetCurrentPos = String.format(jsSetCurrentPos, lat, longitude, speed, heading);

                app.loadOnChildBrowser(jsSetCurrentPos);

                app.loadOnChildBrowser("javascript:" + javascript);
            }
        });

        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    @JavascriptInterface
    public void setLogin(String json) {
        log.logd("JSON is [%s]", json);
        // A JSONException thrown anywhere in this block, including malformed input, leaves the
        // app's current user unchanged and only prints the stack trace.
        try {
            JSONObject jObj = new JSONObject(json);
            User user = new User(jObj);
            log.logd("User is [%s]", user);
            app.setUser(user);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
