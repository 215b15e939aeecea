/*
 * Stand-in for Crosswalk (org.xwalk.core), a web renderer that is not served: only the members that
 * this app calls, over the platform's android.webkit.WebView.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the methods that the page may call on an object given to addJavascriptInterface. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JavascriptInterface {
}
