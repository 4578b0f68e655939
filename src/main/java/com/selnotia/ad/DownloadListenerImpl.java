/*
 * Routes WebView download requests in the ad page to JSOnclick, built from the owner's current
 * item and activity.
 */
package com.selnotia.ad;

import android.webkit.DownloadListener;

/**
 * A download link in the ad page starts the ad's download, as the page's download button does.
 */
class DownloadListenerImpl implements DownloadListener {
    final IPPIAM owner;

    DownloadListenerImpl(IPPIAM page) {
        this.owner = page;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
                                long contentLength) {
        // The link's url, type and size are ignored; the ad's own item decides what is fetched.
        new JSOnclick(this.owner.item, this.owner.activity).download();
    }
}
