/*
 * Checks when gateway readings turn into notifications, driving AlarmReceiver, BootReceiver and
 * the page's notification bridge under Robolectric. setUp joins the hotspot's Wi-Fi and wires a
 * bare AlarmReceiver to the app context and default preferences, so most tests use poll, which
 * sets the static response and calls processResponse directly and skips HTTP. Switches written by
 * enable persist in preferences across polls within a test, as does the last data figure, which is
 * why the firmware test clears them midway. The shadow notification and alarm managers are read
 * back to see what was posted or scheduled.
 */
package com.quavevel.mhswatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.android.volley.NetworkDispatcher;
import com.quavevel.mhswatcher.AlarmReceiver.Notifications;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private Context context;
    private ShadowNotificationManager notifications;
    private ShadowAlarmManager alarms;
    private AlarmReceiver receiver;

    @Before
    public void setUp() {
        Hotspot.joinWifi();
        context = RuntimeEnvironment.getApplication();
        notifications = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        receiver = new AlarmReceiver();
        // The receiver is built outside the broadcast path, so its context and preferences are
        // assigned here before any poll.
        receiver.context = context;
        receiver.preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** As the user swiping the notifications away. */
    private void dismissAll() {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    /**
     * The boot receiver component is enabled exactly while polling is on; assertPolling checks the
     * alarm and this setting together.
     */
    private boolean bootReceiverEnabled() {
        return context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, BootReceiver.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    private void assertPolling(boolean polling) {
        // While polling there is exactly one alarm, repeating every 60000 ms, which is the 60 s
        // poll; when off there are none.
        assertEquals(polling ? 1 : 0, alarms.getScheduledAlarms().size());
        assertEquals(polling, bootReceiverEnabled());
        if (polling) {
            assertEquals(60000, alarms.getNextScheduledAlarm().interval);
        }
    }

    private void poll(String model) throws Exception {
        // response is static, so it must be set before processResponse reads it, and it is shared
        // by every receiver instance.
        AlarmReceiver.response = new JSONObject(model);
        receiver.processResponse();
    }

    private void enable(Notifications... types) {
        for (Notifications type : types) {
            // Each type's switch is a preference under that type's key holding the string "true".
            Globals.SavePref(context, type.getKey(), "true");
        }
    }

    private String text(Notifications type) {
        // Each type posts under its own id, so one type's post or cancel leaves the others alone;
        // null means never posted, cancelled or dismissed.
        Notification notification = notifications.getNotification(type.getId());
        return notification == null ? null : notification.extras.getString(Notification.EXTRA_TEXT);
    }

    private static String battery(int level, String threshold, String state) {
        // A null threshold leaves battLowThreshold out of the JSON entirely; battery(8, "10",
        // "Ok") gives a power section with level 8, threshold 10 and state Ok.
        return "{\"power\":{\"battChargeLevel\":" + level + (threshold == null ? "" : ",\"battLowThreshold\":" + threshold)
                + ",\"batteryState\":\"" + state + "\"}}";
    }

    private static String data(long used, boolean valid, long limit) {
        return "{\"wwan\":{\"dataUsage\":{\"serverDataTransferred\":" + used + ",\"generic\":{\"dataLimitValid\":"
                + valid + ",\"billingCycleLimit\":" + limit + "}}}}";
    }

    private static String alerts(String list) {
        return "{\"general\":{\"systemAlertList\":{\"list\":" + list + "}}}";
    }

    /**
     * One alert entry whose description names the firmware and whose type is FWdownloadAvail.
     */
    private static final String FIRMWARE = "[{\"description\":\"Firmware\",\"type\":\"FWdownloadAvail\"}]";

    // Job 1: the page's toggles schedule the 60 s poll while any is on, and cancel it when none is.
    @Test
    public void pageTogglesScheduleAndCancelThePoll() {
        // The bridge object is what the page's JavaScript calls into.
        MainScreen.JSInterface page = MainScreenTest.bridge(Robolectric.buildActivity(MainScreen.class).setup().get());

        String on = "{\"slider\":\"battery\",\"value\":\"true\"}";
        assertEquals("true", page.checkNotificationsEnabled());
        // With notifications allowed, setNotification echoes its argument, turns on polling, and
        // getNotification reads back the stored value as the same JSON.
        assertEquals(on, page.setNotification(on));
        assertPolling(true);
        assertEquals("{\"slider\":\"battery\",\"value\":\"true\"}", page.getNotification("battery"));

        page.setNotification("{\"slider\":\"battery\",\"value\":\"false\"}");
        assertPolling(false);

        // Once the system blocks the app's notifications, setNotification returns "" and stores
        // nothing, so the switch stays false and no alarm is scheduled.
        notifications.setNotificationsEnabled(false);
        assertEquals("false", page.checkNotificationsEnabled());
        assertEquals("", page.setNotification(on));
        assertEquals("{\"slider\":\"battery\",\"value\":\"false\"}", page.getNotification("battery"));
        assertPolling(false);
    }

    // Job 2: a tick reads the gateway's model.json over HTTP and posts what it calls for.
    @Test
    public void tickPollsTheGatewayAndNotifies() throws Exception {
        enable(Notifications.BATTERY);
        Hotspot.writeModel(battery(8, "10", "Ok"));
        // The full tick path: onReceive fetches the model over HTTP, so the post arrives
        // asynchronously and the test idles until it appears.
        receiver.onReceive(context, new Intent(context, AlarmReceiver.class));
        Hotspot.idleUntil("the battery notification", () -> text(Notifications.BATTERY) != null);
        assertEquals(context.getString(R.string.notif_battery), text(Notifications.BATTERY));
        assertEquals(context.getString(R.string.app_name),
                notifications.getNotification(1).extras.getString(Notification.EXTRA_TITLE));
        // The test ends only once no Volley NetworkDispatcher thread is left, meaning the queue
        // the tick started has stopped.
        Hotspot.idleUntil("the tick's queue to stop", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread instanceof NetworkDispatcher));
    }

    // Job 3: after a reboot the poll is scheduled again.
    @Test
    public void bootSchedulesThePollAgain() {
        new BootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertPolling(true);
    }

    @Test
    public void batteryFiresOnlyWhenCrossingItsThreshold() throws Exception {
        enable(Notifications.BATTERY);
        // 12 is above the threshold of 10, so nothing is posted; at exactly 10 it fires, so
        // reaching the threshold counts.
        poll(battery(12, "10", "Ok"));
        assertNull(text(Notifications.BATTERY));
        poll(battery(10, "10", "Ok"));
        assertNotNull(text(Notifications.BATTERY));
        dismissAll();
        // Still below after being dismissed, without a new crossing: no repost.
        poll(battery(9, "10", "Ok"));
        assertNull(text(Notifications.BATTERY));
        poll(battery(50, "10", "Ok"));
        // 50 resets, then 15 fires against a reported threshold of 20, so the reported value
        // overrides the default.
        poll(battery(15, "20", "Ok"));
        assertNotNull("the reported threshold counts", text(Notifications.BATTERY));
        poll(battery(25, "20", "Ok"));
        assertNull("rising above the threshold cancels", text(Notifications.BATTERY));
        poll(battery(10, null, "Ok"));
        assertNotNull("without a reported threshold it is 10", text(Notifications.BATTERY));
        // State NoBattery suppresses the alert even across a fall from 80 to 5.
        poll(battery(80, null, "NoBattery"));
        poll(battery(5, null, "NoBattery"));
        assertNull("no battery, no alert", text(Notifications.BATTERY));
        // A gateway that sends no batteryState behaves like Ok: 50 then 5 fires.
        poll("{\"power\":{\"battChargeLevel\":50}}");
        poll("{\"power\":{\"battChargeLevel\":5}}");
        assertNotNull("a gateway that reports no state", text(Notifications.BATTERY));
    }

    @Test
    public void dataAlertsAt90PercentAndOverTheLimit() throws Exception {
        enable(Notifications.DATA90, Notifications.DATAOVER);
        // 899 of 1000 is under 90 %; 900 is exactly 90 % and fires.
        poll(data(899, true, 1000));
        assertNull(text(Notifications.DATA90));
        poll(data(900, true, 1000));
        assertNotNull(text(Notifications.DATA90));
        // Reaching the limit (1000 of 1000) counts as over: it posts the over-limit text and
        // cancels the 90 % alert.
        poll(data(1000, true, 1000));
        assertEquals(context.getString(R.string.notif_datausage_over_limit), text(Notifications.DATAOVER));
        assertNull("over the limit replaces the 90 % alert", text(Notifications.DATA90));
        // 950 cancels the over-limit alert and brings the 90 % alert back.
        poll(data(950, true, 1000));
        assertNull("back under the limit", text(Notifications.DATAOVER));
        assertNotNull("coming down from over the limit into 90 %", text(Notifications.DATA90));
        poll(data(10, true, 1000));
        assertNull(text(Notifications.DATA90));
        // Neither a limit flagged invalid nor a limit of 0 posts anything, and lastDataTransferred
        // keeps 10 from the poll at 10 of 1000.
        poll(data(5000, false, 1000));
        poll(data(5000, true, 0));
        assertNull("an invalid limit posts nothing", text(Notifications.DATAOVER));
        assertEquals("and keeps the last value", 10,
                PreferenceManager.getDefaultSharedPreferences(context).getLong("lastDataTransferred", -1));
    }

    @Test
    public void firmwareAlertIsNotRepeatedAndClearsWhenUpToDate() throws Exception {
        enable(Notifications.FOTA);
        poll(alerts(FIRMWARE));
        assertEquals(context.getString(R.string.notif_datausage_fota), text(Notifications.FOTA));
        // After a dismissal, the same firmware alert is not announced a second time.
        dismissAll();
        poll(alerts(FIRMWARE));
        assertNull("the same update is not announced twice", text(Notifications.FOTA));
        // Clearing every preference also drops the switch, so it is enabled again before the next
        // polls.
        PreferenceManager.getDefaultSharedPreferences(context).edit().clear().commit();
        enable(Notifications.FOTA);
        poll(alerts(FIRMWARE));
        // A list with no firmware entry counts as up to date and clears the alert, so the next
        // firmware entry is announced afresh.
        poll(alerts("[{\"description\":\"Battery\",\"type\":\"FWdownloadAvail\"}]"));
        assertNull("no firmware entry: up to date", text(Notifications.FOTA));
        poll(alerts(FIRMWARE));
        assertNotNull("the next update is announced", text(Notifications.FOTA));
    }

    @Test
    public void unreadMessagesRepostOnChangeAndClearAtZero() throws Exception {
        enable(Notifications.MESSAGE);
        // One message uses the singular string and several the plural, each with the count as
        // argument.
        poll("{\"sms\":{\"unreadMsgs\":1}}");
        assertEquals(context.getString(R.string.notif_new_msg, 1), text(Notifications.MESSAGE));
        poll("{\"sms\":{\"unreadMsgs\":3}}");
        assertEquals(context.getString(R.string.notif_new_msgs, 3), text(Notifications.MESSAGE));
        // A dismissed notification stays away while the count is unchanged; any change, even a
        // fall from 3 to 2, reposts it.
        dismissAll();
        poll("{\"sms\":{\"unreadMsgs\":3}}");
        assertNull("an unchanged count is not reposted", text(Notifications.MESSAGE));
        poll("{\"sms\":{\"unreadMsgs\":2}}");
        assertEquals(context.getString(R.string.notif_new_msgs, 2), text(Notifications.MESSAGE));
        // A count of 0 cancels, and a JSON null is treated as no count at all.
        poll("{\"sms\":{\"unreadMsgs\":0}}");
        assertNull(text(Notifications.MESSAGE));
        poll("{\"sms\":{\"unreadMsgs\":null}}");
        assertNull("a null count is no count", text(Notifications.MESSAGE));
    }

    @Test
    public void webSymbolOfAnAbsentPartIsNull() throws Exception {
        // getWebSymbol walks a dotted path into the response; a missing leaf or a missing
        // top-level section gives null rather than an error, and values keep their JSON types,
        // here an Integer 50 and a String.
        AlarmReceiver.response = new JSONObject(battery(50, null, "Ok"));
        assertEquals(50, receiver.getWebSymbol("power.battChargeLevel"));
        assertNull(receiver.getWebSymbol("power.battLowThreshold"));
        assertNull(receiver.getWebSymbol("sms.unreadMsgs"));
        assertTrue(receiver.getWebSymbol("power.batteryState") instanceof String);
    }
}
