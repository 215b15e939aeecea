package com.quavevel.mhswatcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.xwalk.core.XWalkView;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The start (see README): launches MainScreen as the launcher does, prints the page it loaded and
 * saves the screen as target/mainscreen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void launch() throws Exception {
        Hotspot.joinWifi();
        ActivityController<MainScreen> controller = Robolectric.buildActivity(MainScreen.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        MainScreen screen = controller.get();
        WebView webView = (WebView) ((XWalkView) screen.findViewById(R.id.mainwebview)).getChildAt(0);
        String page = shadowOf(webView).getLastLoadedUrl();
        controller.start().resume().visible();

        System.out.println("MainScreen loaded " + page);
        try (InputStream in = screen.getAssets().open(page.replace("file:///android_asset/", ""))) {
            ByteArrayOutputStream html = new ByteArrayOutputStream();
            in.transferTo(html);
            System.out.println(html.toString(StandardCharsets.UTF_8.name()));
        }

        View root = screen.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream png = new FileOutputStream("target/mainscreen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Saved the screen as target/mainscreen.png");
    }
}
