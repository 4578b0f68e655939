/*
 * Writes to the Android log under one tag; exceptions are logged at error level with their stack
 * trace.
 */
package com.selnotia.ad;

import android.util.Log;

class Logger {
    private static final String TAG = "selnotia";

    static void logMessage(int level, String msg) {
        Log.println(level, TAG, msg);
    }

    static void logException(Exception e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}
