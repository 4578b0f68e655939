/*
 * Drives AdActivity under Robolectric for ads stored with chosen statuses, then checks what
 * follows: the page the WebView loads, the status each ad moves to, the actions reported to
 * AdServer, notifications, installer or browser intents, and whether the activity finishes.
 * Helpers open the activity for a gid, reach its WebView and the JSOnclick object it exposes to
 * the page, and write a cached page where AdUtils keeps such pages. Each test relies on AdTestBase
 * having reset the environment and restarted the server, so statuses and reports start empty.
 */
package com.selnotia.ad;

import static com.elbemex.downloadManager.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdScreenTest extends AdTestBase {

    /**
     * Passes the gid as the "gid" extra and runs the activity through setup(), so onCreate and
     * onResume have run before the test looks at it.
     */
    AdActivity open(String gid) {
        return Robolectric.buildActivity(AdActivity.class, new Intent(app, AdActivity.class).putExtra("gid", gid)).setup().get();
    }

    /**
     * Takes the first child of the content frame as the WebView, which holds only while the
     * activity sets the WebView itself as its content.
     */
    static WebView webView(AdActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Fetches the object the activity registered on its WebView under the name "jsonclik"; calling
     * its methods plays the page's buttons.
     */
    static JSOnclick buttons(AdActivity activity) {
        return (JSOnclick) shadowOf(webView(activity)).getJavascriptInterface("jsonclik");
    }

    /**
     * Writes the page to gid + ".html" in AdUtils.getAdDir(), the place the activity reads a
     * cached page from, as the first test shows.
     */
    void cache(String gid, String html) throws Exception {
        try (FileWriter writer = new FileWriter(new File(AdUtils.getAdDir(), gid + ".html"))) {
            writer.write(html);
        }
    }

    /**
     * Looks the notification up by tag gid and id 0; null means none is posted under that key.
     */
    Notification notification(String gid) {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(gid, 0);
    }

    @Test
    public void aNewAdShowsItsCachedPageAndIsMarkedShown() throws Exception {
        storeAd("g1", 1);
        // The cached page carries the 1mob text, and the test checks it is loaded unchanged,
        // script and trailing newline included, with PAGE as its base URL.
        String html = "<html>1mob cached\n<script>// its own script\nvar shown = true;</script>\n</html>\n";
        cache("g1", html);
        AdActivity activity = open("g1");
        assertEquals(PAGE, shadowOf(webView(activity)).getLastLoadDataWithBaseURL().baseUrl);
        assertEquals(html, shadowOf(webView(activity)).getLastLoadDataWithBaseURL().data);
        // Showing moves status 1 to 3 and reports action 2; both are awaited rather than asserted
        // because they are not in place when open returns.
        waitFor("status 3 and action 2", () -> status("g1") == 3 && reported("g1", 2));
        assertEquals("Star Farm", notification("g1").extras.getString(Notification.EXTRA_TITLE));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void withoutAMarkedCacheThePageLoadsOnlineAndIsSaved() throws Exception {
        storeAd("g2", 3);
        // This cache lacks the 1mob text that the other tests' caches carry, and the test expects
        // the activity to load PAGE online instead.
        cache("g2", "<html>old</html>");
        WebView view = webView(open("g2"));
        assertEquals(PAGE, shadowOf(view).getLastLoadedUrl());
        // Robolectric's WebView loads nothing and fires no callbacks, so the test calls
        // onPageFinished itself; the activity then loads a javascript: URL that hands the page to
        // window.jscache.saveHTML.
        shadowOf(view).getWebViewClient().onPageFinished(view, PAGE);
        assertTrue(shadowOf(view).getLastLoadedUrl().startsWith("javascript:window.jscache.saveHTML("));
    }

    @Test
    public void anUnknownAdOrNoNetworkCloses() {
        // No stored ad has this gid, so the activity finishes at once with a toast.
        assertTrue(open("unknown").isFinishing());
        assertEquals("数据不正确，请重试!", ShadowToast.getTextOfLatestToast());

        storeAd("g3", 1);
        // A null active network makes the device look offline, and then even a known ad closes,
        // with a different toast.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(open("g3").isFinishing());
        assertEquals("无法获取数据，请联网之后再重试!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadButtonDownloadsTheAppAndOpensTheInstaller() throws Exception {
        storeAd("g1", 1);
        cache("g1", "<html>1mob</html>");
        AdActivity activity = open("g1");
        // Waiting for status 3 first lets the showing finish, so the statuses checked next follow
        // from the button alone.
        waitFor("status 3", () -> status("g1") == 3);
        // The download button moves the status to 4, reports action 3, removes the ad's
        // notification and closes the page; the download carries on afterwards and ends at status
        // 6.
        buttons(activity).download();
        assertEquals(4, status("g1"));
        assertTrue(reported("g1", 3));
        assertNull(notification("g1"));
        assertTrue(activity.isFinishing());

        waitFor("the download's success", () -> status("g1") == 6);
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer must receive the very bytes AdServer serves for APP_FILE from
        // stubs/www/app.apk, saved under the ad's package name.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/www/app.apk")), Files.readAllBytes(Paths.get(installer.getData().getPath())));
        assertTrue(installer.getData().getPath().endsWith("/com.example.starfarm.apk"));
    }

    @Test
    public void viewOpensTheBrowserCancelClosesAndALinkDownloads() throws Exception {
        storeAd("g1", 3);
        cache("g1", "<html>1mob</html>");
        AdActivity activity = open("g1");
        // View sets status 5, reports action 6 and sends a VIEW intent for the ad's url.
        buttons(activity).view();
        assertEquals(5, status("g1"));
        assertTrue(reported("g1", 6));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(APP_FILE, browser.getDataString());
        assertTrue(activity.isFinishing());

        activity = open("g1");
        // The method name cancle is used as the interface spells it; the test checks only that the
        // page closes.
        buttons(activity).cancle();
        assertTrue(activity.isFinishing());

        activity = open("g1");
        // A download the page starts through the WebView's DownloadListener goes the same way as
        // the button: status 4, the page closes, and the download reaches status 6.
        shadowOf(webView(activity)).getDownloadListener().onDownloadStart(APP_FILE, "", "", "", 0);
        assertEquals(4, status("g1"));
        assertTrue(activity.isFinishing());
        waitFor("the download's success", () -> status("g1") == 6);
    }

    @Test
    public void theInstalledAppIsReportedAndLaunched() throws Exception {
        // Status 6 is what a finished download leaves, as the tests above show; the package
        // manager is given the package with a launcher activity so that it can be launched.
        storeAd("g1", 6);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.starfarm";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName main = new ComponentName("com.example.starfarm", "com.example.starfarm.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);

        // Robolectric leaves out a manifest filter's data scheme when it delivers: play the system,
        // which resolves the receiver from the manifest and hands it the broadcast.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starfarm"));
        // Checks that the manifest routes this broadcast to AdReceiver before calling onReceive
        // directly.
        assertEquals(AdReceiver.class.getName(), app.getPackageManager().queryBroadcastReceivers(added, 0).get(0).activityInfo.name);
        new AdReceiver().onReceive(app, added);
        // The receiver moves the ad to status 7, reports action 5 and starts the app's launcher
        // activity; each is awaited because none is in place at once.
        waitFor("status 7 and action 5", () -> status("g1") == 7 && reported("g1", 5));
        waitFor("the launch", () -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
    }
}
