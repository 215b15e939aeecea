package com.quavevel.mhswatcher;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainScreen> controller;
    private MainScreen screen;
    private WebView webView;

    static WebView webView(MainScreen screen) {
        return (WebView) ((XWalkView) screen.findViewById(R.id.mainwebview)).getChildAt(0);
    }

    /** The "Android" object that MainScreen registers for the page. */
    static MainScreen.JSInterface bridge(MainScreen screen) {
        return (MainScreen.JSInterface) shadowOf(webView(screen)).getJavascriptInterface("Android");
    }

    @Before
    public void start() {
        Hotspot.joinWifi();
        controller = Robolectric.buildActivity(MainScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        screen = controller.get();
        webView = webView(screen);
    }

    @Test
    public void firstStartShowsTheEula() {
        assertEquals("javascript:g_timers.Init(false)", shadowOf(webView).getLastLoadedUrl());
    }
}
