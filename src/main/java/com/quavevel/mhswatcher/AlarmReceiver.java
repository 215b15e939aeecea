/*
 * Polls the local gateway once per alarm tick and turns its JSON status into system notifications.
 * setAlarm schedules a repeating broadcast every minute. On each onReceive with a connected
 * network, the receiver fetches model.json from the DHCP gateway address, stores the reply in the
 * static response field and calls processResponse. processResponse reads the user's on/off
 * preferences and runs the data, battery, firmware and message checks. Each check reads values
 * through getWebSymbol and compares them with the last value it saved in the default shared
 * preferences, so a notification fires on a change rather than on every tick.
 */
package com.quavevel.mhswatcher;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.Formatter;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Each constant pairs a fixed notification id, used both to post and to cancel, with the
     * preference key that switches it on and the string resource for its text.
     */
    static public enum Notifications {
        BATTERY(1),
        DATAOVER(2),
        DATA90(3),
        FOTA(4),
        MESSAGE(5);

        private final int _id;
        private Notifications(int id) {
            _id = id;
        }

        public int getId() {
            return _id;
        }

        /**
         * Preference key whose stored string "true" enables this kind of notification in
         * processResponse.
         */
        public String getKey() {
            String key = "";

            switch (this) {
                case BATTERY:
                    key = "battery";
                    break;
                case DATAOVER:
                    key = "dataUsageExceed";
                    break;
                case DATA90:
                    key = "dataUsageApproach";
                    break;
                case FOTA:
                    key = "fota";
                    break;
                case MESSAGE:
                    key = "messages";
                    break;

            }

            return key;
        }

        /**
         * MESSAGE has no case here and yields 0; its text comes from the overload that takes a
         * count.
         */
        public int getMessage() {
            int messageId = 0;

            switch (this) {
                case BATTERY:
                    messageId = R.string.notif_battery;
                    break;
                case DATAOVER:
                    messageId = R.string.notif_datausage_over_limit;
                    break;
                case DATA90:
                    messageId = R.string.notif_datausage_90pert;
                    break;
                case FOTA:
                    messageId = R.string.notif_datausage_fota;
                    break;
            }

            return messageId;
        }

        /**
         * Picks the plural text for more than one unread message: 3 gives notif_new_msgs and 1
         * gives notif_new_msg. The count itself is passed as a format argument by
         * fireNotification.
         */
        public int getMessage(int unreadMessages) {
            return (unreadMessages > 1) ? R.string.notif_new_msgs : R.string.notif_new_msg;
        }
    }

    /**
     * Latest gateway reply, static so every receiver instance shares it; getWebSymbol and
     * processResponse read only this field, so a reply must be stored before they run.
     */
    public static JSONObject response;
    Context context;
    RequestQueue queue;
    SharedPreferences preferences;

    @Override
    public void onReceive(Context c, Intent intent) {
        // Kept in fields so the response callback and the check methods, which run later, can
        // reach them.
        context = c;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo currentWifi = connManager.getActiveNetworkInfo();
        // Any active connected network counts; with none, the tick does nothing and the previous
        // static reply is left as it was.
        if (currentWifi != null && currentWifi.isConnected()) {
            // Each tick makes its own queue; it is stopped once the reply or the error is in, so
            // its threads end.
            final RequestQueue queue = Volley.newRequestQueue(context);

            // Fallback used when reading the DHCP gateway throws.
            String ipAddress = "0.0.0.0";
            try {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                DhcpInfo info = wifiManager.getDhcpInfo();
                // formatIpAddress turns the int gateway from DhcpInfo into dotted form for the
                // URL.
                ipAddress = Formatter.formatIpAddress(info.gateway);
            } catch (Exception exception) { }

            final String MODEL_REQUEST = "http://" + ipAddress + "/model.json";

            // Request a JSON object response from the gateway.
            JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, MODEL_REQUEST, (JSONObject) null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    queue.stop();
                    // Stored before processResponse, because that method and the checks it calls
                    // read only the static field.
                    AlarmReceiver.response = response;
                    processResponse();
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    // Errors are only logged; no saved state or notification changes on a failed
                    // tick.
                    Log.d("Response", error.toString());
                }
            });

            queue.add(jsonObjReq);
        }
    }

    public void processResponse() {
        // An empty object gives nothing to check, and the saved last values stay as they were.
        if (response.length() == 0)
            return;

        boolean dataApproach = Boolean.parseBoolean(preferences.getString(Notifications.DATA90.getKey(), "false"));
        boolean dataUsageExceed = Boolean.parseBoolean(preferences.getString(Notifications.DATAOVER.getKey(), "false"));

        // Both data flags go to one method because the over-limit and 90% checks share the saved
        // transfer total.
        if (dataApproach || dataUsageExceed)
            setDataNotification(dataApproach, dataUsageExceed);

        if (Boolean.parseBoolean(preferences.getString(Notifications.BATTERY.getKey(), "false")))
            setBatteryNotification();

        if (Boolean.parseBoolean(preferences.getString(Notifications.FOTA.getKey(), "false")))
            setFotaNotification();

        if (Boolean.parseBoolean(preferences.getString(Notifications.MESSAGE.getKey(), "false")))
            setMessageNotification();
    }

    public void setBatteryNotification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // When the charge level is absent, nothing is checked and lastBatteryLevel is not updated.
        if (getWebSymbol("power.battChargeLevel") != null) {
            int battery = (int) getWebSymbol("power.battChargeLevel");
            int batteryThreshold = 10; // by default 10, in case the system is not reporting

            // in case the device is reporting a battery threshold, we use it
            if (getWebSymbol("power.battLowThreshold") != null) {
                batteryThreshold = (int) getWebSymbol("power.battLowThreshold");
            }

            String batteryState = (String) getWebSymbol("power.batteryState");
            int lastBatteryLevel = preferences.getInt("lastBatteryLevel", 100);

            // Fires only on the tick that crosses down to the threshold, and not when the state is
            // NoBattery. With threshold 10: last 12 and now 9 fires; on the next tick, last 9 and
            // now 8 does not. The default last of 100 lets the first low reading fire.
            if (lastBatteryLevel > batteryThreshold && battery <= batteryThreshold && !"NoBattery".equals(batteryState)) {
                fireNotification(Notifications.BATTERY.getMessage(), Notifications.BATTERY.getId());
            } else if (battery > batteryThreshold) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(Notifications.BATTERY.getId());
            }

            SharedPreferences.Editor editor = preferences.edit();
            // Saved on every reading so the next tick can detect a crossing.
            editor.putInt("lastBatteryLevel", battery);
            editor.commit();
        }
    }

    public void setDataNotification(boolean dataUsageApproach, boolean dataUsageExceed) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // All three values must be present, or nothing is checked or saved.
        if (getWebSymbol("wwan.dataUsage.serverDataTransferred") != null && getWebSymbol("wwan.dataUsage.generic.dataLimitValid") != null && getWebSymbol("wwan.dataUsage.generic.billingCycleLimit") != null) {
            long serverDataTransferred = ((Number) getWebSymbol("wwan.dataUsage.serverDataTransferred")).longValue();
            boolean dataLimitValid = (boolean) getWebSymbol("wwan.dataUsage.generic.dataLimitValid");
            long billingCycleLimit = ((Number) getWebSymbol("wwan.dataUsage.generic.billingCycleLimit")).longValue();

            NotificationManager notificationManager;

            // Without a valid positive limit there is no mark to compare against, and
            // lastDataTransferred is not updated.
            if (dataLimitValid && billingCycleLimit > 0) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                long lastDataTransferred = preferences.getLong("lastDataTransferred", 0);

                // Fires once as usage crosses the limit, e.g. limit 1000, last 950, now 1000. The
                // 90% notice is removed because this one supersedes it.
                if (serverDataTransferred >= billingCycleLimit && lastDataTransferred < billingCycleLimit && dataUsageExceed) {
                    fireNotification(Notifications.DATAOVER.getMessage(), Notifications.DATAOVER.getId());
                    notificationManager.cancel(Notifications.DATA90.getId());
                } else if (serverDataTransferred >= Double.valueOf(billingCycleLimit * 0.9).longValue() && serverDataTransferred < billingCycleLimit && (lastDataTransferred < Double.valueOf(billingCycleLimit * 0.9).longValue() || lastDataTransferred >= billingCycleLimit) && dataUsageApproach) {
                    fireNotification(Notifications.DATA90.getMessage(), Notifications.DATA90.getId());
                    notificationManager.cancel(Notifications.DATAOVER.getId());
                }

                // These cancels run even when the user's flags are off, so each notice clears once
                // usage is back under its mark.
                if (serverDataTransferred < billingCycleLimit)
                    notificationManager.cancel(Notifications.DATAOVER.getId());

                if (serverDataTransferred < Double.valueOf(billingCycleLimit * 0.9).longValue())
                    notificationManager.cancel(Notifications.DATA90.getId());

                SharedPreferences.Editor editor = preferences.edit();
                // Saved on every valid tick so each crossing is reported once.
                editor.putLong("lastDataTransferred", serverDataTransferred);
                editor.commit();
            }
        }
    }

    public void setFotaNotification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (getWebSymbol("general.systemAlertList.list") != null) {
            JSONArray response = null;
            try {
                // The list value is turned to text and parsed again to get a JSONArray; a parse
                // failure leaves response null and skips the check.
                response = (JSONArray) new JSONTokener(getWebSymbol("general.systemAlertList.list").toString()).nextValue();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (response != null) {
                // Whether an update was already announced on an earlier tick.
                Boolean updateWasAvailable = preferences.getBoolean("updateWasAvailable", false);
                Boolean upToDate = true;

                for (int i = 0; i < response.length(); i++) {
                    JSONObject alert = response.optJSONObject(i);
                    // An alert counts only when both its description and its type match exactly.
                    if ("Firmware".equals(alert.optString("description")) && "FWdownloadAvail".equals(alert.optString("type"))) {
                        upToDate = false;

                        // Saved before the early return so the flag stays set while the alert
                        // remains.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean("updateWasAvailable", true);
                        editor.commit();

                        // Already announced: return at once, which also skips the cancel below.
                        if (updateWasAvailable)
                            return;

                        // Every matching alert posts under the same id, so several still show as
                        // one notification.
                        fireNotification(Notifications.FOTA.getMessage(), Notifications.FOTA.getId());
                    }
                }

                // Still true only when no alert matched, which includes an empty list.
                if (upToDate) {
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.cancel(Notifications.FOTA.getId());
                    // Up to date again, so the next update is announced.
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("updateWasAvailable", false);
                    editor.commit();
                }
            }
        }
    }

    public void setMessageNotification() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (getWebSymbol("sms.unreadMsgs") != null) {
            int unreadMessages = (int) getWebSymbol("sms.unreadMsgs");
            int lastUnreadMessages = preferences.getInt("lastUnreadMessages", 0);

            // Posts when the count is positive and differs from the saved one. For example, 2 then
            // 3 posts again, 3 then 3 does not, and a drop from 3 to 1 also posts.
            if (unreadMessages > 0 && unreadMessages != lastUnreadMessages)
                fireNotification(Notifications.MESSAGE.getMessage(unreadMessages), Notifications.MESSAGE.getId(), unreadMessages);
            else if (unreadMessages == 0) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancel(Notifications.MESSAGE.getId());
            }

            SharedPreferences.Editor editor = preferences.edit();
            // Saved every tick so that only changes trigger a post.
            editor.putInt("lastUnreadMessages", unreadMessages);
            editor.commit();
        }
    }

    /**
     * Walks a dotted path such as "power.battChargeLevel" through the static reply and returns the
     * raw value at the last part. Returns null when a part is absent or JSON null. The first part is
     * only ever read as an object, so a path needs at least two parts.
     */
    public Object getWebSymbol(String symbol) {
        Object object = null;
        String[] components = symbol.split("\\.");
        JSONObject lastProperty = null;

        for (int i = 0; i < components.length; i++) {
            String tmpComponent = components[i];

            if (lastProperty == null) {
                if (response.has(tmpComponent) && !response.isNull(tmpComponent))
                    lastProperty = response.optJSONObject(tmpComponent);
                else
                    return object;
            } else {
                if (lastProperty.has(tmpComponent) && !lastProperty.isNull(tmpComponent))
                    if (i == components.length - 1)
                        return lastProperty.opt(tmpComponent);
                    else
                        lastProperty = lastProperty.optJSONObject(tmpComponent);
                else
                    return object;
            }
        }

        return object;
    }

    /**
     * Posts the string resource as text under id, replacing any earlier notification with that id;
     * tapping it opens MainScreen and dismisses it.
     */
    public void fireNotification(int stringKey, int id) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainScreen.class);
        // Using the current time as the request code gives each post its own PendingIntent rather
        // than reusing an earlier one.
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

        Notification notification = new Notification.Builder(context)
                .setContentTitle(String.format(context.getResources().getString(R.string.app_name)))
                .setContentText(String.format(context.getResources().getString(stringKey)))
                .setSmallIcon(R.drawable.ic_notif_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pIntent).setAutoCancel(true).build();

        notificationManager.notify(id, notification);
    }

    /**
     * Same as the two-argument form, except the count is passed as the format argument of the
     * string resource.
     */
    public void fireNotification(int stringKey, int id, int unreadMessages) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent intent = new Intent(context, MainScreen.class);
        PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);

        Notification notification = new Notification.Builder(context)
                .setContentTitle(String.format(context.getResources().getString(R.string.app_name)))
                .setContentText(String.format(context.getResources().getString(stringKey), unreadMessages))
                .setSmallIcon(R.drawable.ic_notif_small)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher))
                .setContentIntent(pIntent).setAutoCancel(true).build();

        notificationManager.notify(id, notification);
    }

    /**
     * Enables the BootReceiver component, then schedules this receiver to run now and every 60000
     * ms after on the elapsed-time clock, waking the device.
     */
    public void setAlarm(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, AlarmReceiver.class);
        // Request code 0 with this explicit intent lets cancelAlarm build an equal PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, i, 0);

        long frequency = 60 * 1000; // in ms
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), frequency, pendingIntent);
    }

    /**
     * Reverses setAlarm: it disables BootReceiver and cancels the alarm through a PendingIntent
     * equal to the scheduled one.
     */
    public void cancelAlarm(Context context) {
        ComponentName receiver = new ComponentName(context, BootReceiver.class);
        PackageManager pm = context.getPackageManager();

        pm.setComponentEnabledSetting(receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AlarmReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        alarmManager.cancel(sender);
    }
}
