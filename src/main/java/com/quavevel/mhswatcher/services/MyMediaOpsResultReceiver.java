/*
 * Forwards each result code and bundle that a service sends to the Receiver set last, on the
 * Handler passed to the constructor. Results that arrive while no receiver is set are dropped, not
 * queued.
 */
package com.quavevel.mhswatcher.services;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries the MyMedia services' result codes back to the screen that started them.
 */
public class MyMediaOpsResultReceiver extends ResultReceiver {
    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private Receiver mReceiver;

    public MyMediaOpsResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
