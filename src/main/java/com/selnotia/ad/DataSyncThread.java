/*
 * A one-shot worker whose steps run in order, each using the previous result. An exception skips
 * the remaining steps and is logged.
 */
package com.selnotia.ad;

import android.content.Context;

import java.util.ArrayList;

/**
 * loadAdsOnce's run: checks the stored ads, fetches new ones, replaces those whose app is
 * installed and saves the rest. No ad (an answer of 1 or none) ends it.
 */
class DataSyncThread extends Thread {
    private final Context context;

    DataSyncThread(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        try {
            AdManager.syncAds(this.context);
            ArrayList<AdInfo> ads = AdManager.fetchAds(this.context);
            // Set once a fetch returns and before the save, so a failure in syncAds or fetchAds
            // leaves it false.
            AdManager.initialized = true;
            AdManager.saveAds(this.context, AdManager.filterInstalledAds(this.context, ads));
        } catch (Exception e) {
            Logger.logException(e);
        }
    }
}
