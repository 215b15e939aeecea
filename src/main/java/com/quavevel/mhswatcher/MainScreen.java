/*
 * Hosts the app's UI as local HTML pages inside an XWalkView. Page script reaches native features
 * through a JSInterface bridge registered as "Android": it can read and write shared preferences,
 * query Wi-Fi and device details, launch other activities and apps, and manage notification
 * alarms. onCreate opens either the EULA page or the index page, depending on the EULA version
 * stored in preferences; the bridge's acceptEula stores that version so a later launch opens the
 * index. Java calls back into the page by loading "javascript:" URLs on resume, on back, and when
 * the player chooser returns. selectPlayer and writeLogToFile store their arguments in fields
 * first, so that the later activity-result and permission callbacks can use them.
 */
package com.quavevel.mhswatcher;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.widget.Toast;

import com.appsee.Appsee;
import com.instabug.library.Instabug;
import com.quavevel.mhswatcher.activities.MyMediaFolderViewActivity;
import com.quavevel.mhswatcher.activities.MyMediaUpnpBrowserActivity;
import com.quavevel.mhswatcher.utils.SimpleUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkHttpAuthHandler;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkSettings;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class MainScreen extends Activity {
    /**
     * While false, onRestart skips c2dmCheckRegistration entirely.
     */
    private boolean enablePns = false; // enables the C2DM registration check on restart

    /**
     * Request code for the UPnP player chooser started by selectPlayer; onActivityResult acts only
     * on this code.
     */
    private static final int RESULT_BROWSE_UPNP = 0;

    /**
     * Set once in onCreate; used in the user agent string and returned by getAppVer.
     */
    private String mAppVer;
    /**
     * Set by selectPlayer before the chooser starts, and read in onActivityResult when the user
     * picks local playback. Null until selectPlayer has run.
     */
    private String mMediaUrl;
    private String mMediaMime;
    /**
     * Set only by getDeviceInfo while Wi-Fi is enabled; otherwise it keeps its earlier value, and
     * String.format prints a null one as "null".
     */
    private String ipAddress;
    private XWalkView mWebView;
    private NetgearApplication app;
    /**
     * Log text from script, held here so writeToFile can still reach it after the permission
     * callback returns.
     */
    private String mLog;

    /**
     * Compared as a string with the stored "acceptedEulaVersion". A missing pref reads as "",
     * which sorts before "2", so the EULA shows; a stored "2" compares equal, so it does not.
     */
    private static final String eulaVersion = "2";

    // Request code for the external storage permission
    private static final int REQUEST_EXTERNAL_STORAGE = 1;

    // Web UI reference widths used to compute the initial scale
    private static final int WEBUI_WIDTH_portrait = 480;
    /**
     * Worked example for an xlarge portrait display 800 px wide: 800 * 100.0 / 480 = 166.67, and
     * scaleScreen rounds this up to an initial scale of 167.
     */
    private static final int WEBUI_WIDTH_landscape = 720;

    /**
     * Forwards every result to the XWalkView first so requests the view started itself get their
     * answers; only the UPnP chooser code is then handled here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mWebView.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case RESULT_BROWSE_UPNP:
                if (resultCode == RESULT_OK) {
                    // Any value other than "local" is pasted verbatim between the brackets of the
                    // script call, so it must already be valid script array content.
                    String uuid = data.getStringExtra("services");
                    String js;

                    if (uuid.compareTo("local") == 0) {
                        // play media locally
                        if (mMediaUrl.isEmpty() == false && mMediaMime.isEmpty() == false) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setDataAndType(Uri.parse(mMediaUrl), mMediaMime);
                            startActivity(i);
                        }

                        // The page is told local playback was chosen whether or not a viewer was
                        // launched above.
                        js = "g_moduleManager.get('mymedia_view').selLocalPlayer()";
                        mWebView.load("javascript:" + js, null);
                    }
                    else {
                        // play media on remote device
                        js = "g_moduleManager.get('mymedia_view').selRemotePlayer([" + uuid + "])";
                        mWebView.load("javascript:" + js, null);
                    }
                }
                break;
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the window is created with this theme.
        setTheme(R.style.AppTheme);
        super.onCreate(savedInstanceState);
        Log.d("ACWatcher", "Main.onCreate()");

        setContentView(R.layout.mainscreen);

        // Installs with a known installer and other installs report to different Appsee keys
        if(getPackageManager().getInstallerPackageName("com.quavevel.mhswatcher") != null){
            Appsee.start("YOUR_APPSEE_RELEASE_KEY");
        }else{
            Appsee.start("YOUR_APPSEE_DEBUG_KEY");
        }

        mWebView = (XWalkView) findViewById(R.id.mainwebview);
        // The page can be inspected remotely only in a debuggable build.
        XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        mAppVer = Globals.GetAppVersionName(this);
        // Runs before the first page load so an xlarge device starts at the computed scale.
        scaleScreen();

        XWalkSettings webSettings = mWebView.getSettings();
        webSettings.setSupportZoom(false); // disable the +/- zoom buttons
        // Prefixes the stock agent with "MHS-WA/", the version name and a space, so requests from
        // the page carry the app version.
        webSettings.setUserAgentString("MHS-WA/" + mAppVer + " " + webSettings.getUserAgentString());
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Captured once here, so the anonymous clients below keep this value for the life of the
        // activity, even after acceptEula runs.
        final Boolean showEula = prefs.getString("acceptedEulaVersion", "").compareTo(eulaVersion) < 0;

        String url = showEula ? "file:///android_asset/Corermd/eula.html" : "file:///android_asset/Corermd/index.html";
        // Registered before load so scripts on the very first page can already call the bridge.
        mWebView.addJavascriptInterface(new JSInterface(this), "Android");
        mWebView.load(url, null);
        mWebView.setResourceClient(new XWalkResourceClient(mWebView) {
            @Override
            public void onReceivedHttpAuthRequest(XWalkView view,
                            XWalkHttpAuthHandler handler,
                            String host,
                            String realm) {
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // let the web view load every URL itself
                return false;
            }
        });
        mWebView.setUIClient(new XWalkUIClient(mWebView) {

            // Shows the loading overlay for every page load on the index run. On the EULA run both
            // views keep their layout visibility.
            @Override
            public void onPageLoadStarted(XWalkView view, String url) {
                super.onPageLoadStarted(view, url);
                if(!showEula) {
                    findViewById(R.id.loading_screen).setVisibility(View.VISIBLE);
                    findViewById(R.id.mainwebview).setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
                super.onPageLoadStopped(view, url, status);
                if(!showEula) {
                    findViewById(R.id.loading_screen).setVisibility(View.GONE);
                    findViewById(R.id.mainwebview).setVisibility(View.VISIBLE);
                }
            }

            // File chooser requests are answered with null at once, so the page's file input
            // completes with no file instead of waiting; only the four-argument form is an
            // override.
            public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadMsg) {
                uploadMsg.onReceiveValue(null);
            }

            public void openFileChooser(XWalkView view, ValueCallback uploadMsg, String acceptType) {
                uploadMsg.onReceiveValue(null);
            }

            @Override
            public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                uploadMsg.onReceiveValue(null);
            }
        });

        // Set the screen orientation based on screen size and user preference
        SimpleUtils.rotateScreen(this);
        
        app = ((NetgearApplication) this.getApplication());
        // Hands this activity to the application object; the same app reference is later used by
        // sendDebugErrorToInstabug.
        app.registerMain(this);
    }
    
    /**
     * Asks the page to produce a manual report. The page script may call back into
     * sendDebugErrorToInstabug with its model JSON and exception=false.
     */
    public void callSendDebugErrorToInstabug() {    	
    	mWebView.load("javascript:mfapi.sendDebugErrorToInstabug('manual report', false)" , null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("ACWatcher", "Main.onResume()");
        // Restarts the page's timers on every resume, including the first one right after onCreate
        // starts the page load.
        String js = "g_timers.Init(false)";
        mWebView.load("javascript:" + js, null);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d("ACWatcher", "Main.onRestart()");

        // onRestart runs only when coming back from the stopped state, so the rater and the
        // registration check are skipped on a fresh launch.
        AppRater.AppLaunched(this);

    	if (enablePns) {
	        c2dmCheckRegistration();
    	}
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d("ACWatcher", "Main.onStart()");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("ACWatcher", "Main.onStop()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("ACWatcher", "Main.onDestroy()");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputed on each change because rotation switches both the display width and which
        // reference width applies.
        scaleScreen();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back is handed to the page's goBack() rather than finishing the activity; the page can
        // call exit() to close it.
        String js = "goBack()";
        mWebView.load("javascript:" + js, null);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean isKeyHandled = false;

        // Both the down and up events of BACK are consumed, and goBack() runs only on up, so one
        // press navigates once. Because super is skipped for BACK, onBackPressed is normally not
        // reached from the key.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {

                String js = "goBack()";
                mWebView.load("javascript:" + js, null);
            }
            isKeyHandled = true;
        } else {
            isKeyHandled = super.dispatchKeyEvent(event);
        }
        return isKeyHandled;
    }

    private boolean isXLargeScreen() {
        int screenLayout = getResources().getConfiguration().screenLayout;
        // The mask isolates the screen size class; since size constants rise from small to xlarge,
        // >= XLARGE selects only xlarge screens.
        int width = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        boolean isXLargeScreen = (width >= Configuration.SCREENLAYOUT_SIZE_XLARGE);
        return isXLargeScreen;
    }

    private void scaleScreen() {
        // Screens smaller than xlarge keep the web view's default scale.
        if (isXLargeScreen() == true) {

            double scale = 0;

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                scale = getWindowManager().getDefaultDisplay().getWidth() * 100.0 / WEBUI_WIDTH_portrait;
            else
                scale = getWindowManager().getDefaultDisplay().getWidth() * 100.0 / WEBUI_WIDTH_landscape;
            mWebView.setInitialScale((int) Math.ceil(scale));
        }
    }

    private void c2dmCheckRegistration() {
        // A state string of length 0 or 1 counts as not registered, and nothing further is done.
        String isC2DmOn = Globals.C2dmGetState(this);

        // Check that the registered C2DM contitions are true:
        if (isC2DmOn.length() > 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

            // Check that the app. ver. of C2DM App is still the same
            String c2DmAppVer = prefs.getString("C2dmAppVer", "");
            String appVerName = Globals.GetAppVersionName(this);
            // After an app update the stored version differs, so registration is redone using the
            // serials saved at the last registration. Missing serials are passed as "".
            if (c2DmAppVer.equals(appVerName) == false) {
                // Version changed: force re-registration
                Log.d("ACWatcher", "Re-registering with C2DM because app. version changed");
                String c2DmMhsSn = prefs.getString("C2dmMhsSn", "");
                String c2DmMhsFsn = prefs.getString("C2dmMhsFsn", "");
                Globals.C2dmRegister(this, c2DmMhsSn, c2DmMhsFsn);
            } else {
                // Same version: have the service check the registration on the server
                C2DMIntentService.runIntentInService(this, new Intent("com.quavevel.mhswatcher.C2DM_CHECK_REG_ON_SERVER"));
            }
        }
    }

    /**
     * Appends one timestamped entry to log.txt under a fixed folder on external storage, creating
     * the folder and file when absent.
     */
    private void writeToFile() {
        BufferedWriter out;
        try {
            File LogPath = new File(Environment.getExternalStorageDirectory().toString()
                    + File.separator + "NetgearMR");

            if (!LogPath.exists()) {
                LogPath.mkdirs();
            }

            File LogFile = new File(Environment.getExternalStorageDirectory().toString()
                    + File.separator + "NetgearMR" + File.separator + "log.txt");

            if (!LogFile.exists()) {
                LogFile.createNewFile();
            }

            // The true flag opens the file in append mode, so earlier entries are kept.
            FileWriter fstream = new FileWriter(LogFile, true);
            out = new BufferedWriter(fstream);

            try {
                Calendar c = Calendar.getInstance();
                // Calendar months start at 0, hence the +1. HOUR is the 12-hour field and nothing
                // is zero-padded, so 14:05:09 is written as 2:5:9.
                String LogString = "\n"
                        + (c.get(Calendar.MONTH) + 1) + "/"
                        + c.get(Calendar.DATE) + "/"
                        + c.get(Calendar.YEAR) + " "
                        + c.get(Calendar.HOUR) + ":"
                        + c.get(Calendar.MINUTE) + ":"
                        + c.get(Calendar.SECOND) +" : " + "\n";

                out.write(String.valueOf(LogString));
                out.write(mLog + "\n");
            } finally {
                // The finally block closes the writer even if a write throws. IOExceptions are
                // only printed, so callers never learn that writing failed.
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void requestPermission() {
        // On the rationale path only a snackbar is shown and no request is made, so the log is
        // written only if script calls writeLogToFile again later.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.

            Snackbar.make(mWebView, "External storage permission is needed to write log to file.",
            Snackbar.LENGTH_LONG).show();

        } else {

            // Storage permission has not been granted yet. Request it directly.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            REQUEST_EXTERNAL_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case REQUEST_EXTERNAL_STORAGE: {

                // Exactly one result is expected because requestPermission asks for one
                // permission. On a grant, the log held in mLog is written immediately.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Snackbar.make(mWebView, "External storage permission has been granted.",
                            Snackbar.LENGTH_SHORT).show();

                    writeToFile();
                }else {
                    Snackbar.make(mWebView, "Permissions were not granted.", Snackbar.LENGTH_SHORT)
                            .show();
                }
            }

            break;

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public class JSInterface {
        Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        JSInterface(Context c) {
            mContext = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void exit() {
            // Closes this activity; the back key itself never does, because dispatchKeyEvent
            // routes it to the page.
            finish();
        }

        @JavascriptInterface
        public void alert(String msg) {
            // Page debug messages go to logcat under the tag ACWatcherCore, not to a dialog.
            Log.d("ACWatcherCore", msg);
        }

        @JavascriptInterface
        public void dismissSplashScreen() {
        }

        @JavascriptInterface
        public void acceptEula() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("acceptedEulaVersion", eulaVersion);
            // commit writes synchronously, so the stored version is in place before any later
            // onCreate reads it.
            editor.commit();
        }

        @JavascriptInterface
        public boolean isForegroundApp() {
            String package_name = null;
            ActivityManager mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for just the top task and compares the package of its top activity with this
            // app's package.
            List<ActivityManager.RunningTaskInfo> info = mActivityManager.getRunningTasks(1);
            ComponentName component = info.get(0).topActivity;
            package_name = component.getPackageName();
            if (!package_name.equals(getPackageName()))
                return false;
            else
                return true;
        }

        @JavascriptInterface
        public String getGateway() {
            // Any failure while reading DHCP info leaves this default in place. formatIpAddress
            // turns the packed int into dotted form.
            String sGateway = "0.0.0.0";
            try {
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                sGateway = Formatter.formatIpAddress(dhcpInfo.gateway);
            } catch (Exception e) {
                Log.e("ACWatcher", e.getMessage());
            }
            return sGateway;
        }

        @JavascriptInterface
        public String getAppVer() {
            return mAppVer;
        }

        @JavascriptInterface
        public String getPassword() {
            // Returns "" when no password has been saved under MhsAdmPwd.
            return getSetting("MhsAdmPwd");
        }

        @JavascriptInterface
        public void setPassword(String password) {
            saveSetting("MhsAdmPwd", password);
        }

        @JavascriptInterface
        public void startScreen(String screen) {
            // Track the screen as active.
            Appsee.startScreen(screen);
        }

        @JavascriptInterface
        public void appseeDeviceInfo(String model, String packageName) {
            Map<String, Object> props = new HashMap<>();
            props.put("Model", model);
            // The second argument is recorded under the "Firmware" property, not as a package
            // name.
            props.put("Firmware", packageName);
            Appsee.addEvent("DeviceInfo", props);
        }

        @JavascriptInterface
        public int isFirstTime() {
            // Returns 1 on the very first call and stores false at once, so every later call
            // returns 0 until app data is cleared.
            int retValue = 0;

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            Boolean isFirstTime = prefs.getBoolean("isFirstTime", true);
            if (isFirstTime) {
                retValue = 1;
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("isFirstTime", false);
                editor.commit();
            }
            return (retValue);
        }

        @JavascriptInterface
        public String getNextRpt() {
            // Returns "0" until setNextRpt has stored a value; the string is stored and returned
            // exactly as script passes it.
            return getSetting("MhsNextReport", "0");
        }

        @JavascriptInterface
        public void setNextRpt(String strJsTime) {
            saveSetting("MhsNextReport", strJsTime);
        }

        @JavascriptInterface
        public void saveSetting(String name, String value) {
            Globals.SavePref(mContext, name, value);
        }

        @JavascriptInterface
        public String getSetting(String name) {
            // Shorter overload that supplies "" as the default; both overloads are exposed to
            // script.
            return getSetting(name, "");
        }

        @JavascriptInterface
        public String getSetting(String name, String defValue) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            return prefs.getString(name, defValue);
        }

        @JavascriptInterface
        public void displayLocation(String lat, String lon, String label) {
            try {
                // With lat "1.5", lon "2.5" and label "Home", the data becomes geo:0,0?q=1.5,2.5
                // (Home). If no activity can open it, the exception is only logged.
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s,%s (%s)", lat, lon, label))));
            } catch (Exception e) {
                Log.e("ACWatcher", "Main.JSIface.displayLocation() exception: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public boolean openUrl(String url) {
            // Returns true once startActivity succeeds, and false when it throws, for example when
            // nothing can handle the URI.
            boolean retVal = false;
            try {
                startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url)));
                retVal = true;
            } catch (Exception e) {
                Log.e("ACWatcher", "Main.JSIface.openUrl() exception: " + e.getMessage());
            }
            return retVal;
        }

        /**
         * Builds its JSON with String.format, so only the SSID is escaped; the other values are
         * inserted exactly as obtained.
         */
        @JavascriptInterface
        public String getDeviceInfo() {

            WifiManager wm;
            WifiInfo wifiInfo;
            String clientMAC = null;
            String ssid = null;
            String accessPointMAC = null;

            try {
                // Grab the client's WiFi details (and IP address) if possible
                wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
                if (wm.isWifiEnabled()) {
                    wifiInfo = wm.getConnectionInfo();

                    // Get the MAC address of this WiFi adapter:
                    clientMAC = wifiInfo.getMacAddress().toUpperCase(Locale.US);
                    // For example, "0a:1b" becomes "0A-1B".
                    clientMAC = clientMAC.replace(":", "-");			// NOTE: MHS expects MAC format to use dashes instead of colons

                    // SSID handling
                    ssid = wifiInfo.getSSID();
                    // The regex strips one leading and one trailing double quote, so "\"Home\""
                    // becomes Home. Backslashes are escaped before quotes so that the new escapes
                    // are not doubled: a"b becomes a\"b.
                    ssid = ssid.replaceAll("^\"|\"$", "");				// Remove quotes from SSID name
                    ssid = ssid.replace("\\", "\\\\").replace("\"", "\\\"");	// Escaped for the JSON string below

                    // Access point's MAC address
                    accessPointMAC = wifiInfo.getBSSID();

                    // intToIp reads the lowest byte first, so 0x0100A8C0 becomes 192.168.0.1.
                    int ipInt = wifiInfo.getIpAddress();

                    ipAddress = intToIp(ipInt);
                }
            } catch (Exception e) {
                // WiFi details unavailable; empty values are reported below
            }

            // An exception partway through leaves later fields null. The SSID and access point MAC
            // are cleared together, so the wifi object never reports one without the other.
            if (clientMAC == null)
                clientMAC = "";

            if (ssid == null || accessPointMAC == null) {
                ssid = "";
                accessPointMAC = "";
            }

            // Build the "device details" object for MHS:
            String retValue = String.format("{\"hw\":{\"manuf\":\"%s\",\"model\":\"%s\",\"mac\":\"%s\",\"ip\":\"%s\"},\"os\":{\"ver\":\"%s\"},\"wifi\":{\"ssid\":\"%s\",\"mac\":\"%s\"}}", Build.MANUFACTURER, Build.MODEL,
                    clientMAC, ipAddress, Build.VERSION.RELEASE, ssid, accessPointMAC);

            return (retValue);
        }

        /**
         * In i >> 24 & 0xFF the shift binds tighter than the mask; the mask drops sign-extended
         * bits, so a top byte of 0xC0 still yields 192.
         */
        @JavascriptInterface
        private String intToIp(int i) {

            return ( i & 0xFF )             + "." +
                    ((i >> 8 ) & 0xFF)     + "." +
                    ((i >> 16) & 0xFF)     + "." +
                    ( i >> 24  & 0xFF);
        }

        @JavascriptInterface
        public void flogEvent(String eventType, String event, String params) {

        }

        @JavascriptInterface
        public String getLocale() {
            // Returns the form language_COUNTRY, for example en_US.
            return Locale.getDefault().toString();

        }

        @JavascriptInterface
        public boolean SupportsSMS() {

            // Reports whether the device has the telephony feature and uses that as the answer for
            // SMS support.
            boolean tv = getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
            return tv;
        }

        @JavascriptInterface
        public void sendDebugErrorToInstabug(String modeljson, boolean exception) {
            try {
                // Hands the page's model JSON to the application object. Only when exception is
                // true is an Instabug exception report filed too; any failure is only logged.
                app.setModelJson(modeljson);
                
                if (exception) {
                	Instabug.reportException(new Throwable("Javascript exception occured: see logs for model.json"));
                }
            } catch(Exception e) {
            	Log.v("MainScreen.java", "SendDebugErrorToInstabug exception: " +  e.getMessage());
            }
        }

        @JavascriptInterface
        public void OpenSMS(String body) {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                // The "sms:" URI has no recipient, so the user picks one; the text travels in the
                // sms_body extra.
                sendIntent.setData(Uri.parse("sms:"));
                sendIntent.putExtra("sms_body", body);
                startActivity(sendIntent);
            } catch (Exception e) {
                Log.e("ACWatcher", "Main.JSIface.OpenSMS() exception: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void shareWifi(String body) {
            try {
                // Opens the system share sheet with the text as plain text.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, body);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            } catch (Exception e) {
                Log.e("ACWatcher", "Main.JSIface.ShareWifi exception: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void openWifiSettings() {
            try {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } catch (Exception e) {
                Log.e("ACWatcher", "Main.JSIface.openWifiSettings() exception: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void openArlo() {
            // If the package has no launch intent, its store listing is opened instead. Otherwise
            // a deep link is tried first, with the plain launch intent as the fallback when that
            // throws.
            Intent i = mContext.getPackageManager().getLaunchIntentForPackage("com.netgear.android");
            if (i == null) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("market://details?id=com.netgear.android"));
                mContext.startActivity(intent);
            }
            else {
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("arlo://newSystemSetup?devType=m1"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(intent);
                }
                catch (Exception e) {
                    Log.e("ACWatcher", "Main.JSIface.openArlo exception: " + e.getMessage());

                    Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage("com.netgear.android");
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(launchIntent);
                }
            }
        }

        @JavascriptInterface
        public void openGenie() {
            // Same pattern without a deep link: the store listing replaces the launch intent when
            // the package is missing, and NEW_TASK is added to whichever intent results.
            Intent i = mContext.getPackageManager().getLaunchIntentForPackage("com.dragonflow.genie");
            if (i == null) {
                i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://details?id=com.dragonflow.genie"));
            }

            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(i);
        }

        @JavascriptInterface
        public void pnRegister(String mhsSN, String mhsFSN) {
            Log.d("ACWatcher", String.format("Main.JSIface.pnRegister(%s, %s)", mhsSN, mhsFSN));

            // Same call c2dmCheckRegistration makes after a version change; here the serials come
            // straight from script.
            Globals.C2dmRegister(mContext, mhsSN, mhsFSN);
        }

        @JavascriptInterface
        public void pnUnregister() {
            Log.d("ACWatcher", "Main.JSIface.pnUnregister()");

            Globals.C2dmUnregister(mContext);
        }

        @JavascriptInterface
        public String pnGetState() {
            // Same state string c2dmCheckRegistration treats as registered when longer than one
            // character.
            return Globals.C2dmGetState(mContext);
        }

        @JavascriptInterface
        public String getAppStoreUri() {
            return AppRater.getAppStoreUri(mContext);
        }

        @JavascriptInterface
        public void openMedia(String password, String path) {
            try {
                // The device password and start path travel to the folder view as extras.
                Intent i = new Intent(mContext, MyMediaFolderViewActivity.class);
                i.putExtra("password", password);  // the password of the mhs device
                i.putExtra("path", path);     // the path to browse
                startActivity(i);
            } catch (Exception e) {
                Log.e("ACWatcher", "Main.JSIface.openMedia() exception: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public String checkNotificationsEnabled() {
            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);

            // Returns the strings "true" or "false" rather than a boolean.
            return (notificationManagerCompat.areNotificationsEnabled()) ? "true" : "false";
        }

        @JavascriptInterface
        public String getNotification(String sliderSelected) {
            // Unsaved sliders read as "false". The result echoes the slider name with its stored
            // value as {"slider":...,"value":...}.
            String sliderValue = getSetting(sliderSelected, "false");

            JSONObject toSend = new JSONObject();
            try {
                toSend.put("slider", sliderSelected);
                toSend.put("value", sliderValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            AlarmReceiver alarmReceiver = new AlarmReceiver();
            boolean isOn = false;

            // The loop stops at the first notification type whose stored value parses as true. The
            // alarm is set if any type is on and cancelled if all are off, so even this read
            // resyncs the alarm.
            for (AlarmReceiver.Notifications type : AlarmReceiver.Notifications.values()) {
                isOn = Boolean.parseBoolean(getSetting(type.getKey(), "false"));
                if (isOn) {
                    break;
                }
            }
            if (isOn) {
                alarmReceiver.setAlarm(mContext);
            } else {
                alarmReceiver.cancelAlarm(mContext);
            }

            return toSend.toString();
        }

        @JavascriptInterface
        public String setNotification(String data) {
            JSONObject fromJavaScript;
            try {
                // Unparseable input returns "" and changes nothing.
                fromJavaScript = new JSONObject(data);
            }catch (JSONException e) {
                e.printStackTrace();
                return "";
            }

            NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(mContext);

            // While notifications are disabled at system level, nothing is saved and "" is
            // returned.
            if (notificationManagerCompat.areNotificationsEnabled()) {
                // optString yields "" for a missing key, so input without "slider" is saved under
                // the key "".
                String slider = fromJavaScript.optString("slider");
                String value = fromJavaScript.optString("value");

                Globals.SavePref(mContext, slider, value);

                // Check if we should set an alarm
                AlarmReceiver alarmReceiver = new AlarmReceiver();
                boolean isOn = false;

                for (AlarmReceiver.Notifications type : AlarmReceiver.Notifications.values()) {
                    isOn = Boolean.parseBoolean(getSetting(type.getKey(), "false"));
                    if (isOn) {
                        break;
                    }
                }
                if (isOn) {
                    alarmReceiver.setAlarm(mContext);
                } else {
                    alarmReceiver.cancelAlarm(mContext);
                }

                // Returns the parsed input serialized again, after the alarm has been resynced
                // with the new value included.
                return fromJavaScript.toString();
            } else {
                return "";
            }
        }

        @JavascriptInterface
        public void closeKeyboard() {
            InputMethodManager inputManager =
                    (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hides the keyboard attached to the window of the currently focused view.
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        @JavascriptInterface
        public void connectToNetwork(String ssid, String passPhrase) {
            WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);

            WifiConfiguration wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects both the SSID and the passphrase wrapped in double quotes,
            // so MyNet becomes "MyNet".
            wifiConfig.SSID = "\"" + ssid + "\"";
            wifiConfig.preSharedKey = "\"" + passPhrase + "\"";

            int id = wifiManager.addNetwork(wifiConfig);

            // Disconnects first; enableNetwork with true then disables the other saved networks,
            // and reassociate makes the device join the new one.
            wifiManager.disconnect();
            wifiManager.enableNetwork(id, true);
            boolean result = wifiManager.reassociate();

            Log.i("MainScreen", "reconnect to " + String.valueOf(id) + "," + String.valueOf(result));
        }
        

         @JavascriptInterface
         public void selectPlayer(String url, String type) {
             // Stored before the chooser starts because onActivityResult needs them once the user
             // picks a player.
             mMediaUrl = url;
             mMediaMime = type;

             Intent i = new Intent(mContext, MyMediaUpnpBrowserActivity.class);
             startActivityForResult(i, RESULT_BROWSE_UPNP);
         }

         @JavascriptInterface
         public void playFile(String url, String type) {
            // The decoded URL is used only to find the extension; the intent always receives the
            // original url.
            String decoded_url = url;
            String extension = "";

             try {
                 decoded_url = URLDecoder.decode(url, "UTF-8");
             }
             catch (UnsupportedEncodingException e) {
                 Log.e("ACWatcher", e.getMessage());
             }

             if (type == null) {
                 // For ".../song.mp3" the extension is "mp3". With no dot, lastIndexOf gives -1,
                 // so the whole decoded URL becomes the extension. When type is given, extension
                 // stays "".
                 extension = decoded_url.substring(decoded_url.lastIndexOf(".") + 1);
                 type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
             }

             Intent i = new Intent(Intent.ACTION_VIEW);
             i.setDataAndType(Uri.parse(url), type);

             PackageManager packageManager = getPackageManager();
             // MATCH_DEFAULT_ONLY counts only activities that accept implicit ACTION_VIEW intents.
             // With none, a store search for the extension opens instead.
             List<ResolveInfo> activities = packageManager.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
             boolean isIntentSafe = activities.size() > 0;

             if (isIntentSafe) {
                 startActivity(i);
             } else {
                 Intent j = new Intent(Intent.ACTION_VIEW);
                 j.setData(Uri.parse("market://search?q=" + extension + "&c=apps"));
                 startActivity(j);
             }
         }

        @JavascriptInterface
        public void writeLogToFile(String log) {
            // Stored before the check because when permission is missing, writeToFile runs later
            // from onRequestPermissionsResult.
            mLog = log;
            if (checkPermission()) {
                writeToFile();
            }
        }

        @JavascriptInterface
        public boolean checkPermission() {
            // Returns true only when permission is already granted. Otherwise it starts the
            // request or rationale flow and returns false at once; script can also call this
            // directly.
            boolean permission = false;

            int PermissionCheck = ActivityCompat.checkSelfPermission(getBaseContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if(PermissionCheck != PackageManager.PERMISSION_GRANTED) {
                requestPermission();
            }else {
               permission = true;
            }

            return permission;
        }
    }
}
