/*
 * Checks the ad SDK's data paths under Robolectric against a stub ad server: fetching and syncing
 * ads, replacing ads of installed apps, debug and test-mode fetches, the report queue, the network
 * calls and saving a loaded page. AdServer.requests shows which endpoints were called, and the
 * base class's helpers read back what was stored.
 */
package com.selnotia.ad;

import static com.elbemex.downloadManager.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import adserver.AdServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdDataTest extends AdTestBase {

    @Test
    public void loadAdsOnceSavesReportsAndCachesIcons() throws Exception {
        // The work finishes after the call returns, so the receipts and icon files are waited for.
        // Then both ads are active, the report queue is empty and initialized is set.
        AdManager.loadAdsOnce(app);
        waitFor("the receipts", () -> reported("g1", 0) && reported("g2", 0));
        waitFor("the icons", () -> new File(AdUtils.getAdDir(), "g1.png").exists() && new File(AdUtils.getAdDir(), "g2.png").exists());
        assertEquals(Arrays.asList("g1", "g2"), activeGids());
        assertEquals(0, storedRecords());
        assertTrue(AdManager.initialized);

        int asked = AdServer.requests.size();
        AdManager.loadAdsOnce(app);
        // A second call sends nothing to the server.
        assertEquals(asked, AdServer.requests.size());

        // The server has no more ads for this device: it answers 1 and the run ends, nothing stored.
        new DataSyncThread(app).run();
        assertEquals(Arrays.asList("g1", "g2"), activeGids());
    }

    @Test
    public void syncDropsInvalidAdsAndAddsMissingOnes() {
        storeAd("gone", 1);
        storeAd("g1", 1);
        // The server reports "gone" as invalid, so it is dropped, and the missing g2 is added next
        // to g1.
        AdManager.syncAds(app);
        assertEquals(Arrays.asList("g1", "g2"), activeGids());
    }

    @Test
    public void adsOfInstalledAppsAreReplaced() throws Exception {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.starfarm";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // g1's app is now installed, so g1 is swapped for g3 through a pregetad request, leaving
        // g2 and g3.
        new DataSyncThread(app).run();
        assertEquals(Arrays.asList("g2", "g3"), activeGids());
        assertTrue(AdServer.requests.contains("/pregetad.do"));

        // No replacement is left (the server answers 1): the ad whose app is not installed stays.
        AdInfo gone = new AdInfo();
        gone.gid = "g1";
        gone.packageName = "com.example.starfarm";
        AdInfo kept = new AdInfo();
        kept.gid = "g2";
        kept.packageName = "com.example.puzzlebox";
        // Ads whose package is installed are removed, and the same instances of the rest are
        // returned.
        assertEquals(Arrays.asList(kept), AdManager.filterInstalledAds(app, new ArrayList<>(Arrays.asList(gone, kept))));
    }

    @Test
    public void debuggableAppFetchesDebugAdsAndToastsInTestMode() throws Exception {
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        Bundle metaData = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        metaData.putBoolean("YP_TEST_MODE", true);
        // Debuggable plus YP_TEST_MODE sends the fetch to the debug endpoint, which gives two ads,
        // and queues the success toast on the main looper, which idling shows.
        assertEquals(2, AdManager.fetchAds(app).size());
        assertTrue(AdServer.requests.contains("/getadDebug.do"));
        shadowOf(Looper.getMainLooper()).idle();
        // SDK 35's Toast has no TN.show(): ReflectToast shows it as a plain toast.
        assertEquals("广告获取成功!", ShadowToast.getTextOfLatestToast());

        metaData.putBoolean("YP_AD_MODE", true);
        // Turning on YP_AD_MODE as well sends the fetch to pgetad, which gives one ad.
        assertEquals(1, AdManager.fetchAds(app).size());
        assertEquals("/pgetad.do", AdServer.requests.get(AdServer.requests.size() - 1));
    }

    @Test
    public void reportsAreKeptUntilTheServerAcceptsThem() throws Exception {
        AdScheduler.startReport(app, "g1", 6);
        assertTrue(reported("g1", 6));
        assertEquals(0, storedRecords());

        AdServer.stop();
        AdScheduler.startReport(app, "g1", 2);
        // With the server stopped, the new report stays queued.
        assertEquals(1, storedRecords());

        AdServer.start();
        AdScheduler.startReport(app, "g1", 3);
        // The next accepted post carries both the kept report and the new one.
        assertTrue(reported("g1", 2) && reported("g1", 3));
        assertEquals(0, storedRecords());
    }

    @Test
    public void networkCallsGetTheServersAnswers() throws Exception {
        List<NameValuePair> params = AdNetwork.commonParams(app);
        assertEquals("[mid, appkey, sv, kv, pname, appname, model, networkname]",
                params.stream().map(NameValuePair::getName).toList().toString());
        // The app key is the second field and the package name the fifth.
        assertEquals("demo-app-key", params.get(1).getValue());
        assertEquals("com.selnotia.ad", params.get(4).getValue());

        assertTrue(AdNetwork.fetchAds(app, 1).contains("\"gid\":\"g1\""));
        // The debug endpoint answers "1" here, the no-ads reply.
        assertEquals("1", AdNetwork.fetchDebugAds(app, 2));
        assertTrue(AdNetwork.fetchPreAds(app, "[\"g1\"]").contains("\"gid\":\"g2\""));
        JSONObject valid = new JSONObject(AdNetwork.checkValid(app, "[\"g1\",\"gone\"]"));
        assertEquals("[\"gone\"]", valid.getJSONArray("invalidids").toString());
        assertEquals(1, AdNetwork.sendData(app, "[]"));
        // A plain post of the common fields to the report path returns the server's "0", which is
        // not the 1 that AdScheduler needs before deleting rows.
        assertEquals("0", AdNetwork.postForm("http://report.ads.example:6022/ppostdata.do", AdNetwork.commonParams(app)));
        assertTrue(AdNetwork.fetchUpdateInfo(app).contains("\"version\""));
        assertTrue(AdNetwork.downloadString(PAGE).contains("1mob"));
        StreamInfo icon = AdNetwork.openAdStream("http://get.ads.example:6021/icon.png");
        // The caller gets the body's stream and length and must close the stream; a missing file
        // gives null.
        assertEquals(new File("stubs/www/icon.png").length(), icon.length);
        icon.stream.close();
        assertNull(AdNetwork.openAdStream("http://get.ads.example:6021/none.png"));
    }

    @Test
    public void aLoadedPageIsSavedThroughJSCache() throws Exception {
        WebView view = new WebView(app);
        CacheWebViewClient client = new CacheWebViewClient(false);
        client.onPageFinished(view, PAGE);
        // With saving off, nothing is loaded into the view; with it on, the saveHTML script is the
        // last url loaded.
        assertNull(shadowOf(view).getLastLoadedUrl());
        client.setSaveHtml(true);
        client.onPageFinished(view, PAGE);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.jscache.saveHTML("));
        // The page's script hands its HTML to the jscache interface.
        new JSCache("g9").saveHTML("<html>1mob</html>");
        // JSCache writes the HTML to the gid's file in the ad directory.
        assertEquals("<html>1mob</html>", new String(Files.readAllBytes(new File(AdUtils.getAdDir(), "g9.html").toPath())));
    }
}
