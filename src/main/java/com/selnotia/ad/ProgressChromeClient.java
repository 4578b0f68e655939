/*
 * Mirrors a WebView's load progress into the owning activity's window progress bar and hides the
 * bar once loading completes.
 */
package com.selnotia.ad;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {
	final IPPIAM owner;

	ProgressChromeClient(IPPIAM page) {
		this.owner = page;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		super.onProgressChanged(view, progress);
		// The window's progress range is 0 to 10000, so 0 to 99 is scaled by 100; for example, 42
		// becomes 4200.
		if (progress == 100)
			this.owner.activity.setProgressBarVisibility(false);
		else
			this.owner.activity.setProgress(progress * 100);
	}
}
