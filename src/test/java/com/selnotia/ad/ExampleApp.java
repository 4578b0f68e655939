/*
 * Runs an app's use of the library end to end: it starts AdServer, loads ads once through
 * AdManager, waits until the server has a report, prints the active ads, then opens AdActivity for
 * the first and waits for it to be marked shown, printing the loaded URL and the reports along the
 * way. It shares no setup with AdTestBase, so it starts and stops the server itself.
 */
package com.selnotia.ad;

import static com.elbemex.downloadManager.TestEnv.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.ViewGroup;
import android.webkit.WebView;

import adserver.AdServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example, an integrating app under Robolectric: it loads its ads once from the
 * stand-in ad server, then opens the ad page of one it received. Run: mvn -q test -Dtest=ExampleApp
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    @Test
    public void run() throws Exception {
        AdServer.start();
        Application app = RuntimeEnvironment.getApplication();

        AdManager.loadAdsOnce(app);
        // The first report reaching the server is taken as the sign that the load has finished and
        // the ads are stored.
        waitFor("the ads' receipts", () -> !AdServer.reports.isEmpty());
        Cursor ads = AdStore.getInstance(app).getActiveAds();
        while (ads.moveToNext()) {
            System.out.println("received ad " + ads.getString(ads.getColumnIndex("gid")) + ": "
                    + ads.getString(ads.getColumnIndex("title")));
        }
        // The loop leaves the cursor past the last row, so it is moved back to the first to read a
        // gid to open.
        ads.moveToFirst();
        String gid = ads.getString(ads.getColumnIndex("gid"));
        ads.close();

        Activity page = Robolectric.buildActivity(AdActivity.class,
                new Intent(app, AdActivity.class).putExtra("gid", gid)).setup().get();
        WebView view = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("ad page of " + gid + " loads " + shadowOf(view).getLastLoadedUrl());
        // Status 3, the shown mark, is set after the activity opens, so it is awaited.
        waitFor("the page to be marked shown", () -> AdUtils.queryAdItem(app, gid).status == 3);
        System.out.println("ad " + gid + " is marked shown (status 3); reports the server got: " + AdServer.reports);
        AdServer.stop();
    }
}
