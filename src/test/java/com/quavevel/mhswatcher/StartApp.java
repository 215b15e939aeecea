package com.quavevel.mhswatcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.xwalk.core.XWalkView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start (see README): launches MainScreen as the launcher does and prints the page it loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void launch() throws Exception {
        Hotspot.joinWifi();
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        MainScreen screen = controller.get();
        // The XWalkView's first child is the Android WebView whose shadow records the loaded URL;
        // it is read before the rest of the lifecycle runs.
        WebView webView = (WebView) ((XWalkView) screen.findViewById(R.id.mainwebview)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        controller.start().resume().visible();

        System.out.println("MainScreen loaded " + page);
        try (InputStream in = screen.getAssets().open(page.replace("file:///android_asset/", ""))) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            // InputStream.transferTo copies the whole asset into the buffer and needs Java 9 or
            // later.
            in.transferTo(html);
            System.out.println(html.toString(StandardCharsets.UTF_8.name()));
        }
    }
}
