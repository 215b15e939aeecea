package com.quavevel.mhswatcher;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * App-wide helpers: version, network state, preferences and the C2DM push registration.
 */
public class Globals {
    // Placeholder, like the Appsee keys: the push sender account of a release build goes here.
    private static final String C2DM_SENDER = "YOUR_C2DM_SENDER_ID";

    static final String C2DM_REGISTRATION_ID = "C2dmRegistrationId";

    public static String GetAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ACWatcher", "Globals.GetAppVersionName(): " + e.getMessage());
            return "";
        }
    }

    public static boolean IsConnectedToNetwork(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public static void SavePref(Context context, String name, String value) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString(name, value);
        editor.commit();
    }

    /**
     * Stores the hotspot's SN and FSN with the app version (read back by MainScreen's restart
     * check), then asks the push service for a registration id; C2DMIntentService stores it.
     */
    public static void C2dmRegister(Context context, String mhsSn, String mhsFsn) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putString("C2dmMhsSn", mhsSn);
        editor.putString("C2dmMhsFsn", mhsFsn);
        editor.putString("C2dmAppVer", GetAppVersionName(context));
        editor.commit();

        Intent registrationIntent = c2dmIntent(context, "com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("sender", C2DM_SENDER);
        context.startService(registrationIntent);
    }

    public static void C2dmUnregister(Context context) {
        context.startService(c2dmIntent(context, "com.google.android.c2dm.intent.UNREGISTER"));

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.remove("C2dmMhsSn");
        editor.remove("C2dmMhsFsn");
        editor.remove("C2dmAppVer");
        editor.commit();
    }

    public static String C2dmGetState(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(C2DM_REGISTRATION_ID, "");
    }

    // The push service identifies the app by the "app" PendingIntent.
    private static Intent c2dmIntent(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setPackage("com.google.android.gsf");
        intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
        return intent;
    }
}
