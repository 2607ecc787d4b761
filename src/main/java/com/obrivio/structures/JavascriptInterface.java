/*
 * Bridges page script requests into the hosting application object, which the context is cast to.
 * Most methods log entry and exit, then either pass a query-string command such as LOAD_URL to
 * processCommand with Base64-encoded HTML, or hand a javascript: string to the parent browser.
 * Alert sound and delay are stored here and later read by beepStart, which runs a looping
 * ThreadBeep until beepStop is called. loadAndProcessTemplate stores script in app.jsToProcess for
 * processParam to fill in and run. Its JSON form records grid refresh parameters that
 * gridRefreshed reuses, and the HTML loads clear them.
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

/*
 * Class that is used by the JS and grid to call into Android code.
 */
public class JavascriptInterface {

    /**
     * Context given at construction; the first constructor casts it to mVMDT, so it must be that
     * application object.
     */
    Context mContext;
    /**
     * Copied by the second constructor only; ThreadBeep creates and releases its own local player
     * instead.
     */
    MediaPlayer mp;
    WebView wv;
    HWebLogging log;
    /**
     * Path or URL of the alert sound; setAlertSound rewrites it to the cached local file path, or
     * to an empty string when saving fails.
     */
    String alertSound;
    /**
     * Seconds between beeps, zero until setAlertDelay runs; beepStart multiplies it by 1000 to get
     * the thread's millisecond period.
     */
    int alertDelay;
    /**
     * Captured once when the class loads and used for the case-insensitive http check in
     * loadPersistentHTML.
     */
    static Locale defaultLocale = Locale.getDefault();
    long lastNotification = 0;
    /**
     * At most one beep thread is kept: beepStart reuses a running one and beepStop clears this
     * field.
     */
    ThreadBeep beepThread = null;
	mVMDT app;
	/**
	 * Set by the JSON form of loadAndProcessTemplate and cleared by the loadHTML methods and the
	 * plain loadAndProcessTemplate, so gridRefreshed acts only after a template load that carried
	 * grid info.
	 */
	GridRefreshParams gridRefreshParams;

    /**
     * Lets beepStart play even when its running-process check finds no match; set through
     * setPlayBeep.
     */
    boolean playBeep = false;

    /** Instantiate the interface and set the context */
    public JavascriptInterface(Context c, WebView webView, HWebLogging Log) {
        mContext = c;
        wv = webView;
        log = Log;
        // Throws ClassCastException unless the context is the mVMDT application object.
        app = (mVMDT) mContext;
    }

