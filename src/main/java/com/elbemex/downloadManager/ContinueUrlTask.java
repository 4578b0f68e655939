/*
 * Starts one url's saved download on its own thread, so the cache lookup and the start both happen
 * off the caller's thread.
 */
package com.elbemex.downloadManager;

/**
 * Starts the saved download of one url, as ResumeThread does for all of them.
 */
class ContinueUrlTask extends Thread {

	final DownloadManager manager;
	private final String url;

	ContinueUrlTask(DownloadManager downloadManager, String url) {
		manager = downloadManager;
		this.url = url;
	}

	@Override
	public void run() {
		manager.startDownload(manager.getCache(manager.context).queryDownload(url));
	}
}
