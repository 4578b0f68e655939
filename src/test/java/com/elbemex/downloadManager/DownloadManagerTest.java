/*
 * Exercises the download manager end to end under Robolectric against a local HTTP server that
 * serves one fixed 300 KB body, whole or by byte range. Each test starts from fresh singletons,
 * collects the manager's broadcasts with a registered receiver, and reads status rows straight
 * from the database. startHeld and pause stall every segment after its first chunk so a download
 * can be paused or stopped part-way. waitFor drives the main looper until an expected broadcast or
 * state appears.
 */
package com.elbemex.downloadManager;

import static com.elbemex.downloadManager.TestEnv.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerTest {
    /**
     * Served whole to a plain request and in slices to ranged ones; every finished file must equal
     * it byte for byte.
     */
    static final byte[] CONTENT = new byte[300 * 1024];
    static HttpServer server;
    static String base;
    /** While set, each ranged answer stops after its first 8 KB. */
    static volatile boolean hold;
    /**
     * Records "path from" for each ranged request across all tests, so a test clears it before the
     * step it checks. The server's pool threads add to it, hence the synchronized list.
     */
    static final List<String> ranges = Collections.synchronizedList(new ArrayList<>());

    final List<Intent> broadcasts = Collections.synchronizedList(new ArrayList<>());
    /**
     * The handler adds to it only while waitFor idles the main looper on the test thread, so a
     * plain list is enough.
     */
    final List<Integer> messages = new ArrayList<>();
    Application app;
    DownloadManager manager;
    String dir;

    /** A file server on loopback that honours Range; /missing is not found and /broken fails each range. */
    @BeforeClass
    public static void startServer() throws Exception {
        // A fixed seed gives the same content on every run.
        new Random(1).nextBytes(CONTENT);
        // Port 0 lets the system pick a free port, which base is then built from.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String range = exchange.getRequestHeaders().getFirst("Range");
            try (OutputStream out = exchange.getResponseBody()) {
                // /broken still answers a plain request, so a download can begin, but every ranged
                // request gets 500. A length of -1 sends no body.
                if (path.equals("/missing") || (range != null && path.equals("/broken"))) {
                    exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 500, -1);
                } else if (range == null) {
                    exchange.sendResponseHeaders(200, CONTENT.length);
                    out.write(CONTENT);
                } else {
                    // Only the "bytes=from-to" form with both bounds is handled. E.g.
                    // "bytes=100-199" gets 206 with 100 bytes and Content-Range "bytes
                    // 100-199/307200".
                    String[] bounds = range.substring("bytes=".length()).split("-");
                    int from = Integer.parseInt(bounds[0]), to = Integer.parseInt(bounds[1]);
                    ranges.add(path + " " + from);
                    exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + CONTENT.length);
                    exchange.sendResponseHeaders(206, to - from + 1);
                    // The first 8192 bytes, or fewer for a shorter range, are flushed at once so
                    // the client sees progress before any stall.
                    int head = Math.min(8192, to - from + 1);
                    out.write(CONTENT, from, head);
                    out.flush();
                    // While hold is set, the rest waits, checking every 10 ms for about 10 seconds
                    // at most. Clearing hold releases it.
                    for (int i = 0; hold && i < 1000; i++) Thread.sleep(10);
                    out.write(CONTENT, from + head, to - from + 1 - head);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        // A cached pool lets the segment requests be answered at the same time; without an
        // executor, the server handles exchanges one after another, so one held answer would block
        // the rest.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        // Drops what the previous test left, so getInstance binds to this test's application and
        // database.
        TestEnv.reset();
        hold = false;
        app = RuntimeEnvironment.getApplication();
        dir = app.getFilesDir().getPath();
        manager = DownloadManager.getInstance(app, "LDownload.db");
        // Collects the manager's broadcasts for await.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(DownloadManager.RECEIVER_ACTION));
    }

    /**
     * Keeps the last matching broadcast, not the first. Clearing the list afterwards, for every
     * url, keeps a later await from matching an event of an earlier step.
     */
    Intent await(int type, String url) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor("event " + type + " of " + url, () -> {
            synchronized (broadcasts) {
                for (Intent intent : broadcasts) {
                    if (intent.getIntExtra(DownloadManager.TAG_DOWNLOAD_TYPE, 0) == type
                            && url.equals(intent.getStringExtra(DownloadManager.TAG_DOWNLAOD_URL))) found[0] = intent;
                }
            }
            return found[0] != null;
        });
        broadcasts.clear();
        return found[0];
    }

    int status(String url) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("LDownload.db").getPath(), null, 0);
        try (Cursor cursor = db.rawQuery("SELECT status FROM download_info WHERE url=?", new String[] {url})) {
            // -1 means there is no row for the url; with several rows, the last one's status is
            // read.
            return cursor.moveToLast() ? cursor.getInt(0) : -1;
        } finally {
            db.close();
        }
    }

    DownloadItem startHeld(String name) throws InterruptedException {
        // Waiting for downloading to drop keeps this start from overlapping the end of the
        // previous one.
        waitFor("the previous start", () -> !manager.downloading);
        hold = true;
        DownloadItem item = new DownloadItem(name, base + "/" + name, dir, name, 3);
        manager.startDownload(item);
        // The method returns only after a progress broadcast and once the url has a task, so the
        // segments are running and stalled by hold.
        await(DownloadManager.MSG_DOWNLOAD_UPDATE_PROGRESS, item.getUrl());
        waitFor("the downloader", () -> manager.tasks.get(item.getUrl()) != null);
        return item;
    }

    void pause(DownloadItem item) throws InterruptedException {
        manager.pauseDownload(item.getUrl());
        // hold is cleared after the pause request so stalled answers finish and the workers can
        // act on it; the row must then hold status 3.
        hold = false;
        await(DownloadManager.MSG_DOWNLOAD_PAUSE, item.getUrl());
        assertEquals(3, status(item.getUrl()));
        waitFor("the start to end", () -> !manager.downloading);
    }

    void assertWhole(DownloadItem item) throws Exception {
        // The finished file must match CONTENT exactly, and the row must show 6.
        assertArrayEquals(CONTENT, Files.readAllBytes(Paths.get(dir, item.getLocalFileName())));
        assertEquals(6, status(item.getUrl()));
    }

    @Test
    public void downloadsTheWholeFileWithEvents() throws Exception {
        manager.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        });
        DownloadItem item = new DownloadItem("k1", base + "/a.bin", dir, "a.bin", 3);
        manager.startDownload(item);
        Intent done = await(DownloadManager.MSG_DOWNLOAD_SUCCESS, item.getUrl());
        assertWhole(item);
        Bundle extras = done.getExtras();
        assertEquals("k1", extras.getString(DownloadManager.TAG_DOWNLOAD_KEY));
        assertEquals(dir + "/a.bin", extras.getString(DownloadManager.TAG_DOWNLAOD_PATH));
        waitFor("the success message", () -> messages.contains(DownloadManager.MSG_DOWNLOAD_SUCCESS));
        // The handler gets messages alongside the broadcasts, and the first one is always the
        // start.
        assertEquals(DownloadManager.MSG_DOWNLOAD_START, (int) messages.get(0));
        assertTrue(messages.contains(DownloadManager.MSG_DOWNLOAD_UPDATE_PROGRESS));
        // With hold off, each of the three segments makes exactly one ranged request, with none
        // retried.
        assertEquals(3, ranges.stream().filter(r -> r.startsWith("/a.bin ")).count());
    }

    @Test
    public void pauseThenGoOnFromTheSavedSegments() throws Exception {
        DownloadItem item = startHeld("b.bin");
        pause(item);
        // The stalled requests from before the pause would otherwise count.
        ranges.clear();
        manager.startDownload(item);
        await(DownloadManager.MSG_DOWNLOAD_SUCCESS, item.getUrl());
        assertWhole(item);
        assertFalse(ranges.isEmpty());
        // Every resumed segment asks from its saved offset, so no request starts at byte 0.
        assertFalse(ranges.contains("/b.bin 0"));
    }

    @Test
    public void stopThenBeginAnew() throws Exception {
        DownloadItem item = startHeld("c.bin");
        manager.stopDownload(item.getUrl());
        hold = false;
        await(DownloadManager.MSG_DOWNLOAD_STOP, item.getUrl());
        // Stopping sets status 4 and, unlike pausing, keeps no progress: the next start asks for
        // byte 0 again.
        assertEquals(4, status(item.getUrl()));
        waitFor("the start to end", () -> !manager.downloading);
        ranges.clear();
        manager.startDownload(item);
        await(DownloadManager.MSG_DOWNLOAD_SUCCESS, item.getUrl());
        assertWhole(item);
        assertTrue(ranges.contains("/c.bin 0"));
    }

    @Test
    public void goOnAfterARestartForOneUrlThenAll() throws Exception {
        DownloadItem one = startHeld("d.bin");
        pause(one);
        DownloadItem other = startHeld("e.bin");
        pause(other);
        ranges.clear();
        // Dropping the singletons makes getInstance build a new manager that has only what its
        // database saved.
        TestEnv.reset();
        manager = DownloadManager.getInstance(app, "LDownload.db");
        manager.continueDownload(one.getUrl());
        await(DownloadManager.MSG_DOWNLOAD_SUCCESS, one.getUrl());
        assertWhole(one);
        // continueDownload with a url resumes only that download; the other stays paused at 3
        // until the no-argument form resumes every saved one.
        assertEquals(3, status(other.getUrl()));
        manager.continueDownload();
        await(DownloadManager.MSG_DOWNLOAD_SUCCESS, other.getUrl());
        assertWhole(other);
        assertFalse(ranges.contains("/d.bin 0") || ranges.contains("/e.bin 0"));
    }

    @Test
    public void errorsAreRetriedThenDiscarded() throws Exception {
        manager.setRetryCount(1);
        DownloadItem missing = new DownloadItem("k", base + "/missing", dir, "missing", 3);
        manager.startDownload(missing);
        // With one retry allowed, the first failure leaves the row at status 7 and sends no
        // discard flag.
        assertFalse(await(DownloadManager.MSG_DOWNLOAD_ERROR, missing.getUrl()).hasExtra(DownloadManager.TAG_DOWNLAOD_DISCARD));
        assertEquals(7, status(missing.getUrl()));
        waitFor("the start to end", () -> !manager.downloading);
        manager.startDownload(missing);
        assertTrue(await(DownloadManager.MSG_DOWNLOAD_ERROR, missing.getUrl()).getBooleanExtra(DownloadManager.TAG_DOWNLAOD_DISCARD, false));
        // The second failure sets the discard extra and removes the row, so status reads -1.
        assertEquals(-1, status(missing.getUrl()));

        // A segment that fails past setThreadRetryCount's bound fails the download.
        manager.setThreadRetryCount(0);
        // Waiting first keeps the broken download from overlapping the end of the previous start.
        waitFor("the start to end", () -> !manager.downloading);
        DownloadItem broken = new DownloadItem("k", base + "/broken", dir, "broken", 3);
        manager.startDownload(broken);
        await(DownloadManager.MSG_DOWNLOAD_ERROR, broken.getUrl());
        // With no segment retries, the first 500 on a range fails the whole download with status
        // 7.
        assertEquals(7, status(broken.getUrl()));
    }

    @Test
    public void settingsTakeEffectWithinTheirRanges() throws Exception {
        manager.setConnectTimeOut(999);
        // 999 is outside the accepted range and leaves 10000 in place, while 5000 is taken.
        assertEquals(10000, Downloader.timeoutMs);
        manager.setConnectTimeOut(5000);
        assertEquals(5000, Downloader.timeoutMs);
        // Set back because reset does not restore timeoutMs and the static outlives this test.
        manager.setConnectTimeOut(10000);

        manager.setClass("com.selnotia.ad.AdReceiver");
        DownloadItem missing = new DownloadItem("k", base + "/missing", dir, "missing2", 3);
        manager.startDownload(missing);
        // Once a receiver class is set, the broadcast names that component, so it is read from the
        // application's sent broadcasts rather than the receiver's list.
        waitFor("the error", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(
                i -> missing.getUrl().equals(i.getStringExtra(DownloadManager.TAG_DOWNLAOD_URL))));
        Intent error = shadowOf(app).getBroadcastIntents().stream().filter(
                i -> missing.getUrl().equals(i.getStringExtra(DownloadManager.TAG_DOWNLAOD_URL))).findFirst().get();
        assertEquals("com.selnotia.ad.AdReceiver", error.getComponent().getClassName());

        manager.saveLogInFile(true);
        manager.setLogLevel(DownloadManager.LOG_LEVEL_W);
        // 99 is ignored, so W stays. continueDownload logs its url at a level that passes D but
        // not W, which decides which url reaches the file.
        manager.setLogLevel(99);
        manager.continueDownload("http://dropped.example/");
        manager.setLogLevel(DownloadManager.LOG_LEVEL_D);
        manager.continueDownload("http://kept.example/");
        // The file is read at once, so each line is written before continueDownload returns.
        String log = new String(Files.readAllBytes(Paths.get(DownloadManager.defaultDownloadDir, "LDownload.log")));
        assertTrue(log.contains("http://kept.example/"));
        assertFalse(log.contains("http://dropped.example/"));
    }
}
