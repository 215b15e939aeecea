/*
 * Stand-in for Crosswalk (org.xwalk.core), a web renderer that is not served: only the members that
 * this app calls, over the platform's android.webkit.WebView.
 */
package org.xwalk.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A frame holding one WebView, as Crosswalk's view is (its getSettings() returns an XWalkSettings,
 * which a WebView subclass could not). The clients are called from the WebView's own callbacks.
 */
public class XWalkView extends FrameLayout {
    private final WebView webView;
    private final XWalkSettings settings;
    private XWalkResourceClient resourceClient;
    private XWalkUIClient uiClient;

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true); // on by default in Crosswalk
        webView.getSettings().setDomStorageEnabled(true);
        settings = new XWalkSettings(webView.getSettings());
        resourceClient = new XWalkResourceClient(this);
        uiClient = new XWalkUIClient(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                uiClient.onPageLoadStarted(XWalkView.this, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                uiClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                resourceClient.onReceivedHttpAuthRequest(XWalkView.this, new XWalkHttpAuthHandler(), host, realm);
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Loads url, or content as a page at url; a "javascript:" url runs in the current page. */
    public void load(String url, String content) {
        if (content == null) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public XWalkSettings getSettings() {
        return settings;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    /** Crosswalk hands results of its own file chooser on here; this stand-in opens none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
