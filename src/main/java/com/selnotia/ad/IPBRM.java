/*
 * Passes each ori call's context and intent unchanged to AdEventHandler.onReceive.
 */
package com.selnotia.ad;

import android.content.Context;
import android.content.Intent;

public class IPBRM implements PRO {
    public void ori(Context context, Intent intent) {
        AdEventHandler.onReceive(context, intent);
    }
}
