/*
 * Robolectric tests that drive MainScreen through its page bridge. Each test joins Wi-Fi through
 * Hotspot.joinWifi, creates the activity, and calls the JSInterface that the web view exposes as
 * "Android". It then checks the URLs loaded into the web view, the activities and services
 * started, preferences, logs, toasts and dialogs. Tests step the ActivityController further when
 * they need a started or visible activity. Push tests play the push service by broadcasting
 * REGISTRATION replies and running C2DMIntentService directly, and rating tests relaunch
 * repeatedly while reading the apprater preferences.
 */
package com.quavevel.mhswatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.xwalk.core.XWalkView;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private Context context;
    private SharedPreferences prefs;
    private ActivityController<MainScreen> controller;
    private MainScreen screen;
    /**
     * The bridge of the current activity; each launch replaces it with the new activity's bridge.
     */
    private MainScreen.JSInterface page;

    static WebView webView(MainScreen screen) {
        // The page is held in a WebView that is the first child of the XWalkView; that WebView's
        // shadow records the loaded URLs and the registered JavaScript interfaces.
        return (WebView) ((XWalkView) screen.findViewById(R.id.mainwebview)).getChildAt(0);
    }

    /** The "Android" object that MainScreen registers for the page. */
    static MainScreen.JSInterface bridge(MainScreen screen) {
        return (MainScreen.JSInterface) shadowOf(webView(screen)).getJavascriptInterface("Android");
    }

    @Before
    public void start() {
        Hotspot.joinWifi();
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        launch();
    }

    private void launch() {
        // Only create runs here. Calling launch again builds a new activity over the same
        // preferences, which is how a fresh app start is imitated.
        controller = Robolectric.buildActivity(MainScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        screen = controller.get();
        page = bridge(screen);
    }

    private String loaded() {
        // Includes the javascript: calls that MainScreen makes into the page, not only page loads.
        return shadowOf(webView(screen)).getLastLoadedUrl();
    }

    private Intent started() {
        // Each call removes the intent it returns, so successive calls read started activities in
        // start order.
        return shadowOf(screen).getNextStartedActivity();
    }

    private Intent nextService() {
        // Services started through the application are popped the same way, one per call.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void startShowsTheEulaUntilAcceptedThenTheIndex() {
        // With no EULA accepted, create loads the EULA page, and the user agent must begin with
        // the app's own prefix.
        assertEquals("file:///android_asset/Corermd/eula.html", loaded());
        assertTrue(webView(screen).getSettings().getUserAgentString().startsWith("MHS-WA/1.0 "));
        controller.start().resume();
        // Resuming starts the page's timers, and back is handed to the page's goBack rather than
        // finishing the activity.
        assertEquals("javascript:g_timers.Init(false)", loaded());
        screen.onBackPressed();
        assertEquals("javascript:goBack()", loaded());

        // Accepting stores EULA version "2", so the next launch goes straight to the index page;
        // the back key's release is routed to the page there too.
        page.acceptEula();
        assertEquals("2", prefs.getString("acceptedEulaVersion", ""));
        launch();
        assertEquals("file:///android_asset/Corermd/index.html", loaded());
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:goBack()", loaded());
    }

    @Test
    public void eulaShowsWhileTheAcceptedVersionIsOlder() {
        // A stored "1" is older and shows the EULA again, while "3" counts as accepted, so the
        // check is a version comparison, not an exact match.
        prefs.edit().putString("acceptedEulaVersion", "1").commit();
        launch();
        assertEquals("file:///android_asset/Corermd/eula.html", loaded());
        prefs.edit().putString("acceptedEulaVersion", "3").commit();
        launch();
        assertEquals("file:///android_asset/Corermd/index.html", loaded());
    }

    @Test
    public void backKeyActsOnReleaseOtherKeysReachThePage() {
        controller.start().resume();
        // Back key down is reported as handled, but nothing reaches the page: the last URL is
        // still the one from resume.
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("javascript:g_timers.Init(false)", loaded());
        // The frame must be visible and focused to receive dispatched key events.
        controller.visible();
        View frame = screen.findViewById(R.id.mainwebview);
        frame.setFocusableInTouchMode(true);
        frame.requestFocus();
        int[] typed = {0};
        // Records the key code and returns true, marking the event handled, for any non-zero code.
        frame.setOnKeyListener((view, keyCode, event) -> (typed[0] = keyCode) != 0);
        assertTrue(screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertEquals("other keys reach the page", KeyEvent.KEYCODE_A, typed[0]);
    }

    @Test
    public void settingsAreKept() {
        page.saveSetting("theme", "dark");
        assertEquals("dark", page.getSetting("theme"));
        // With a second argument, getSetting returns that default for a key never saved.
        assertEquals("light", page.getSetting("font", "light"));
        page.setPassword("secret");
        assertEquals("secret", page.getPassword());
        // The next report time reads "0" until it is set.
        assertEquals("0", page.getNextRpt());
        page.setNextRpt("1700000000000");
        assertEquals("1700000000000", page.getNextRpt());
        // isFirstTime answers 1 once and 0 afterwards, so calling it consumes the first-run flag.
        assertEquals(1, page.isFirstTime());
        assertEquals(0, page.isFirstTime());
        assertEquals("1.0", page.getAppVer());
        assertEquals(Locale.getDefault().toString(), page.getLocale());
    }

    @Test
    public void deviceAndNetwork() throws Exception {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setMacAddress("aa:bb:cc:00:11:22");
        shadowOf(info).setSSID("MyHotspot"); // reported in quotes, as Android does
        shadowOf(info).setBSSID("66:77:88:99:aa:bb");
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.2"));
        shadowOf(wifi).setConnectionInfo(info);
        JSONObject device = new JSONObject(page.getDeviceInfo());
        // Expected conversions: hw.mac is upper-cased with colons turned to dashes
        // (aa:bb:cc:00:11:22 becomes AA-BB-CC-00-11-22), wifi.ssid loses its quotes, and wifi.mac
        // is the BSSID unchanged.
        assertEquals("AA-BB-CC-00-11-22", device.getJSONObject("hw").getString("mac"));
        assertEquals("127.0.0.2", device.getJSONObject("hw").getString("ip"));
        assertEquals("MyHotspot", device.getJSONObject("wifi").getString("ssid"));
        assertEquals("66:77:88:99:aa:bb", device.getJSONObject("wifi").getString("mac"));
        assertTrue(device.getJSONObject("os").has("ver"));
        // The gateway is read from the DHCP info that Hotspot.joinWifi set, and is converted back
        // to dotted form.
        assertEquals("127.0.0.1", page.getGateway());

        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // SMS support follows the telephony feature, and isForegroundApp compares the top running
        // task with MainScreen.
        assertTrue(page.SupportsSMS());
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(context, MainScreen.class);
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        assertTrue(page.isForegroundApp());

        // Connecting adds a configuration with the SSID in quotes and enables it; the boolean in
        // the last enabled pair is the flag that asks to drop other networks.
        page.connectToNetwork("Guest", "pass phrase");
        assertEquals("\"Guest\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertTrue(shadowOf(wifi).getLastEnabledNetwork().second);

        page.openWifiSettings();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started().getAction());
        page.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        page.alert("from the page");
        // alert only logs under the ACWatcherCore tag, which is how its effect is checked.
        assertEquals("from the page", ShadowLog.getLogsForTag("ACWatcherCore").get(0).msg);
        controller.start().resume().visible();
        shadowOf(screen).setCurrentFocus(webView(screen)); // the user was typing in the page
        // closeKeyboard needs a visible, resumed activity with a focused view; exit then finishes
        // the activity.
        page.closeKeyboard();
        page.exit();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deviceInfoWithoutWifiIsEmpty() throws Exception {
        ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi disabled, the JSON keeps its keys, but both MACs and the SSID are empty
        // strings.
        JSONObject device = new JSONObject(page.getDeviceInfo());
        assertEquals("", device.getJSONObject("hw").getString("mac"));
        assertEquals("", device.getJSONObject("wifi").getString("ssid"));
        assertEquals("", device.getJSONObject("wifi").getString("mac"));
    }

    @Test
    public void otherApps() {
        // openUrl reports true once a view intent for the URL has started.
        assertTrue(page.openUrl("https://hotspot.example/help"));
        assertEquals(Uri.parse("https://hotspot.example/help"), started().getData());
        page.displayLocation("1.5", "2.5", "Home");
        assertEquals("geo:0,0?q=1.5,2.5 (Home)", started().getData().toString());
        // The SMS text travels as the sms_body extra on an empty sms: address.
        page.OpenSMS("hello");
        Intent sms = started();
        assertEquals("sms:", sms.getData().toString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
        page.shareWifi("SSID: MyHotspot");
        Intent share = started();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("SSID: MyHotspot", share.getStringExtra(Intent.EXTRA_TEXT));

        // While the companion package has no launcher activity, each open call sends the user to
        // its store page; once one resolves, openArlo opens its setup link instead.
        page.openArlo();
        assertEquals("market://details?id=com.netgear.android", started().getData().toString());
        page.openGenie();
        assertEquals("market://details?id=com.dragonflow.genie", started().getData().toString());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.netgear.android");
        ResolveInfo arlo = new ResolveInfo();
        arlo.activityInfo = shadowOf(context.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.netgear.android", "com.netgear.android.Main"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(launcher, arlo);
        page.openArlo();
        assertEquals("arlo://newSystemSetup?devType=m1", started().getData().toString());
        // The store page is built from the app's own package name.
        assertEquals("market://details?id=com.quavevel.mhswatcher", page.getAppStoreUri());

        // playFile takes the MIME type from the file extension through MimeTypeMap and starts a
        // typed view intent only if an activity resolves it, keeping the URL encoded as given.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        Intent play = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/My%20Clip.mp4"), "video/mp4");
        ResolveInfo player = new ResolveInfo();
        player.activityInfo = shadowOf(context.getPackageManager())
                .addActivityIfNotPresent(new ComponentName("org.player", "org.player.Play"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(play, player);
        page.playFile("http://127.0.0.1/My%20Clip.mp4", null);
        Intent played = started();
        assertEquals("video/mp4", played.getType());
        assertEquals("http://127.0.0.1/My%20Clip.mp4", played.getData().toString());
    }

    @Test
    public void playFileWithoutAPlayerSearchesTheStore() {
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mkv", "video/x-matroska");
        page.playFile("http://127.0.0.1/clip.mkv", null);
        // With no matching player, the store is searched for the extension: clip.mkv gives a
        // search for mkv.
        assertEquals("market://search?q=mkv&c=apps", started().getData().toString());
    }

    @Test
    public void pushRegistration() {
        // Registering saves the SN, FSN and app version before it starts the REGISTER request, so
        // the state stays empty until a reply is delivered.
        page.pnRegister("SN1", "FSN1");
        assertEquals("SN1", prefs.getString("C2dmMhsSn", ""));
        assertEquals("FSN1", prefs.getString("C2dmMhsFsn", ""));
        assertEquals("1.0", prefs.getString("C2dmAppVer", ""));
        Intent register = nextService();
        assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
        assertEquals("com.google.android.gsf", register.getPackage());
        assertNotNull(register.getParcelableExtra("app"));
        assertNotNull(register.getStringExtra("sender"));
        assertEquals("", page.pnGetState());

        // A reply carrying registration_id stores it, and pnGetState reports it from then on.
        deliverRegistration(new Intent().putExtra("registration_id", "reg-42"));
        assertEquals("reg-42", page.pnGetState());

        // Unregistering clears the saved SN, FSN and version at once; the stored id goes only when
        // the unregistered reply arrives.
        page.pnUnregister();
        assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextService().getAction());
        assertEquals("", prefs.getString("C2dmMhsSn", ""));
        deliverRegistration(new Intent().putExtra("unregistered", "com.quavevel.mhswatcher"));
        assertEquals("", page.pnGetState());
    }

    /** The push service's part: its REGISTRATION broadcast, which the app's receiver hands on. */
    private void deliverRegistration(Intent reply) {
        // The broadcast carries the app's package as its category, and idling the main looper
        // delivers it so that C2DMReceiver can start the service.
        context.sendBroadcast(reply.setAction("com.google.android.c2dm.intent.REGISTRATION").addCategory(context.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent work = nextService();
        assertEquals(new ComponentName(context, C2DMIntentService.class), work.getComponent());
        // Robolectric only records startService, so the recorded intent is handled here directly,
        // which runs onHandleIntent synchronously.
        Robolectric.buildIntentService(C2DMIntentService.class, work).create().handleIntent();
    }

    @Test
    public void debugReportAndAnalyticsAreHandedOn() {
        // The report hands the model JSON to the application, which logs it under ACWatcher, and
        // the exception it raises is logged with a throwable.
        page.sendDebugErrorToInstabug("{\"power\":{}}", true);
        assertEquals("model.json: {\"power\":{}}", ShadowLog.getLogsForTag("ACWatcher").stream()
                .filter(log -> log.msg.startsWith("model.json")).findFirst().get().msg);
        assertNotNull(ShadowLog.getLogsForTag("Instabug").get(0).throwable);
        page.startScreen("home");
        page.appseeDeviceInfo("MR1100", "1.2.3");
        assertEquals(3, ShadowLog.getLogsForTag("Appsee").size()); // start, startScreen, addEvent
    }

    @Test
    public void logGoesToFileOnceWritingIsAllowed() throws Exception {
        // Nothing is written to this path until the storage permission is granted.
        File log = new File(Environment.getExternalStorageDirectory(), "NetgearMR/log.txt");
        controller.start().resume().visible();
        // The first entry is held back while permission is requested, then written after the grant
        // together with the second.
        page.writeLogToFile("first entry");
        assertFalse(log.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        page.writeLogToFile("second entry");
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("first entry\n"));
        assertTrue(text.contains("second entry\n"));
    }

    private Dialog relaunch() {
        // Clearing earlier dialogs means the result is the rating dialog from this launch only, or
        // null if none was shown.
        ShadowDialog.reset();
        // A full pause-to-resume cycle counts as one more launch for the rating logic.
        controller.pause().stop().restart().start().resume();
        return ShadowDialog.getLatestDialog();
    }

    private void click(Dialog dialog, int button) {
        // The dialog's content holds a layout whose child index picks the action: 2 rates, 3
        // reports issues, 4 declines, as the calls below use them.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        buttons.getChildAt(button).performClick();
        // Every button also dismisses the dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void ratePromptOnTheThirdAndTenthLaunch() {
        controller.start().resume();
        // The first resume sees a new version and restarts the count at 0, so the prompt appears
        // only on the fourth relaunch.
        assertNull(relaunch()); // a new version: counted from 0
        assertNull(relaunch());
        assertNull(relaunch());
        Dialog third = relaunch();
        assertNotNull(third);
        // Declining does not stop the prompt; it returns at the tenth launch.
        click(third, 4); // no thanks
        for (int launch = 4; launch < 10; launch++) {
            assertNull(relaunch());
        }
        Dialog tenth = relaunch();
        click(tenth, 3); // report issues
        // Reporting issues opens the support search page and leaves dontshowagain false.
        assertEquals("http://support.vendor.example/search/aircard", started().getData().toString());
        SharedPreferences rater = context.getSharedPreferences("apprater", 0);
        assertFalse(rater.getBoolean("dontshowagain", false));

        // A count of 2 makes the next relaunch the prompting one without looping through launches.
        rater.edit().putLong("launch_count", 2).commit();
        click(relaunch(), 2); // rate
        assertEquals("market://details?id=com.quavevel.mhswatcher", started().getData().toString());
        // Rating opens the store page and sets dontshowagain.
        assertTrue(rater.getBoolean("dontshowagain", false));
        rater.edit().putLong("launch_count", 2).putBoolean("dontshowagain", false).commit();
        // With activity checks on, starting an intent that no activity resolves throws, yet the
        // rate click must still close the dialog.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no store app here
        click(relaunch(), 2); // rate
        rater.edit().putLong("launch_count", 9).commit();
        assertNull(relaunch());
    }

    @Test
    public void ratePromptCountsOnlineLaunchesAndRestartsForANewVersion() {
        SharedPreferences rater = context.getSharedPreferences("apprater", 0);
        // A stored version other than the current one resets the count to 0, clears dontshowagain
        // and stores the current version.
        rater.edit().putString("app_ver_stored", "0.9").putLong("launch_count", 2).putBoolean("dontshowagain", true).commit();
        controller.start().resume();
        assertNull(relaunch());
        assertEquals(0, rater.getLong("launch_count", -1));
        assertFalse(rater.getBoolean("dontshowagain", true));
        assertEquals("1.0", rater.getString("app_ver_stored", ""));

        // Clearing the active network leaves the app offline, so the relaunch must not add to the
        // count.
        Hotspot.leaveNetwork();
        relaunch();
        assertEquals("offline launches are not counted", 0, rater.getLong("launch_count", -1));
    }
}
