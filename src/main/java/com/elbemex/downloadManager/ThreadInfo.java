/*
 * Holds one download segment's fixed byte range together with its progress and state, which the
 * segment's worker updates and other code reads.
 */
package com.elbemex.downloadManager;

/**
 * One segment of a download: bytes startPos..endPos of url, completeSize of them written. status is
 * 0 while a thread runs it, 1 when done and -1 when it failed.
 */
class ThreadInfo {
	private final int threadId;
	/**
	 * The range and url never change after construction; only completeSize and status do.
	 */
	private final long startPos;
	private final long endPos;
	private long completeSize;
	private final String url;
	/**
	 * Volatile, so a status set by the segment's worker is seen by other threads without locking.
	 */
	private volatile int status;

	ThreadInfo(int threadId, long startPos, long endPos, long completeSize, String url) {
		this.threadId = threadId;
		this.startPos = startPos;
		this.endPos = endPos;
		this.completeSize = completeSize;
		this.url = url;
	}

	int getThreadId() {
		return threadId;
	}

	long getStartPos() {
		return startPos;
	}

	long getEndPos() {
		return endPos;
	}

	long getCompleteSize() {
		return completeSize;
	}

	void setCompleteSize(long completeSize) {
		this.completeSize = completeSize;
	}

	String getUrl() {
		return url;
	}

	int getStatus() {
		return status;
	}

	void setStatus(int status) {
		this.status = status;
	}
}
