/*
 * Stand-in for the Instabug bug-report service, which is not rebuilt: it logs what it is given.
 */
package com.instabug.library;

import android.util.Log;

public class Instabug {
    public static void reportException(Throwable throwable) {
        Log.e("Instabug", "reportException", throwable);
    }
}
