/*
 * Downloads one byte range of a file over HTTP on its own thread. It writes into the shared target
 * file at the matching offset and resumes from the completed size stored in the ThreadInfo. Each
 * read updates the task's complete size, saves it to the downloader's database every few reads,
 * and adds to the downloader's shared byte total under a lock on the downloader, which drives
 * throttled progress callbacks. The loop polls the downloader's taskStatus, so 3 and 4 stop it and
 * the pause or stop handler runs; any exception leads to a delayed retry on a fresh thread or an
 * error report.
 */
package com.elbemex.downloadManager;

import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadThread extends Thread {
    final Downloader downloader;
    private ThreadInfo task;
    private long downloaded;
    private long rangeStart;
    private long rangeEnd;
    private int threadId;
    private String url;
    private int retryCount;

    /**
     * Resets the task status to 0 and copies its range and completed size, so a retry thread built
     * from the same task resumes after the bytes the failed thread already wrote.
     */
    protected DownloadThread(Downloader downloader, ThreadInfo task, int retryCount) {
        this.downloader = downloader;
        this.task = task;
        this.task.setStatus(0);
        this.threadId = task.getThreadId();
        this.rangeStart = task.getStartPos();
        this.rangeEnd = task.getEndPos();
        this.downloaded = task.getCompleteSize();
        this.url = task.getUrl();
        this.retryCount = retryCount;
        Logger.log(Log.DEBUG, "new MyThread  threadId=" + this.threadId + " RetyrCount=" + retryCount);
    }

    /**
     * Locks on the downloader because several threads add to downloadedSize and the progress check
     * must read and move lastSize in step with that sum.
     */
    private void addBytes(int bytesRead) {
        synchronized (downloader) {
            downloader.downloadedSize += bytesRead;
            reportProgress(downloader.downloadedSize);
        }
    }

    private void reportProgress(long downloadedSize) {
        long step = progressStep();

        // Example: with fileLength 1,000,000 the step is 10,000, so a callback fires only after
        // the total grows by at least 10,000 since the last report.
        if (downloadedSize - downloader.lastSize >= step) {
            downloader.lastSize = downloadedSize;
            // Reaching or passing the full length reports the fixed maximum rather than a computed
            // percent.
            if (downloadedSize >= downloader.fileLength) {
                downloader.manager.onUpdateProgress(downloader.item, DownloadManager.PROGRESS_MAX_VALUE);
            } else {
                downloader.manager.onUpdateProgress(downloader.item, percentOf(downloadedSize));
            }
        }
    }

    private boolean isActive() {
        return downloader.taskStatus != 3
                && downloader.taskStatus != 4;
    }

    private int percentOf(long bytes) {
        // Integer math truncates, e.g. 255,000 of 1,000,000 bytes gives 25.
        return (int) (bytes * 100L / downloader.fileLength);
    }

    private long progressStep() {
        // Computed once on first use; when fileLength is under 100 it stays 0 and every call
        // reports progress.
        if (downloader.progressStep < 1L) {
            downloader.progressStep = downloader.fileLength / 100L;
        }
        return downloader.progressStep;
    }

    private void retryOrFail() {
        // Short-circuits: when offline the count is not incremented and the error path runs at
        // once. Otherwise a thread started with count 0 retries at counts 1 to maxRetries and
        // fails on the next.
        if (!DownloadUtils.isNetworkConnected(downloader.appContext) || ++retryCount > Downloader.maxRetries) {
            Logger.log(Log.DEBUG, "error key=" + downloader.item.getKey());
            task.setStatus(-1);
            downloader.handleError(task);
        } else {
            Logger.log(Log.DEBUG, "retry key=" + downloader.item.getKey() + "mRetryCount=" + retryCount);
            try {
                // Waits 30 seconds on the failing thread, then starts a replacement sharing the
                // same task, which carries the updated complete size.
                sleep(30000);
                new DownloadThread(downloader, task, retryCount).start();
            } catch (Exception e) {
                task.setStatus(-1);
                downloader.handleError(task);
            }
        }
    }

    @Override
    public void run() {
        InputStream input = null;
        RandomAccessFile raf = null;
        HttpURLConnection uc = null;
        try {
            URL u = new URL(this.url);
            uc = (HttpURLConnection) u.openConnection();
            uc.setConnectTimeout(Downloader.timeoutMs);
            uc.setReadTimeout(Downloader.timeoutMs);
            uc.setRequestMethod("GET");
            // Asks only for the bytes not yet written, e.g. start 1000, downloaded 200, end 1999
            // gives "bytes=1200-1999".
            uc.setRequestProperty("Range",
                    "bytes=" + (rangeStart + downloaded) + "-" + rangeEnd);
            File targetFile = downloader.prepareLocalFile(downloader.item);
            // "rwd" writes file content through to storage on each write; seeking to the same
            // offset as the Range header puts bytes in their place in the shared file.
            raf = new RandomAccessFile(targetFile, "rwd");
            raf.seek(rangeStart + downloaded);
            input = uc.getInputStream();
            byte[] buffer = new byte[5120];
            int bytesRead;
            int commitCounter = 0;
            // isActive is checked before every read, so a pause or stop takes effect within one
            // 5120-byte buffer.
            while (isActive() && (bytesRead = input.read(buffer)) != -1) {
                raf.write(buffer, 0, bytesRead);
                downloaded += bytesRead;
                task.setCompleteSize(downloaded);
                // 控制写数据库的频率
                commitCounter++;
                // Saves progress every fifth buffer, so at most 25,600 bytes go unrecorded; the
                // write after the loop records the rest.
                if (commitCounter >= 5) {
                    downloader.database.updateThreadProgress(threadId, downloaded, url);
                    commitCounter = 0;
                }
                addBytes(bytesRead);
            }
            downloader.database.updateThreadProgress(threadId, downloaded, url);

            // Still active after the loop means the stream ended, so the range counts as finished.
            if (isActive()) {
                task.setStatus(1);
                downloader.handleSuccess(task);
            } else {
                // Pause (3) and stop (4) both mark the task 1 before handing it to the matching
                // handler.
                switch (downloader.taskStatus) {
                    case 3:
                        task.setStatus(1);
                        downloader.handlePause(task);
                        break;
                    case 4:
                        task.setStatus(1);
                        downloader.handleStop(task);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // retryOrFail runs before finally, so during its 30-second sleep this thread's stream,
            // file and connection stay open.
            retryOrFail();
            e.printStackTrace();
        } finally {
            // Each close has its own try, so a null left by an early failure throws and is
            // swallowed without skipping the other closes.
            try {
                input.close();
            } catch (Exception e) {
            }
            try {
                raf.close();
            } catch (Exception e) {
            }
            try {
                uc.disconnect();
            } catch (Exception e) {

            }
        }
    }
}
