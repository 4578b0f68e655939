/*
 * Reads the SDK's private preferences: the stored server version, which defaults to "0", and the
 * stored app key, which is null when none was saved.
 */
package com.selnotia.ad;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's stored settings. A stored app key (cake) overrides the manifest's YP_KEY.
 */
class AppPrefs {
    static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("ypu", Context.MODE_PRIVATE);
    }

    static String getServerVersion(Context context) {
        return getPrefs(context).getString("sv", "0");
    }

    static String getCakeValue(Context context) {
        return getPrefs(context).getString("cake", null);
    }
}
