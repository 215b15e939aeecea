/*
 * Runs push registration work off the main thread. C2DMReceiver forwards each REGISTRATION
 * broadcast through runIntentInService, and onHandleIntent then stores or removes the registration
 * id in the default preferences that Globals.C2dmGetState reads. A second action repeats the
 * registration with the SN and FSN that Globals.C2dmRegister saved.
 */
package com.quavevel.mhswatcher;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * Keeps the C2DM registration id that the push service returns, and re-registers on request.
 */
public class C2DMIntentService extends IntentService {
    public C2DMIntentService() {
        super("C2DMIntentService");
    }

    public static void runIntentInService(Context context, Intent intent) {
        // Setting the class turns the received broadcast, with its action and extras, into an
        // explicit start of this service.
        intent.setClass(context, C2DMIntentService.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String action = intent.getAction();

        if ("com.google.android.c2dm.intent.REGISTRATION".equals(action)) {
            String registrationId = intent.getStringExtra("registration_id");
            // An error or unregistered reply wins over any id in the same intent, so the stored id
            // is removed, not replaced.
            if (intent.getStringExtra("error") != null || intent.getStringExtra("unregistered") != null) {
                Log.d("ACWatcher", "C2DM registration cleared: " + intent.getStringExtra("error"));
                prefs.edit().remove(Globals.C2DM_REGISTRATION_ID).commit();
            } else if (registrationId != null) {
                prefs.edit().putString(Globals.C2DM_REGISTRATION_ID, registrationId).commit();
            }
        } else if ("com.quavevel.mhswatcher.C2DM_CHECK_REG_ON_SERVER".equals(action)) {
            // After C2dmUnregister has removed both keys, the empty defaults make this register
            // with empty SN and FSN.
            Globals.C2dmRegister(this, prefs.getString("C2dmMhsSn", ""), prefs.getString("C2dmMhsFsn", ""));
        }
    }
}
