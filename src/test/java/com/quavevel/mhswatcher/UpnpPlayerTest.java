/*
 * Checks the player picker that MainScreen opens for a media URL: it lists a local-player entry
 * plus the UPnP renderers found on the hotspot, and the choice reaches the page as a JavaScript
 * call. openThePicker binds the app to a real Cling AndroidUpnpServiceImpl, has the page bridge
 * select a player, starts the browser activity from the intent MainScreen launched, and waits for
 * both entries. choose hands the result back through receiveResult and returns the URL the main
 * web view loaded last. While the AWAY file exists the renderer drops out of the list, and close
 * deletes the file so later tests see the renderer again.
 */
package com.quavevel.mhswatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.widget.ListView;

import com.quavevel.mhswatcher.activities.MyMediaUpnpBrowserActivity;

import org.fourthline.cling.android.AndroidUpnpServiceImpl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Choosing a player, against the stand-in hotspot's UPnP renderer. */
@RunWith(RobolectricTestRunner.class)
public class UpnpPlayerTest {
    private static final String MEDIA = "http://127.0.0.1/USB_Storage/song.mp3";
    private static final File AWAY = new File(Hotspot.DIR, "renderer-away");

    private ServiceController<AndroidUpnpServiceImpl> upnp;
    private MainScreen screen;
    private Intent pick;
    private ActivityController<MyMediaUpnpBrowserActivity> browser;
    private ListView devices;

    @Before
    public void openThePicker() {
        Hotspot.joinWifi();
        // The host's part: bindService reaches the real service's binder.
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric only records bindService by itself; registering the service's binder under
        // its component lets the picker's bindService connect to the real service.
        upnp = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AndroidUpnpServiceImpl.class),
                upnp.get().onBind(new Intent()));

        screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        MainScreenTest.bridge(screen).selectPlayer(MEDIA, "audio/mpeg");
        // This same intent is passed back to receiveResult later, so the result matches the
        // request MainScreen made.
        pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName(app, MyMediaUpnpBrowserActivity.class), pick.getComponent());
        browser = Robolectric.buildActivity(MyMediaUpnpBrowserActivity.class, pick).setup();
        devices = browser.get().findViewById(R.id.device_list);
        // Entry 0 is the local player and entry 1 the renderer; discovery is asynchronous, hence
        // the wait.
        waitForDevices(2);
    }

    @After
    public void close() {
        AWAY.delete();
        browser.destroy();
        upnp.destroy();
    }

    private void waitForDevices(int count) {
        Hotspot.idleUntil(count + " entries", () -> devices.getCount() == count);
    }

    /** Picks the entry, and hands the picker's result to the main screen as Android would. */
    private String choose(int position) {
        shadowOf(devices).performItemClick(position);
        // A click finishes the picker with RESULT_OK and a result intent, which is then delivered
        // to the main screen.
        assertTrue(browser.get().isFinishing());
        Intent result = shadowOf(browser.get()).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(browser.get()).getResultCode());
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, result);
        return shadowOf(MainScreenTest.webView(screen)).getLastLoadedUrl();
    }

    @Test
    public void localPlayerPlaysTheFileHere() {
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mymedia_upnp_local_player),
                devices.getItemAtPosition(0).toString());
        // Picking the local player tells the page selLocalPlayer and starts ACTION_VIEW with the
        // exact URL and MIME type given to selectPlayer.
        assertEquals("javascript:g_moduleManager.get('mymedia_view').selLocalPlayer()", choose(0));
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(MEDIA), view.getData());
        assertEquals("audio/mpeg", view.getType());
    }

    @Test
    public void rendererPickHandsItsServicesToThePage() {
        assertEquals("Sam's Renderer", devices.getItemAtPosition(1).toString());
        String js = choose(1);
        // The remote pick passes a one-element list of service descriptors with single-quoted
        // keys; the id joins the device UUID and the AVTransport service type.
        assertTrue(js, js.matches("javascript:g_moduleManager.get\\('mymedia_view'\\).selRemotePlayer\\(\\[\\{'id': 'uuid:[-0-9a-f]+::urn:schemas-upnp-org:service:AVTransport:1', 'deviceId': 'uuid:[-0-9a-f]+', .*"));
        assertTrue(js, js.contains("'name': 'urn:upnp-org:serviceId:AVTransport', 'type': 'upnp:urn:schemas-upnp-org:service:AVTransport:1', "));
        // Slashes in the control URL arrive as backslash-slash, and any apostrophe in the friendly
        // name is backslash-escaped.
        assertTrue(js, js.matches(".*'url': 'http:\\\\/\\\\/127\\.0\\.0\\.1:\\d+\\\\/dev\\\\/[-0-9a-f]+\\\\/svc\\\\/upnp-org\\\\/AVTransport\\\\/action', .*"));
        assertTrue(js, js.endsWith("'friendlyName': 'Sam\\'s Renderer', 'config': ''}])"));
    }

    @Test
    public void refreshSearchesAgain() {
        // A one-element array lets the anonymous observer update the smallest count seen while the
        // list changes.
        int[] fewest = {devices.getCount()};
        devices.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                fewest[0] = Math.min(fewest[0], devices.getCount());
            }
        });
        // Refresh shows the search toast, empties the list down to the local entry (count 1), then
        // finds the renderer again.
        browser.get().onOptionsItemSelected(new RoboMenuItem(R.id.action_upnp_refresh));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.mymedia_search), ShadowToast.getTextOfLatestToast());
        Hotspot.idleUntil("the renderer to be dropped", () -> fewest[0] == 1);
        waitForDevices(2);
        assertEquals("Sam's Renderer", devices.getItemAtPosition(1).toString());
    }

    @Test
    public void aRendererThatLeavesIsRemoved() throws Exception {
        assertTrue(AWAY.createNewFile());
        waitForDevices(1);
        assertTrue(AWAY.delete());
        waitForDevices(2);
    }
}
