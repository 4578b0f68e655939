package com.selnotia.ad;

import android.content.Context;
import android.database.Cursor;

class OpenCachedPageThread extends Thread {
    private final Context context;
    private final String key;

    OpenCachedPageThread(Context context, String key) {
        this.context = context;
        this.key = key;
    }

    @Override
    public void run() {
        String packageName = this.key;
        Cursor cursor = AdStore.getInstance(this.context).getAdsByPname(packageName);
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            AdInfo item = AdUtils.cursorToAdItem(cursor);
            String gid = item.gid;
            item.status = 7;
            AdStore.getInstance(this.context).updateAdStatus(gid, 7);
            AdScheduler.startReport(this.context, gid, 5);
            NotificationHelper.cancelNotification(this.context, gid);
            try {
                this.context.startActivity(AdEventHandler.getLaunchIntent(this.context, packageName));
            } catch (Exception ex) {
                Logger.logException(ex);
            }
        }
        if (cursor != null) cursor.close();
    }
}
