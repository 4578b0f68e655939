/*
 * Starts an ad's app download through the shared DownloadManager, keyed by the ad's gid and saved
 * as its package name plus .apk.
 */
package com.selnotia.ad;

import android.app.Activity;

import com.elbemex.downloadManager.DownloadItem;
import com.elbemex.downloadManager.DownloadManager;

class DownloadHelper {

    // 下载广告的应用, 下载管理器的广播交给AdReceiver
    static void startDownloadTask(Activity activity, AdInfo item) {
        DownloadManager manager = DownloadManager.getInstance(activity.getApplicationContext(), "LDownload.db");
        // The manager's broadcasts then name AdReceiver as their component.
        manager.setClass(AdReceiver.class.getName());
        manager.startDownload(new DownloadItem(item.gid, item.url, item.packageName + ".apk"));
    }
}
