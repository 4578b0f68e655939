/*
 * Caches ad icons as gid.png and landing pages as gid.html in the ad directory from AdUtils.
 * cacheItems posts a PageCacheTask to the main looper, because a WebView must be created there,
 * and starts an ImageFetchThread per ad. That thread checks hasBitmap, fetches through
 * decodeFromNetwork and stores with saveBitmap. loadBitmap keeps the last decoded bitmap and its
 * key in static fields, so repeat lookups for one key skip decoding.
 */
package com.selnotia.ad;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class ImageCache {
    private static Bitmap cachedBitmap;// 上次解码的内容
    private static String cachedKey;// 上次解码的key

    /**
     * True only for a bare file name, e.g. "x.png" passes while "../x.png" has name "x.png" and
     * fails.
     */
    private static boolean isPlainName(String name) {
        return name.equals(new File(name).getName());
    }

    protected static Bitmap loadBitmap(String key) {
        if (!isPlainName(key + ".png")) {
            return null;
        }
        // A single-entry cache; asking for a different key replaces it.
        if (cachedBitmap != null && key.equals(cachedKey)) {
            return cachedBitmap;
        } else {
            try {
                // A missing or undecodable file gives null, and since cachedBitmap is then null
                // the next call for that key decodes again.
                cachedBitmap = BitmapFactory.decodeFile(AdUtils.getAdDir()
                        + File.separator + key + ".png");
                cachedKey = key;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return cachedBitmap;
        }
    }

    protected static void cacheItem(Context context, AdInfo item) {
        ImageCache.postCacheTask(context, item.gid, item.info);
        ImageCache.downloadImage(item.gid, item.icon);
    }

    protected static void postCacheTask(Context context, String key, String page) {
        new Handler(context.getMainLooper()).post(new PageCacheTask(context, key, page));
    }

    protected static void cacheItems(Context context, ArrayList<AdInfo> items) {
        // Null or empty input does nothing.
        if (context == null || items == null || items.size() < 1) return;

        for (AdInfo item: items) {
            cacheItem(context, item);
        }
    }

    protected static void downloadImage(String key, String src) {
        // No thread is started when the key or source URL is empty.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(src))
            new ImageFetchThread(key, src).start();
    }

    static boolean saveBitmap(String key, Bitmap bitmap) {
        boolean result = false;
        if (bitmap != null && isPlainName(key + ".png")) {
            File file = null;
            FileOutputStream fos = null;
            try {
                file = new File(AdUtils.getAdDir(), key + ".png");
                // The PNG is registered for deletion when the VM exits.
                file.deleteOnExit();
                fos = new FileOutputStream(file);
                // A failed compress goes to the IOException path, which deletes the partial file
                // and returns false.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)) {
                    throw new IOException("compress failed");
                }
                fos.flush();
                result = true;
            } catch (IOException ex) {
                ex.printStackTrace();
                if (file != null) {
                    try {
                        file.delete();
                    } catch (Exception e) {
                    }
                }
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
        return result;
    }

    static void cachePage(Context context, String gid, String url) {
        Logger.logMessage(Log.DEBUG, "cache g=" + gid + "  u=" + url);
        WebView cacheWebView = new WebView(context);
        WebSettings webSettings = cacheWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        cacheWebView.addJavascriptInterface(new JSCache(gid), "jscache");
        // This WebView is never attached to a view; it loads the page with JSCache exposed as
        // "jscache", which writes gid.html when the page calls saveHTML.
        cacheWebView.setWebViewClient(new CacheWebViewClient(true));
        cacheWebView.loadUrl(url);
    }

    static boolean hasBitmap(String key) {
        boolean exists = false;
        try {
            // An unsafe name or any exception counts as no bitmap.
            exists = isPlainName(key + ".png")
                    && new File(AdUtils.getAdDir(), key + ".png").exists();
        } catch (Exception ex) {

        }
        return exists;
    }

    static Bitmap decodeFromNetwork(String url) {
        Bitmap bitmap = null;
        // A null stream info or a failed decode gives null; the stream is closed whether decoding
        // worked or not.
        StreamInfo streamInfo = AdNetwork.openAdStream(url);
        if (streamInfo != null) {
            try {
                bitmap = BitmapFactory.decodeStream(streamInfo.stream);
            } catch (Exception e) {
            } finally {
                try {
                    if (streamInfo.stream != null) streamInfo.stream.close();
                } catch (Exception ex) {
                }
            }
        }
        return bitmap;
    }
}
