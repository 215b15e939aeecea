/*
 * Stand-in for Crosswalk (org.xwalk.core), a web renderer that is not served: only the members that
 * this app calls, over the platform's android.webkit.WebView.
 */
package org.xwalk.core;

/** Handed to onReceivedHttpAuthRequest; the app calls none of its members. */
public class XWalkHttpAuthHandler {
    XWalkHttpAuthHandler() {
    }
}
