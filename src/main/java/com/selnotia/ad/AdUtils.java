/*
 * Helpers shared by the ad code: mapping a stored ad row to an AdInfo, lookups in AdStore and
 * PackageManager, the external directory for icons and pages, and a network check.
 */
package com.selnotia.ad;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

class AdUtils {

    // An ad row, as AdStore.insertAd writes it
    static AdInfo cursorToAdItem(Cursor cursor) {
        AdInfo item = new AdInfo();
        // getColumnIndex gives -1 for an absent column, and reading index -1 fails. The cursor
        // must therefore select all of these ad columns.
        item.rowId = cursor.getLong(cursor.getColumnIndex("_id"));
        item.kind = cursor.getInt(cursor.getColumnIndex("adkind"));
        item.gid = cursor.getString(cursor.getColumnIndex("gid"));
        item.icon = cursor.getString(cursor.getColumnIndex("icon"));
        item.title = cursor.getString(cursor.getColumnIndex("title"));
        item.content = cursor.getString(cursor.getColumnIndex("content"));
        item.info = cursor.getString(cursor.getColumnIndex("info"));
        item.url = cursor.getString(cursor.getColumnIndex("url"));
        item.packageName = cursor.getString(cursor.getColumnIndex("pname"));
        item.status = cursor.getInt(cursor.getColumnIndex("status"));
        return item;
    }

    static boolean isPackageInstalled(Context context, String pname) {
        try {
            // getPackageInfo throws for an unknown package; that is caught and read as not
            // installed.
            return context.getPackageManager().getPackageInfo(pname, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    static void closeCursor(Cursor cursor) {
        if (cursor != null) cursor.close();
    }

    // 存放图标和缓存页面的目录
    static String getAdDir() {
        // The directory is created on demand, and its path is returned whether or not mkdirs
        // succeeded.
        File dir = new File(Environment.getExternalStorageDirectory(), "ypu");
        if (!dir.exists()) dir.mkdirs();
        return dir.getPath();
    }

    static AdInfo queryAdItem(Context context, String gid) {
        AdInfo item = null;
        Cursor cursor = AdStore.getInstance(context).getAdsByGid(gid);
        // Only the first row is used when several share the gid. The result is null when none
        // match, and the cursor is closed in both cases.
        if (cursor != null && cursor.moveToFirst()) {
            item = cursorToAdItem(cursor);
        }
        closeCursor(cursor);
        return item;
    }

    static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network gives null, which counts as unavailable, as does a network that is not
        // yet connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
