package com.quavevel.mhswatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the push service's REGISTRATION broadcasts to C2DMIntentService.
 */
public class C2DMReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        C2DMIntentService.runIntentInService(context, intent);
    }
}