    /**
     * Builds a bridge for another WebView that shares sound settings, logger, app and grid refresh
     * parameters with an existing one; the beep thread and playBeep flag are not carried over, so
     * the new instance starts with neither.
     */
    public JavascriptInterface(WebView webView, JavascriptInterface ji) {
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

    public void beepStart() {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logd("Beep sound is: " + alertSound);

        boolean b = false;
        // Sound plays only when a running process with the app's name is found or playBeep is set,
        // and the app is not finishing.
        ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
        // The loop does not stop at the first match, so it walks the whole process list.
        for(int i = 0; i < procInfos.size(); i++) {
            if(procInfos.get(i).processName.equals("com.obrivio.mVMDT")) {
                b = true;
            }
        }
        if (b || playBeep) {
            if (app.finishing()) {
                log.logi("Process is finishing.  Will not play sound");
                
            }
            else {
	            // isPlaying reports shouldPlay, which stays true until stopBeep or the end of run,
	            // so a second beepStart while beeping keeps the old thread.
	            if (beepThread != null && beepThread.isPlaying()) {
	                log.logi("Beep thread is not null.  Not starting a new one");
	            }
	            else {
	                // Example: alertDelay 5 gives a 5000 ms period, from which ThreadBeep later
	                // subtracts the clip length.
	                beepThread = new ThreadBeep(alertDelay * 1000, alertSound);
	                beepThread.start();
	            }
	            log.logi(mContext.getString(R.string.lgLeftAndroid));
            }
        }
    }

    public void beepStop() {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi("Beep Stop called.  Stopping any beeping activity");
        // Nulling the field after stopBeep lets the next beepStart create a fresh thread; stopBeep
        // also resumes app audio.
        if (beepThread != null) {
	        beepThread.stopBeep();
	        beepThread = null;
        }
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }
    
    public void clearLoginInfo() {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	log.logi("Clearing login info");
    	// With siteID null, the next updateDivs call takes its setup branch again.
    	app.siteID = null;
    	app.driverID = null;
    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /** Loads the given Template and title in the application */
    public void loadHTML(String HTML, String title, int width,
            int ViewGravity, int waitDelay) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        // -1 asks for centred layout; other values are passed through as gravity flags.
        if (ViewGravity == -1) { ViewGravity = Gravity.CENTER;}

        // Null or blank HTML is ignored entirely, leaving gridRefreshParams untouched.
        if (HTML != null && HTML.trim().length() > 0) {
        	gridRefreshParams = null;
            // The markup is Base64 encoded from platform-default bytes so characters such as & and
            // = in it cannot split the query string.
            app.processCommand(String.format("LOAD_URL?html=%s&title=%s&width=%d&alignment=%d&wait_delay=%d",
            		Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, ViewGravity, waitDelay), wv);
        }

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /**
     * Same as loadHTML plus a zoom_density parameter; loadTemplate calls it with width -1 and zoom
     * -1.
     */
    public void loadHTML2(String HTML, String title, int width,
            int ViewGravity, int waitDelay, int zoomDensity) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        if (ViewGravity == -1) { ViewGravity = Gravity.CENTER;}

        if (HTML != null && HTML.trim().length() > 0) {
        	gridRefreshParams = null;
            app.processCommand(String.format("LOAD_URL?html=%s&title=%s&width=%d&alignment=%d&wait_delay=%d&zoom_density=%d",
            		Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, ViewGravity, waitDelay, zoomDensity), wv);
        }

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void loadPersistentHTML(String HTML, String title, int width,
            int ViewGravity, int waitDelay, int zoomDensity, int clearExisting) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        if (ViewGravity == -1) { ViewGravity = Gravity.CENTER;}

        if (HTML != null && HTML.trim().length() > 0) {
            gridRefreshParams = null;
            //check to see if this is a html or a url
            if (HTML.toLowerCase(defaultLocale).startsWith("http")) {
                app.processCommand(String.format("LOAD_PERSISTENT_URL?url=%s&title=%s&width=%d&alignment=%d&wait_delay=%d&zoom_density=%d&clear_existing=%d",
                        Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, ViewGravity, waitDelay, zoomDensity, clearExisting), wv);
            }
            else {
                app.processCommand(String.format("LOAD_PERSISTENT_URL?html=%s&title=%s&width=%d&alignment=%d&wait_delay=%d&zoom_density=%d&clear_existing=%d",
                        Base64.encodeToString(HTML.getBytes(), Base64.DEFAULT), title, width, ViewGravity, waitDelay, zoomDensity, clearExisting), wv);
            }
        }

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /** Loads the given Javascript on parent browser */
    public void loadOnParentBrowser(String javascript) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	
        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);
        // Only the text logout(), ignoring case, triggers app logout, and the script is still sent
        // to the parent afterwards.
        if (javascript.equalsIgnoreCase("logout();")) {
        	app.logout();
        }
        // The child browser is closed before the script is sent, a step loadOnParentBrowser2
        // skips.
        app.closeChildBrowser();
        app.loadOnParentBrowser("javascript:" + javascript);

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

     public void loadOnParentBrowser2(String javascript) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);
        // Neither checks for logout nor closes the child browser, so the template helpers below
        // use this while the child dialog stays open.
        app.loadOnParentBrowser("javascript:" + javascript);

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /** Close the persistent Browser*/
    public void closePersistantBrowser() {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	
        app.closePersistentBrowser();

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void hidePersistantBrowser() {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        app.hidePersistentBrowser();

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void showPersistantBrowser() {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        app.showPersistentBrowser();

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /** Prints the given template text */
    public void printText(String Text) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	
        app.printTemplateText(Text);

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    /** 
     * Queue an exchange action for the server.
     */
    public void queueExchangeAction(String action) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi("Queueing exchange action [%s]", action);
        try {
            // The whole action becomes the xmlsrc value; if UTF-8 encoding threw, the raw action
            // would be used.
            action = URLEncoder.encode(action, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace(); 
        }
        // Requests are queued on the shared ExchangeAction singleton rather than sent here.
        ExchangeAction.getInstance().addExchangeAction(String.format("%s/service/exchange_action?xmlsrc=%s", app.url, action));
        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }
    /** Support functionality to send command to the device */
    public void sendToDevice(String command) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
        log.logi(mContext.getString(R.string.lgProcessingCommand), command);
        // The command string goes to processCommand unchanged, targeting this bridge's WebView.
        app.processCommand(command, wv);

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void setAlertDelay(String delay) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        // Null, empty or the script value undefined fall back to 5 seconds; other non-numeric text
        // makes Integer.valueOf throw NumberFormatException to the caller.
        if (delay == null || delay.length() == 0 || delay.equalsIgnoreCase("undefined")) {
            log.loge("Alert delay undefined defaulting to 5 seconds");
            alertDelay = 5;
        }
        else {
            alertDelay = Integer.valueOf(delay);
        }

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void setAlertSound(String Sound) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        alertSound = Sound;
        log.logd("Alert sound is [%s]", alertSound);
        // make sure that the sound file is locally saved
        String fileName = FileConstants.CacheDir + Utils.getLastPathComponent(alertSound);
        File f = new File(fileName);
        // An existing cached file is reused without downloading again.
        if (!f.exists()) {
            String baseUrl = app.url;
            byte[] b;

            if (!alertSound.startsWith("http")) {
                b = HTTPUtils.readUrl(baseUrl + alertSound, log);
            }
            else {
                b = HTTPUtils.readUrl(alertSound, log);
            }

            try {
                FileOutputStream fos = new FileOutputStream(fileName);
                fos.write(b);
                fos.flush();
                fos.close();
                alertSound = fileName;
            }
            catch (Exception e) {
                log.loge(mContext.getString(R.string.lgFileWriteError), e.toString());
                f.delete();
                alertSound = "";
            }
        }
        else {
            alertSound = fileName;
        }
    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void setDriverID(String ID) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        app.driverID = ID;

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void setPlayBeep(boolean PlayBeep) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	playBeep = PlayBeep;
    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void showMap(String url) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

        log.logd("Going to show map from:  " + url);
        if (url.startsWith("http://maps.google.com/")) {
            Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                    Uri.parse(url));
            app.startActivity(intent);
        }

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void showToast(String toast) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	
    	Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void swipeCard() {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));

    	// Both the reservation id and the name are sent as a single space.
    	app.processCommand(String.format("CHARGE_CARD?res_id=%s&name=%s",
    			" ", " "), wv);

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void updateDivs() {
	    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
	
	    	// Setup runs only when the server url or site id is missing; otherwise the call does
	    	// nothing, not even the exit log.
	    	if (app.url == null || app.url.length() <= 0 || app.siteID == null || app.siteID.length() <= 0) {
	    		app.setUrl();
	    		log.logd("Setting Device flag");
                wv.loadUrl(app.getString(R.string.SET_DEVICE_FLAG));
                wv.loadUrl(app.getString(R.string.SET_DRIVER_ID));
                wv.loadUrl(app.getString(R.string.BEEP_SOUND));
                wv.loadUrl(app.getString(R.string.BEEP_DELAY));
                // After the four resource scripts run in this WebView, its back history is
                // cleared.
                wv.clearHistory();
	    	log.logi(mContext.getString(R.string.lgLeftAndroid));
	    	}
    }

    public void closeChildBrowser() {
		log.logi(mContext.getString(R.string.lgEnteredAndroid));

		app.closeChildBrowser();

		log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void setDeviceInfo(String driverId, String siteId) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	
    	app.driverID = driverId;

        // WebView calls are posted to the UI thread, so this method returns before any of the
        // scripts run.
        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Asks the page to call back setAppInfo, which fills siteID, url and version.
                wv.loadUrl("javascript:window.HudAndrd.setAppInfo(window.getAppInfo(true))");
                log.logd("About to set Sound info using js [%s] and [%s]", app.getString(R.string.BEEP_SOUND),
                        app.getString(R.string.BEEP_DELAY));
                wv.loadUrl(app.getString(R.string.BEEP_SOUND));
                wv.loadUrl(app.getString(R.string.BEEP_DELAY));
                log.logd("Finished setting sound info");
                // Stays empty if the package lookup fails, and that empty string is still passed
                // to loadUrl.
                String jsSetDeviceInfo = "";
                try {
                    // The SetDeviceInfo resource is a format string filled with platform name, SDK
                    // level, app version name and device id, in that order.
                    jsSetDeviceInfo = String.format(app.getString(R.string.SetDeviceInfo), "Android", Build.VERSION.SDK_INT,
                            mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName, Utils.getDeviceId(app));
                }
                catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                wv.loadUrl(jsSetDeviceInfo);

                wv.loadUrl(app.getString(R.string.jsGetVMDTConfig));
            }
        });

        log.logi(mContext.getString(R.string.lgLeftAndroid));
    	
    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void setAppInfo(String JSONInfo) {
        try {
            // A missing key throws JSONException and keeps fields set before it: a missing server
            // keeps the new siteID but the old url and version.
            JSONObject jObj = new JSONObject(JSONInfo);
            app.siteID = jObj.getString("siteId");
            app.url = "https://" + jObj.getString("server") + "/";
            app.VMDTVersion = jObj.getString("version");
        }
        catch (JSONException e) {
            log.loge("Error parsing json:  %s", e.toString());
        }
        log.logi("App Info:  [%s]  [%s]  [%s]", app.siteID, app.url, app.VMDTVersion);
    }

    public void setVMDTConfig(String VMDTConfig) {
    	log.logi(mContext.getString(R.string.lgEnteredAndroid));
    	log.logd("VMDT config is [%s]", VMDTConfig);

    	app.setVMDTConfig(VMDTConfig);

    	log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void findReservations(String gridId, String filter) {
		log.logi(mContext.getString(R.string.lgEnteredAndroid));

        // jsFindRes is a resource format string taking the grid id, then the filter.
        app.loadOnParentBrowser(mContext.getString(R.string.jsFindRes, gridId, filter));

        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void logHTML(String html) {
        log.logd("HTML is [" + html + "]");
    }

    public void logout() {
        app.logout();
    }

    /**
     * Loads the template with the passed alias, and then runs the jsToRun javascript on that
     * divResult.
     * @param alias - alias of the template to load
     * @param jsToRun - javascript to run once template is loaded.
     */
    public void loadAndProcessTemplate(String alias, String jsToRun) {
        log.logd("Entered android [%s] [%s]", alias, jsToRun);
        // The script waits in app.jsToProcess until processParam fills %PARAMS% and runs it.
        app.jsToProcess = jsToRun;
        // Clearing stops gridRefreshed from asking for a refresh of an earlier grid template.
        gridRefreshParams = null;
        // The alias is escaped because it sits inside single quotes in the script.
        loadOnParentBrowser2(String.format("window.HudAndrd.loadTemplate(window.loadTemplate('%s'));", mVMDT.escapeJsString(alias)));
        log.logd("Leaving Android");
    }

    /**
     *
     * @param alias - Alias of the template to load
     * @param jsToRun - Javascript to run once template is loaded
     * @param json - data to pass into the template to load
     */
    public void loadAndProcessTemplate(String alias, String jsToRun, String json) {
        log.logd("Entered android [%s] [%s] [%s]", alias, jsToRun, json);
        app.jsToProcess = jsToRun;
        String data = null;

        // Json has the grid name and res id in the format
        // {"grid": "gridName", "resId": 1234, "data": {"data"}}
        // make sure json is valid
        try {
            JSONObject jObj = new JSONObject(json);
            // A missing grid or resId throws here, before a new GridRefreshParams is made, so the
            // previous parameters stay and data remains null.
            log.logd("Grid name [%s], Res Id [%s]", jObj.getString("grid"), jObj.getString("resId"));
            gridRefreshParams = new GridRefreshParams();
            gridRefreshParams.alias = alias;
            gridRefreshParams.gridId = jObj.getString("grid");
            gridRefreshParams.resId = jObj.getString("resId");
            if (jObj.has("data")) {
                data = jObj.getString("data");
            }
        }
        catch (JSONException e) {
            log.loge("Caught an error converting json:  " + e.toString());
            e.printStackTrace();
        }

        // An empty data string is treated as absent, so the plain template is loaded.
        if (data != null  && data.length() != 0) {
            loadOnParentBrowser2(String.format("window.HudAndrd.loadTemplate(window.loadTemplateWithData('%s', '%s'));", mVMDT.escapeJsString(alias), mVMDT.escapeJsString(data)));
        }
        else {
            loadOnParentBrowser2(String.format("window.HudAndrd.loadTemplate(window.loadTemplate('%s'));", mVMDT.escapeJsString(alias)));
        }
    }

    /**
     * Asks the parent browser to reload the refresh template while the child dialog is showing.
     */
    public void gridRefreshed() {
        // Nothing happens unless the last template load carried grid info and the child dialog is
        // on screen.
        if (gridRefreshParams != null) {
            if (app.childWVDialog != null && app.childWVDialog.isShowing()) {
                loadOnParentBrowser2(String.format("window.HudAndrd.loadRefreshTemplate('%s', '%s', '%s');",
                        mVMDT.escapeJsString(gridRefreshParams.alias), mVMDT.escapeJsString(gridRefreshParams.gridId), mVMDT.escapeJsString(gridRefreshParams.resId)));
            }
        }
    }

    public void loadRefreshTemplate(String template) {
        // childWVDialog must be non-null; only a focused view whose class is exactly WebView, not
        // a subclass, receives the template. The local wv hides the field, so this bridge's
        // WebView is not touched.
        View v = app.childWVDialog.getCurrentFocus();
        if (v != null && v.getClass() == WebView.class) {
            WebView wv = (WebView) v;
            wv.loadDataWithBaseURL("command://", template, "text/html", "utf-8", null);
        }

    }

    /**
     * Run the js that has %PARAMS% replaced with the data passed in.
     * @param params - The data to insert into the js
     */
    public void processParam(String params) {
        // jsToProcess must be non-null; every %PARAMS% is replaced, e.g. show(%PARAMS%) with 12
        // gives show(12). The script runs through loadOnParentBrowser, which closes the child
        // browser, and is then reset to empty.
        app.jsToProcess = app.jsToProcess.replace("%PARAMS%", params);
        loadOnParentBrowser(app.jsToProcess);
        app.jsToProcess = "";
    }

    /**
     * Load Template into the popup dialog
     * @param template - HTML to load into the popup dialog
     */
    public void loadTemplate(String template) {
        // The child browser is closed before the new HTML is loaded centred, with width and zoom
        // passed as -1.
        closeChildBrowser();
        loadHTML2(template, "", -1, Gravity.CENTER, 0, -1);
    }

    public void setGPSRunOnParentBrowser(String javascript) {
        log.logi(mContext.getString(R.string.lgEnteredAndroid));

        log.logi(mContext.getString(R.string.lgLoadOnParentBrowser), javascript);
        if (javascript.equalsIgnoreCase("logout();")) {
            app.logout();
        }
        app.closeChildBrowser();

        // The location is read on the calling thread and captured for the UI-thread runnable; when
        // it is null, all four values become empty strings.
        final Location loc = app.getGPSInfo();

        app.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String lat = "", longitude = "", heading = "", speed = "";
                if (loc != null) {
                    lat = "" + loc.getLatitude();
                    longitude = "" + loc.getLongitude();
                    heading = "" + loc.getBearing();
                    speed = "" + loc.getSpeed();
                }
                String jsSetCurrentPos = app.getString(R.string.jsSetCurrentPos);
                // jsSetCurrentPos takes latitude, longitude, speed, then heading.
                jsSetCurrentPos = String.format(jsSetCurrentPos, lat, longitude, speed, heading);

                // The position script is sent before the caller's script.
                app.loadOnParentBrowser(jsSetCurrentPos);
                app.loadOnParentBrowser("javascript:" + javascript);
            }
        });

        log.logi(mContext.getString(R.string.lgLeftAndroid));
    }

    public void setLogin(String json) {
        log.logd("JSON is [%s]", json);
        // A JSONException from parsing or from the User constructor only prints a stack trace and
        // leaves the current user unchanged.
        try {
            JSONObject jObj = new JSONObject(json);
            User user = new User(jObj);
            log.logd("User is [%s]", user);
            app.setUser(user);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loops the clip until stopBeep clears shouldPlay; run also clears it on exit, including after
     * an error, so isPlaying then reports false.
     */
    class ThreadBeep extends Thread {
        long wait = 0;
        boolean shouldPlay = true;
        String alertSound;

        public ThreadBeep(long delay, String alert) {
            this.wait = delay;
            alertSound = alert;
        }

        public boolean isPlaying() {
            return shouldPlay;
        }

        @Override
        public void run() {
            // The notification is raised before the sound starts, even if playback later fails.
            app.createNotification();
            MediaPlayer mp = null;
            try {
                app.stopAudio();
                AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                // With a wired headset plugged in, audio is switched to in-call mode with
                // speakerphone on; stopBeep turns speakerphone off again.
                if (audioManager.isWiredHeadsetOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                    audioManager.setSpeakerphoneOn(true);
                }
                app.maxVolume();
                mp = new MediaPlayer();
                mp.setDataSource(this.alertSound);
                mp.prepare();
                // The wait becomes the gap after each play: a 5000 ms period with a 1200 ms clip
                // sleeps 3800 ms, and a clip longer than the period gives 0, so no sleep.
                wait =  wait - mp.getDuration();
                if (wait < 1) {wait = 0;}

                // A change made by stopBeep is seen at the next loop check, after the current
                // sleep ends.
                while (shouldPlay) {
                    mp.start();
                    if (wait > 0) {
                        sleep(wait);
                    }
                }
            }
            catch (Exception e) {
                log.loge("Caught error playing sound:  " + e.toString());
            }
            finally {
                // The player is released on every exit path, normal or failed.
                if (mp != null) {mp.release();}
            }
            Log.i("mVMDT", "Done beeping");
            this.shouldPlay = false;
        }

        public void stopBeep() {
            // Only the flag is cleared here; the thread ends on its own at its next check, while
            // app audio is resumed at once.
            this.shouldPlay = false;
            app.startAudio();
            AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn()) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
            }
        }
    }
}
