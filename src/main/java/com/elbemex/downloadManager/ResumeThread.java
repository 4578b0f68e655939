/*
 * Restarts every download the database still lists with a status other than 4 or 6. Each is handed
 * to DownloadManager.startDownload in _id order, with a one-second pause before each one.
 */
package com.elbemex.downloadManager;

import java.util.List;

class ResumeThread extends Thread {

	final DownloadManager manager;
	
	ResumeThread(DownloadManager downloadManager) {
		manager = downloadManager;
	}

	@Override
	public void run() {
		int i = 0;
		List<DownloadItem> downloadItems = manager.getCache(manager.context).loadAllDownloads();
		for (int j = downloadItems.size(); i < j; i++) {
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				// An interruption only cuts that one wait short; the item is still started.
				e.printStackTrace();
			}
			manager.startDownload(downloadItems.get(i));
		}
	}

}
