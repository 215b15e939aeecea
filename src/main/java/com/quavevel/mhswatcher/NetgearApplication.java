package com.quavevel.mhswatcher;

import android.app.Application;
import android.util.Log;

/**
 * Holds the running main screen and the page's last model JSON, which the exception report
 * points to ("see logs for model.json").
 */
public class NetgearApplication extends Application {
    private MainScreen mMainScreen;
    private String mModelJson;

    public void registerMain(MainScreen mainScreen) {
        mMainScreen = mainScreen;
    }

    public void setModelJson(String modelJson) {
        mModelJson = modelJson;
        Log.d("ACWatcher", "model.json: " + modelJson);
    }
}
