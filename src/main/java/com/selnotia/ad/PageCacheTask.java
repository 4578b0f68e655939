/*
 * Runnable posted to the main looper by ImageCache.postCacheTask; it calls cachePage with the
 * stored context, key and URL so the WebView is created on the UI thread.
 */
package com.selnotia.ad;

import android.content.Context;

class PageCacheTask implements Runnable {
    private final Context context;
    private final String pageKey;
    private final String pageUrl;

    PageCacheTask(Context context, String key, String page) {
        this.context = context;
        this.pageKey = key;
        this.pageUrl = page;
    }

    @Override
    public void run() {
        ImageCache.cachePage(this.context, this.pageKey, this.pageUrl);
    }
}
