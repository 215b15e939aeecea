/*
 * Stand-in for the Appsee analytics service, which is not rebuilt: it logs what it is given.
 */
package com.appsee;

import android.util.Log;

import java.util.Map;

public class Appsee {
    private static final String TAG = "Appsee";

    public static void start(String apiKey) {
        Log.d(TAG, "start " + apiKey);
    }

    public static void startScreen(String screenName) {
        Log.d(TAG, "startScreen " + screenName);
    }

    public static void addEvent(String eventName, Map<String, Object> properties) {
        Log.d(TAG, "addEvent " + eventName + " " + properties);
    }
}
