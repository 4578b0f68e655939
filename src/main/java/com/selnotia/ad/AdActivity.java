/*
 * Hosts an IPPIAM page object and forwards this activity's lifecycle and new intents to it.
 */
package com.selnotia.ad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The ad page screen's host. Opened with the extra gid.
 */
public class AdActivity extends Activity {
    private final IPPIAM page = new IPPIAM();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        this.page.sa(this);
        // The theme must be set before super.onCreate builds the window. The page receives the
        // app's theme id and returns the one applied.
        setTheme(this.page.setTheme(getApplicationInfo().theme));
        super.onCreate(savedInstanceState);
        this.page.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Calling setIntent first means later getIntent calls return this intent rather than the
        // one that launched the activity.
        setIntent(intent);
        this.page.onNewIntent(intent);
    }

    @Override
    protected void onDestroy() {
        this.page.onDestroy();
        super.onDestroy();
    }
}
