/*
 * Holds one download's description: its key, source url, target directory and file name, thread
 * count and total size, plus a status code that can change. The public constructors fill in
 * defaults and pass everything to one protected constructor, which rejects empty strings and
 * out-of-range numbers, so every instance starts valid. After construction only setStatus changes
 * state, and it keeps the same lower bound.
 */
package com.elbemex.downloadManager;

import android.text.TextUtils;

import java.io.Serializable;

public class DownloadItem implements Serializable {
	private String key;
	private String url;
	private String localPath;
	private String localFileName;
	private int threadCount;
	private long totalSize;
	private int status;

	public DownloadItem(String key, String url, String localFileName) {
		// Uses DownloadManager.defaultDownloadDir and 3 threads, then the next constructor adds
		// totalSize 0 and status 1.
		this(key, url, DownloadManager.defaultDownloadDir, localFileName, 3);
	}

	public DownloadItem(String key, String url, String localPath,
			String localFileName, int threadCount) {
		// A new item starts with size 0 and status 1, the lowest status the checks below accept.
		this(key, url, localPath, localFileName, threadCount, 0, 1);
	}

	protected DownloadItem(String key, String url, String localPath,
			String localFileName, int threadCount, long totalSize, int status) {
		// TextUtils.isEmpty treats null and "" alike, so both are rejected for each string field.
		if (TextUtils.isEmpty(key)) {
			throw new IllegalArgumentException("key can not be empty!");
		}

		if (TextUtils.isEmpty(url)) {
			throw new IllegalArgumentException("url can not be empty!");
		}

		if (TextUtils.isEmpty(localPath)) {
			throw new IllegalArgumentException("localPath can not be empty!");
		}

		if (TextUtils.isEmpty(localFileName)) {
			throw new IllegalArgumentException(
					"localFileName can not be empty!");
		}

		if (threadCount < 1) {
			throw new IllegalArgumentException("threadCount is error!");
		}

		if (totalSize < 0) {
			throw new IllegalArgumentException("totalSize is error!");
		}

		if (status < 1) {
			throw new IllegalArgumentException("status is error!");
		}

		this.key = key;
		this.url = url;
		this.localPath = localPath;
		this.localFileName = localFileName;
		this.threadCount = threadCount;
		this.totalSize = totalSize;
		this.status = status;
	}

	/**
	 * Values below 1 are dropped silently instead of thrown, so setStatus(0) on status 3 leaves 3.
	 */
	protected void setStatus(int status) {
		if (status >= 1) {
			this.status = status;
		}
	}

	public String getKey() {
		return key;
	}

	public String getLocalFileName() {
		return localFileName;
	}

	public String getLocalPath() {
		return localPath;
	}

	public int getStatus() {
		return status;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public String toString() {
		// Writes Name=value pairs separated by single spaces, with no trailing space after Status.
		StringBuilder sb = new StringBuilder();
		sb.append("Key=").append(key).append(" ");
		sb.append("Url=").append(url).append(" ");
		sb.append("LocalPath=").append(localPath).append(" ");
		sb.append("LocalFileName=").append(localFileName).append(" ");
		sb.append("ThreadCount=").append(threadCount).append(" ");
		sb.append("TotalSize=").append(totalSize).append(" ");
		sb.append("Status=").append(status);
		return sb.toString();
	}
}
