/*
 * Static helpers for the download manager. They lazily cache a SharedPreferences handle and a
 * ConnectivityManager, store an item's status through DownloadDatabase, and report whether the
 * active network is connected.
 */
package com.elbemex.downloadManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

public class DownloadUtils {
    private static ConnectivityManager connectivityManager;
    private static SharedPreferences prefs;

    protected static SharedPreferences getPrefs(Context context) {
        // The first non-null context creates the handle and later contexts are ignored; with no
        // context yet, null is returned.
        if (prefs == null && context != null) {
            prefs = context.getSharedPreferences("dls", Context.MODE_PRIVATE);
        }
        return prefs;
    }

    protected static void updateItemStatus(Context context, DownloadItem item, int status) {
        if (context != null && item != null) {
            item.setStatus(status);
            DownloadDatabase db = DownloadDatabase.getInstance(context);
            // The status is stored keyed by the item's URL, after it is set on the item.
            db.updateStatus(item.getUrl(), item.getStatus());
        }
    }

    protected static boolean isNetworkConnected(Context context) {
        boolean result = false;
        if (connectivityManager == null) {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();

        // No active network counts as not connected.
        if (info != null)
            result = info.isConnected();
        Logger.log(Log.DEBUG, "checkNetWork -> status=" + result);
        return result;
    }
}
