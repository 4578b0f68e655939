/*
 * JavaScript bridge, exposed as "jsonclik", that lets the ad page close the activity, start the
 * ad's download, or open its url in a browser. Download and view each set a status on the item and
 * in AdStore (4 and 5), cancel the ad's notification, report an event code (3 and 6), and then
 * finish the activity.
 */
package com.selnotia.ad;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

public class JSOnclick implements PRO {
    private Activity activity;
    private AdInfo item;

    protected JSOnclick(AdInfo item, Activity activity) {
        this.activity = activity;
        this.item = item;
    }

    @JavascriptInterface
    public void cancle() {
        if (this.activity != null) this.activity.finish();
    }

    @JavascriptInterface
    public void download() {
        startDownload();
    }

    @JavascriptInterface
    public void view() {
        openInBrowser();
    }

    private void startDownload() {
        if (this.item != null) {
            // The download task starts before the status changes, and the activity finishes even
            // when there is no item.
            DownloadHelper.startDownloadTask(this.activity, this.item);
            String gid = this.item.gid;
            this.item.status = 4;
            AdStore.getInstance(this.activity).updateAdStatus(gid, 4);
            NotificationHelper.cancelNotification(this.activity, gid);
            AdScheduler.startReport(this.activity, gid, 3);
        }

        if (this.activity != null) {
            this.activity.finish();
        }
    }

    private void openInBrowser() {
        if (this.item != null) {
            String gid = this.item.gid;
            this.item.status = 5;
            AdStore.getInstance(this.activity).updateAdStatus(gid, 5);
            NotificationHelper.cancelNotification(this.activity, gid);
            AdScheduler.startReport(this.activity, gid, 6);
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(this.item.url));
            // NEW_TASK lets the browser open apart from this activity; a launch failure is only
            // logged and the activity still finishes.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                this.activity.startActivity(intent);
            } catch (Exception e) {
                Logger.logException(e);
            }
        }
        if (this.activity != null) {
            this.activity.finish();
        }
    }
}
