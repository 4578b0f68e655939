/*
 * Queues ad actions in the local store and flushes the whole queue in one post. A failed send is
 * therefore retried along with the next report.
 */
package com.selnotia.ad;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores each report in the adre table, then posts every stored one; they are deleted once the
 * report server answers 1 and kept for the next post otherwise. Callers run it off the main thread.
 */
class AdScheduler {

    static void startReport(Context context, String gid, int action) {
        AdStore.getInstance(context).insertAdRecord(gid, action);
        postRecords(context);
    }

    static void startBatchReport(Context context, ArrayList<AdInfo> ads, int action) {
        for (AdInfo ad : ads) {
            AdStore.getInstance(context).insertAdRecord(ad.gid, action);
        }
        postRecords(context);
    }

    private static void postRecords(Context context) {
        JSONArray data = new JSONArray();
        ArrayList<String> ids = new ArrayList<String>();
        Cursor cursor = AdStore.getInstance(context).getAdRecords();
        try {
            // Each row becomes a {gid, action} object. Its _id is kept so that only the rows
            // actually sent are deleted, and rows added after this read wait for the next post.
            while (cursor != null && cursor.moveToNext()) {
                JSONObject record = new JSONObject();
                record.put("gid", cursor.getString(cursor.getColumnIndex("gid")));
                record.put("action", cursor.getInt(cursor.getColumnIndex("action")));
                data.put(record);
                ids.add(cursor.getString(cursor.getColumnIndex("_id")));
            }
        } catch (Exception e) {
            // After a failure mid-read, the rows already gathered are still sent and, on success,
            // deleted.
            Logger.logException(e);
        } finally {
            AdUtils.closeCursor(cursor);
        }
        // Nothing is sent for an empty queue. E.g. three queued rows answered with 0 stay stored
        // and go out with the next report.
        if (ids.size() > 0 && AdNetwork.sendData(context, data.toString()) == 1) {
            AdStore.getInstance(context).deleteAdRecords(ids);
        }
    }
}
