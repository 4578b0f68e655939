package com.elbemex.downloadManager;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

class DownloadThread extends Thread {
    final Downloader manager;
    private DownloadTask2 task;
    private long downloaded;
    private long rangeStart;
    private long rangeEnd;
    private int threadId;
    private String url;
    private int retryCount;

    protected DownloadThread(Downloader downloader, DownloadTask2 task, int retryCount) {
        this.manager = downloader;
        this.task = task;
        this.task.setStatus(0);
        this.threadId = task.getThreadId();
        this.rangeStart = task.getStartPos();
        this.rangeEnd = task.getEndPos();
        this.downloaded = task.getCompleteSize();
        this.url = task.getUrl();
        this.retryCount = retryCount;
        Logger.log(3, "new MyThread  threadId=" + this.threadId + " RetyrCount=" + retryCount);
    }

    private void addBytes(int bytesRead) {
        synchronized (manager) {
            manager.downloadedSize += bytesRead;
            reportProgress(manager.downloadedSize);
        }
    }

    private void reportProgress(long downloadedSize) {
        long step = progressStep();

        if (downloadedSize - manager.lastSize >= step) {
            manager.lastSize = downloadedSize;
            if (downloadedSize >= manager.fileLength) {
                manager.manager.onUpdateProgress(manager.item, 100);
            } else {
                manager.manager.onUpdateProgress(manager.item, percentOf(downloadedSize));
            }
        }
    }

    private boolean isActive() {
        return manager.taskStatus != 3
                && manager.taskStatus != 4;
    }

    private int percentOf(long bytes) {
        return (int) (bytes * 100L / manager.fileLength);
    }

    private long progressStep() {
        if (manager.knownLength < 1L) {
            manager.knownLength = manager.fileLength / 100L;
        }
        return manager.knownLength;
    }

    private void retryOrFail() {
        if (!DownloadUtils.isNetworkConnected(manager.appContext) || ++retryCount > Downloader.maxRetries) {
            Logger.log(3, "error key=" + manager.item.getKey());
            task.setStatus(-1);
            manager.handleError(task);
        } else {
            Logger.log(3, "retry key=" + manager.item.getKey() + "mRetryCount=" + retryCount);
            try {
                sleep(30000);
                new DownloadThread(manager, task, retryCount).start();
            } catch (Exception e) {
                task.setStatus(-1);
                manager.handleError(task);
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
            uc.setRequestProperty("Range",
                    "bytes=" + (rangeStart + downloaded) + "-" + rangeEnd);
            File targetFile = manager.prepareLocalFile(manager.item);
            raf = new RandomAccessFile(targetFile, "rwd");
            raf.seek(rangeStart + downloaded);
            input = uc.getInputStream();
            byte[] buffer = new byte[5120];
            int bytesRead;
            int commitCounter = 0;
            while (isActive() && (bytesRead = input.read(buffer)) != -1) {
                raf.write(buffer, 0, bytesRead);
                downloaded += bytesRead;
                task.setCompleteSize(downloaded);
                // 控制写数据库的频率
                commitCounter++;
                if (commitCounter >= 5) {
                    manager.database.updateThreadProgress(threadId, downloaded, url);
                    commitCounter = 0;
                }
                addBytes(bytesRead);
            }
            manager.database.updateThreadProgress(threadId, downloaded, url);

            if (isActive()) {
                task.setStatus(1);
                manager.handleSuccess(task);
            } else {
                switch (manager.taskStatus) {
                    case 3:
                        task.setStatus(1);
                        manager.handlePause(task);
                        break;
                    case 4:
                        task.setStatus(1);
                        manager.handleStop(task);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            retryOrFail();
            e.printStackTrace();
        } finally {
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
