/*
 * On a background thread, looks up the stored ad for a package name, marks it status 7 in memory
 * and in AdStore, reports event 5, cancels its notification, and starts the launch intent
 * AdEventHandler gives for that package. Only the first matching row is used; with no match it
 * only closes the cursor.
 */
package com.selnotia.ad;

import android.content.Context;
import android.database.Cursor;

class OpenCachedPageThread extends Thread {
    private final Context context;
    private final String packageName;

    OpenCachedPageThread(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        Cursor cursor = AdStore.getInstance(this.context).getAdsByPname(this.packageName);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            AdInfo item = AdUtils.cursorToAdItem(cursor);
            String gid = item.gid;
            item.status = 7;
            AdStore.getInstance(this.context).updateAdStatus(gid, 7);
            AdScheduler.startReport(this.context, gid, 5);
            NotificationHelper.cancelNotification(this.context, gid);
            try {
                this.context.startActivity(AdEventHandler.getLaunchIntent(this.context, this.packageName));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        if (cursor != null) cursor.close();
    }
}
