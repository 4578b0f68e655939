/*
 * Reads switches from the host app's own ApplicationInfo: the debuggable flag, and boolean
 * manifest meta-data looked up fresh from PackageManager on every call.
 */
package com.selnotia.ad;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * The app's debug switches: its debuggable flag, and the YP_AD_MODE and YP_TEST_MODE meta-data
 * of its manifest, off when absent.
 */
class DebugConfig {
    static boolean isDebuggable(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    static boolean isAdMode(Context context) {
        return getSwitch(context, "YP_AD_MODE");
    }

    static boolean isTestMode(Context context) {
        return getSwitch(context, "YP_TEST_MODE");
    }

    private static boolean getSwitch(Context context, String name) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            // A missing bundle, a missing key or a non-boolean value all read as false. A lookup
            // failure is logged and also reads as false.
            return metaData != null && metaData.getBoolean(name, false);
        } catch (Exception e) {
            Logger.logException(e);
            return false;
        }
    }
}
