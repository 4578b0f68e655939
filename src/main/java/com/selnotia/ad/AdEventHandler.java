/*
 * Reacts to two broadcasts. A successful download sets its ad's row to status 6 and opens the
 * system installer on the saved file. An added package starts OpenCachedPageThread with the
 * package's name.
 */
package com.selnotia.ad;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.elbemex.downloadManager.DownloadManager;

import java.io.File;

class AdEventHandler {

    // 记录最近一次获取到广告的时间
    static void markAdShown(Context context) {
        AppPrefs.getPrefs(context).edit().putLong("shown", System.currentTimeMillis()).commit();
    }

    // 下载完成后打开安装界面; 应用安装后打开它
    static void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.RECEIVER_ACTION.equals(action)
                && intent.getIntExtra(DownloadManager.TAG_DOWNLOAD_TYPE, 0) == DownloadManager.MSG_DOWNLOAD_SUCCESS) {
            // DownloadHelper starts each download keyed by the ad's gid, so the key picks out that
            // ad's row.
            AdStore.getInstance(context).updateAdStatus(intent.getStringExtra(DownloadManager.TAG_DOWNLOAD_KEY), 6);
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(Uri.fromFile(new File(intent.getStringExtra(DownloadManager.TAG_DOWNLAOD_PATH))),
                    "application/vnd.android.package-archive");
            // NEW_TASK lets startActivity work from a context that is not an activity.
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(install);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            // PACKAGE_ADDED carries a package: uri, whose scheme-specific part is the package
            // name.
            new OpenCachedPageThread(context, intent.getData().getSchemeSpecificPart()).start();
        }
    }

    static Intent getLaunchIntent(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Null when the package has no launch activity or is not installed, so callers must check.
        if (intent != null) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
