/*
 * Hands each broadcast it receives, together with its context, to a new IPBRM's ori and keeps no
 * state between calls.
 */
package com.selnotia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the download manager's broadcasts and PACKAGE_ADDED.
 */
public class AdReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new IPBRM().ori(context, intent);
    }
}
