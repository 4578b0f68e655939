/*
 * Fetches ad entries from the network, reconciles them with the local AdStore, and swaps out ads
 * whose app is already installed. loadAdsOnce starts a DataSyncThread while initialized is false.
 * syncAds sends the gids of stored active ads for validation, deletes the ones the reply lists as
 * invalid, and saves any ads returned with the reply. Saving inserts into the store, starts a
 * batch report, and queues page and icon caching.
 */
package com.selnotia.ad;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    /**
     * While false, every loadAdsOnce call starts another sync thread.
     */
    static boolean initialized = false;

    private static ArrayList<AdInfo> requestAds(Context context, String gids) throws JSONException {
        String response = AdNetwork.fetchPreAds(context, gids);
        Logger.logMessage(Log.DEBUG, "getAdRe r=" + response);
        // A reply of exactly "1" is treated like an empty one and gives an empty list.
        if (TextUtils.isEmpty(response) || "1".equals(response)) return new ArrayList<AdInfo>();
        return AdInfo.parseAds(response);
    }

    public static void loadAdsOnce(Context context) {
        if (!initialized) {
            Thread thread = new DataSyncThread(context);
            thread.start();
        }
    }

    // 检查当前数据库所有的数据的有效性同步数据
    protected static void syncAds(Context context) {
        Cursor cursor = null;
        try {
            cursor = AdStore.getInstance(context).getActiveAds();
            // With no stored active ads, no validation request is made.
            if (cursor != null && cursor.getCount() >= 1) {
                JSONArray jsonArray = new JSONArray();
                while (cursor.moveToNext()) {
                    AdInfo item = AdUtils.cursorToAdItem(cursor);
                    jsonArray.put(item.gid);
                }

                String response = AdNetwork.checkValid(context, jsonArray
                        .toString());
                // The reply must be a JSON object with an "invalidids" array and an "ads" string;
                // a missing key throws, is caught below, and skips saving.
                JSONObject jsonObject = new JSONObject(response);
                JSONArray invalidIds = jsonObject.getJSONArray("invalidids");
                if (invalidIds.length() > 0) {
                    AdStore.getInstance(context).deleteAdsByGids(invalidIds);
                }
                response = jsonObject.getString("ads");
                ArrayList<AdInfo> ads = AdInfo.parseAds(response);
                if (ads.size() > 0) {
                    // Returned ads pass the installed-app filter before saving.
                    ads = filterInstalledAds(context, ads);
                    saveAds(context, ads);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed on success and on any failure above.
            if (cursor != null) cursor.close();
        }
    }

    // 过滤掉已经安装的应用
    static ArrayList<AdInfo> filterInstalledAds(Context context,
                                                ArrayList<AdInfo> ads) throws JSONException {
        // Debuggable builds skip filtering, so ads for installed apps are kept.
        if (!DebugConfig.isDebuggable(context)) {
            JSONArray installedGids = new JSONArray();
            ArrayList<AdInfo> installedAds = new ArrayList<AdInfo>();

            int length = ads.size();
            for (int i = 0; i < length; i++) {
                AdInfo ad = ads.get(i);
                if (AdUtils.isPackageInstalled(context, ad.packageName)) {
                    installedGids.put(ad.gid);
                    installedAds.add(ad);
                }
            }

            if (installedAds.size() > 0) {
                ads.removeAll(installedAds);
                // Requests substitutes using the installed ads' gids and filters those too; this
                // recurses until a batch has no installed app. Example: 5 ads with 2 installed
                // keep 3 and add whatever filtered substitutes come back.
                ArrayList<AdInfo> moreItems = filterInstalledAds(context, requestAds(context, installedGids.toString()));
                ads.addAll(moreItems);
            }
        }
        return ads;
    }

    static ArrayList<AdInfo> fetchAds(Context context) throws JSONException {
        int limitNum = 0;
        Cursor cursor = null;
        try {
            // The count of stored active ads becomes limitNum; if the query fails it stays 0.
            cursor = AdStore.getInstance(context).getActiveAdIds();
            if (cursor != null) limitNum = cursor.getCount();
        } catch (Exception e) {
        } finally {
            AdUtils.closeCursor(cursor);
        }
        String response = null;
        // Debuggable builds choose the source with isAdMode; the test-mode toast is posted to the
        // main looper because toasts are shown on the UI thread.
        if (DebugConfig.isDebuggable(context)) {
            if (DebugConfig.isAdMode(context)) {
                response = AdNetwork.fetchAds(context, limitNum);
            } else {
                response = AdNetwork.fetchDebugAds(context, limitNum);
            }
            if (!TextUtils.isEmpty(response) && DebugConfig.isTestMode(context)) {
                new Handler(context.getMainLooper()).post(
                        new ToastSuccessTask(context));
            }
        } else {
            response = AdNetwork.fetchAds(context, limitNum);
        }
        // Only a non-empty reply marks an ad as shown.
        if (!TextUtils.isEmpty(response)) {
            AdEventHandler.markAdShown(context);
        }
        Logger.logMessage(Log.DEBUG, "getAd r=" + response);
        return AdInfo.parseAds(response);
    }

    static void saveAds(Context context, ArrayList<AdInfo> ads) {
        AdStore.getInstance(context).insertAds(ads);
        AdScheduler.startBatchReport(context, ads, 0);
        ImageCache.cacheItems(context, ads);
    }
}
