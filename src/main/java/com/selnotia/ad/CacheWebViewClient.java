/*
 * A WebViewClient that adds one step after each page load, gated by a flag the owner can change at
 * any time.
 */
package com.selnotia.ad;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Once a page has loaded and saving is on, hands its HTML to the page's jscache interface
 * (JSCache.saveHTML).
 */
class CacheWebViewClient extends WebViewClient {
    private boolean saveHtml;

    CacheWebViewClient(boolean saveHtml) {
        this.saveHtml = saveHtml;
    }

    void setSaveHtml(boolean saveHtml) {
        this.saveHtml = saveHtml;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        if (this.saveHtml) {
            // The HTML is rebuilt from the root element's innerHTML wrapped in html tags, so the
            // doctype and the html tag's attributes are not kept. The view must already expose the
            // jscache interface.
            view.loadUrl("javascript:window.jscache.saveHTML('<html>'+document.documentElement.innerHTML+'</html>');");
        }
    }
}
