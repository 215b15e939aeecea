/*
 * Stand-in for Crosswalk (org.xwalk.core), a web renderer that is not served: only the members that
 * this app calls, over the platform's android.webkit.WebView.
 */
package org.xwalk.core;

public class XWalkResourceClient {
    public XWalkResourceClient(XWalkView view) {
    }

    public void onReceivedHttpAuthRequest(XWalkView view, XWalkHttpAuthHandler handler, String host, String realm) {
    }

    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }
}
