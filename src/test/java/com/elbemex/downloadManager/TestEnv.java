/*
 * Shared test plumbing. reset puts the statics of the download manager and the ad code back to a
 * fresh state through reflection, and waitFor polls a condition while running the main looper.
 */
package com.elbemex.downloadManager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** What the tests of both packages share. */
public class TestEnv {

    /** Robolectric keeps static fields between tests: drops the singletons so they bind to this test's app. */
    public static void reset() throws Exception {
        setStatic(DownloadManager.class, "instance", null);
        setStatic(DownloadDatabase.class, "instance", null);
        setStatic(DownloadUtils.class, "prefs", null);
        setStatic(DownloadUtils.class, "connectivityManager", null);
        // The retry bound, log level and file logging are set back to the values every test starts
        // from.
        Downloader.maxRetries = 3;
        Logger.level = DownloadManager.LOG_LEVEL_V;
        Logger.saveToFile = false;
        // The ad package's classes are named by string, and their private fields are written
        // reflectively like the others.
        setStatic(Class.forName("com.selnotia.ad.AdStore"), "instance", null);
        setStatic(Class.forName("com.selnotia.ad.AdManager"), "initialized", false);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // setAccessible lets private static fields be written; a null value clears a singleton.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs what was posted to the main looper until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // A 20-second deadline; fail throws, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            // Robolectric's main looper runs posted work only when idled, so broadcasts and
            // handler messages are delivered here.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
