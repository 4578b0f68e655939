/*
 * Shared setup for the ad tests: each test starts with TestEnv reset, AdServer restarted with its
 * reports and given ads cleared, and the Robolectric application in app. The helpers store an ad
 * with a chosen status and read back its status, the active ads, the stored records and the
 * reports AdServer got.
 */
package com.selnotia.ad;

import android.app.Application;
import android.database.Cursor;

import com.elbemex.downloadManager.TestEnv;

import adserver.AdServer;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Each test starts with a fresh app and a fresh stand-in ad server. */
public abstract class AdTestBase {
    /**
     * PAGE and APP_FILE point at files that AdServer serves from stubs/www on port 6021.
     */
    static final String PAGE = "http://get.ads.example:6021/page.html";
    static final String APP_FILE = "http://get.ads.example:6021/app.apk";
    Application app;

    @Before
    public void setUp() throws Exception {
        TestEnv.reset();
        // start() stops any running servers first, so restarting for each test drops whatever the
        // last test left; stopServer shuts down the last ones after the class.
        AdServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopServer() {
        AdServer.stop();
    }

    /**
     * Every ad gets the same fields apart from its gid, so tests tell ads apart only by gid and
     * status.
     */
    AdInfo storeAd(String gid, int status) {
        AdInfo ad = new AdInfo();
        ad.kind = 1;
        ad.gid = gid;
        ad.icon = "http://get.ads.example:6021/icon.png";
        ad.title = "Star Farm";
        ad.content = "Grow your own farm";
        ad.info = PAGE;
        ad.url = APP_FILE;
        ad.packageName = "com.example.starfarm";
        AdStore.getInstance(app).insertAd(ad);
        // The status is set in a second step after insertAd, so it overrides whatever status the
        // insert gave.
        AdStore.getInstance(app).updateAdStatus(gid, status);
        return ad;
    }

    int status(String gid) {
        return AdUtils.queryAdItem(app, gid).status;
    }

    List<String> activeGids() {
        List<String> gids = new ArrayList<>();
        // Each row is turned into an item to take its gid, and the cursor is closed after the last
        // row.
        Cursor cursor = AdStore.getInstance(app).getActiveAds();
        while (cursor.moveToNext()) gids.add(AdUtils.cursorToAdItem(cursor).gid);
        cursor.close();
        return gids;
    }

    int storedRecords() {
        Cursor cursor = AdStore.getInstance(app).getAdRecords();
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /** Whether the stand-in server got a report of this action for this gid. */
    static boolean reported(String gid, int action) {
        // Iterating a synchronized list needs the lock on the list itself held, since the server's
        // handler threads may add to it at the same time.
        synchronized (AdServer.reports) {
            for (String data : AdServer.reports) {
                try {
                    // Each report is a JSON array of records with gid and action; a report that
                    // fails to parse fails the test with its text rather than counting as no
                    // match.
                    JSONArray records = new JSONArray(data);
                    for (int i = 0; i < records.length(); i++) {
                        JSONObject record = records.getJSONObject(i);
                        if (gid.equals(record.getString("gid")) && record.getInt("action") == action) return true;
                    }
                } catch (Exception e) {
                    throw new AssertionError(data, e);
                }
            }
        }
        return false;
    }
}
