/*
 * Posts and removes an ad's notification. Tapping it reopens AdActivity with the ad's gid, and the
 * notification then clears itself.
 */
package com.selnotia.ad;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * The ad's status-bar notification, tagged with its gid; it opens the ad page again.
 */
class NotificationHelper {

    static void showNotification(Activity activity, AdInfo item) {
        Intent intent = new Intent(activity, AdActivity.class);
        intent.putExtra("gid", item.gid);
        // The gid's hash is the request code, so each ad gets its own PendingIntent.
        // FLAG_UPDATE_CURRENT replaces the extras of one already made for that code.
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, item.gid.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification = new Notification.Builder(activity)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setLargeIcon(ImageCache.loadBitmap(item.gid))
                .setContentTitle(item.title)
                .setContentText(item.content)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        // Tag gid and id 0 identify the notification, so showing the same ad again replaces it,
        // and cancelNotification removes exactly it.
        getManager(activity).notify(item.gid, 0, notification);
    }

    static void cancelNotification(Context context, String gid) {
        getManager(context).cancel(gid, 0);
    }

    private static NotificationManager getManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
