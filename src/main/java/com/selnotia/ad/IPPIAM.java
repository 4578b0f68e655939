/*
 * Drives a host activity that shows one ad's landing page in a WebView. The host passes itself
 * through sa and then calls onCreate or onNewIntent. These look up the ad by the intent's "gid"
 * extra, move status 1 or 2 to 3 with a notification and a StatusThread, and build the WebView
 * with the "jscache" and "jsonclik" JavaScript bridges. The page comes from the cached gid.html
 * when that file contains "1mob", otherwise from item.info online; if neither works the activity
 * finishes with a toast.
 */
package com.selnotia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class IPPIAM implements PRO {
    protected Activity activity;
    private WebView webView;
    AdInfo item;
    private CacheWebViewClient pageClient;

    private WebView createWebView(Context context, boolean cacheHtml) {
        // The page client starts with saving off; loadUrlNow turns it on only for online loads.
        this.pageClient = new CacheWebViewClient(false);
        WebView wv = new WebView(context);
        WebSettings webSettings = wv.getSettings();
        webSettings.setJavaScriptEnabled(true);// 针对js
        webSettings.setDefaultTextEncodingName("utf-8");
        wv.addJavascriptInterface(new JSCache(item.gid), "jscache");
        wv.addJavascriptInterface(new JSOnclick(item, activity), "jsonclik");
        wv.setWebViewClient(pageClient);
        wv.setWebChromeClient(new ProgressChromeClient(this));
        wv.setDownloadListener(new DownloadListenerImpl(this));
        return wv;
    }

    /**
     * Appends a newline after every line, and on an IOException returns whatever was read so far,
     * possibly an empty string.
     */
    private static String readFile(String path) {
        StringBuilder content = new StringBuilder();
        BufferedReader reader = null;
        try {
            File file = new File(path);
            reader = new BufferedReader(new FileReader(file));
            String text = null;
            while ((text = reader.readLine()) != null) {
                content.append(text).append('\n');
            }
            reader.close();

        } catch (IOException e) {
            e.printStackTrace();

        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
        return content.toString();
    }

    private void openOrFinish() {
        // With no intent there is no gid to look up, so the activity closes.
        if (this.activity.getIntent() == null) {
            this.activity.finish();
        } else {
            loadItem();
        }
    }

    private void loadItem() {
        Intent intent = this.activity.getIntent();
        if (intent != null) {
            String gid = intent.getStringExtra("gid");
            this.item = AdUtils.queryAdItem(this.activity, gid);
        }
        // Also covers a missing gid extra or a gid with no stored ad.
        if (this.item == null) {
            Toast.makeText(this.activity, "数据不正确，请重试!", Toast.LENGTH_SHORT).show();
            this.activity.finish();
        } else {
            // Only status 1 or 2 is moved to 3; any other status leaves the item and its
            // notification as they are.
            switch (this.item.status) {
                case 1:
                case 2:
                    this.item.status = 3;
                    NotificationHelper.showNotification(this.activity, this.item);
                    new StatusThread(this).start();
                    break;
            }
            this.webView = createWebView(this.activity, false);
            this.activity.setContentView(this.webView);

            if (!this.showCachedHtml()) {
                Toast.makeText(this.activity, "无法获取数据，请联网之后再重试!", Toast.LENGTH_SHORT).show();
                this.activity.finish();
            }
        }
    }

    private boolean showCachedHtml() {
        boolean loaded = false;
        String fileName = this.item.gid + ".html";
        File cachedFile = new File(AdUtils.getAdDir(), fileName);
        // The name check rejects gids with path parts, e.g. "a/b.html" has name "b.html", so only
        // files directly in the ad directory are read.
        if (fileName.equals(new File(fileName).getName()) && cachedFile.exists()) {
            String html = readFile(cachedFile.getPath());
            // item.info is the base URL, so relative links in the cached page resolve against the
            // landing page.
            if (html.contains("1mob")) {
                this.webView.loadDataWithBaseURL(this.item.info, html,
                        "text/html", "utf-8", null);
                loaded = true;
            } else {
                loaded = loadOnline();
            }
        } else {
            loaded = loadOnline();
        }
        return loaded;
    }

    private boolean loadOnline() {
        boolean loaded = false;
        // Offline gives false, and the caller then finishes the activity.
        if (AdUtils.isNetworkAvailable(this.activity)) {
            loadUrlNow();
            loaded = true;
        }
        return loaded;
    }

    private void loadUrlNow() {
        if (this.webView != null && this.pageClient != null) {
            // Saving is enabled before the load starts so the fetched page can be written to the
            // cache.
            this.pageClient.setSaveHtml(true);
            this.webView.loadUrl(this.item.info);
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView, which loadItem calls.
        this.activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        this.activity.setTitle("");
        openOrFinish();
    }

    /**
     * The new intent is ignored; openOrFinish reads activity.getIntent(), which still returns the
     * first intent unless the host calls setIntent.
     */
    public void onNewIntent(Intent intent) {
        openOrFinish();
    }

    public void onDestroy() {
    }

    public void sa(Activity activity) {
        this.activity = activity;
    }

    /**
     * Always returns the no-title theme, whatever theme is passed in.
     */
    public int setTheme(int theme) {
        return android.R.style.Theme_NoTitleBar;
    }
}
