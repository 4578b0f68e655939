/*
 * Handles one start or resume request for a DownloadItem on its own thread, branching on the
 * status that DownloadManager.checkStatus reports for its url. Status 1 records a new download and
 * starts a fresh Downloader. Statuses 3 and 5 reuse the url's existing Downloader or rebuild one
 * from the database, then restart it. Any other status does nothing. Afterwards the thread waits
 * half a second and clears manager.downloading.
 */
package com.elbemex.downloadManager;

import android.util.Log;

class DownloadTask extends Thread {

	final DownloadManager manager;
	private final DownloadItem item;

	DownloadTask(DownloadManager downloadManager, DownloadItem item) {
		this.manager = downloadManager;
		this.item = item;
	}

	@Override
	public void run() {
		String downloadUrl = item.getUrl();
		int status = manager.checkStatus(item.getUrl());
		switch (status) {
			case 1:
                // Records the row before starting. The downloader joins manager.tasks only after
                // start returns without throwing.
                item.setStatus(1);
                manager.getCache(manager.context).insertDownload(item);
                try {
                    Downloader downloader = new Downloader(manager.context, manager, item);
                    downloader.start();
                    manager.tasks.put(downloadUrl, downloader);
                } catch (Exception e) {
                    e.printStackTrace();
                    manager.onDownloadError(item);
                }
                break;
            // Status 5 is logged and then falls through into the status 3 branch.
            case 5:
                Logger.log(Log.DEBUG, "isdownloading");
            case 3:
                DownloadItem downloadItem = null;
                try {
                    Downloader downloader = manager.tasks.get(downloadUrl);
                    if (downloader == null) {
                        // Rebuild path. Downloader's constructor asks the server for the file
                        // length, so this line can block on the network.
                        downloadItem = manager.getCache(manager.context).queryDownload(downloadUrl);
                        downloader = new Downloader(manager.context, manager, downloadItem);
                        manager.tasks.put(downloadUrl, downloader);
                    } else {
                        downloadItem = downloader.item;
                    }
                    // An item already at status 5 is left as it is rather than restarted.
                    if (downloadItem.getStatus()!= 5) {
                        // Moving to status 2 first lets Downloader.start pass its check that the
                        // state is not already 5.
                        downloader.setStatus(2);
                        downloader.start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // downloadItem is still null if the failure happened before it was assigned.
                    manager.onDownloadError(downloadItem);
                }
                break;
		}
		try {
			sleep(500);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// Runs on every path, including after errors, so the manager is free for the next request.
		manager.downloading = false;
	}
}
