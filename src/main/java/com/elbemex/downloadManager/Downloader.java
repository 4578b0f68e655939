/*
 * Downloads one DownloadItem by splitting the remote file into byte ranges, one ThreadInfo each,
 * and running a DownloadThread for every range with bytes left. Construction blocks: it asks the
 * server for the length, presizes the local file, and reloads saved segments from DownloadDatabase
 * or creates and saves new ones. start launches the threads. Each segment reports its outcome
 * through the synchronized handle methods. These act only once no segment is still at status 0;
 * they then set the final state and notify DownloadManager. setStatus keeps the local state and
 * the item's status in step and persists every state except 5.
 */
package com.elbemex.downloadManager;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**下载器*/
public class Downloader {
	protected static int maxRetries = 3;
	/**
	 * Used as both the connect and the read timeout of the length request.
	 */
	protected static int timeoutMs = 10000;
	protected DownloadItem item;
	Context appContext;
	DownloadDatabase database;
	DownloadManager manager;
	/**
	 * Set by each start; durations are measured from this downloader's most recent start.
	 */
	private long startTime;
	/**
	 * Holds the same codes as the item status. It becomes 2 once segments are ready and 5 while
	 * started. handlePause, handleStop, handleSuccess and handleError set 3, 4, 6 and 7.
	 */
	private int state = 1;
	/**
	 * Filled only when saved segments are reloaded in initSegments.
	 */
	long downloadedSize = 0;
	/**
	 * Set to 3 by pause, 4 by stop and back to 5 by start. This class never reads it.
	 */
	int taskStatus = 5;
	private List<ThreadInfo> threadInfos;
	long fileLength;
	long progressStep = -1L;
	long lastSize;


	protected Downloader(Context context, DownloadManager manager, DownloadItem item) {
		if (context == null || manager == null || item == null) {
			throw new IllegalArgumentException("Downloader data error!");
		}
		Logger.log(Log.DEBUG, "new Downloader mItem=" + item.toString());
		this.appContext = context.getApplicationContext();
		// Uses the singleton, so this context matters only if this is the process's first
		// DownloadDatabase call.
		database = DownloadDatabase.getInstance(context);
		this.manager = manager;
		this.item = item;
		// Must run last because it reads item and database. Any exception from fetchContentLength
		// leaves this constructor.
		initSegments();
	}

	/**获取下载的目标文件*/
	File prepareLocalFile(DownloadItem info) throws IOException {
		if (info == null) {
			throw new IllegalArgumentException("getLocalFile() data error!");
		}
		String path = info.getLocalPath();
		String fileName = info.getLocalFileName();
		ensureDirectory(path);
		File file = new File(path, fileName);
		// An existing file is kept; fetchContentLength then resizes it.
		if (!file.exists()) {
			file.createNewFile();
		}
		return file;
	}

	synchronized void handlePause(ThreadInfo threadInfo) {
		Logger.log(Log.DEBUG, "handlePause -> threadId=" + threadInfo.getThreadId());
		// The state check makes the pause take effect once; later calls from other segments only
		// log.
		if (getState() != 3) {
			boolean successFlag = true;
			Iterator<ThreadInfo> iterator = threadInfos.iterator();
			while (iterator.hasNext()) {
				// Waits until every segment has left status 0, so the last segment to report
				// triggers the pause.
				if (iterator.next().getStatus() == 0) {
					successFlag = false;
					break;
				}
			}
			if (!successFlag)
				return;
			setStatus(3);
			manager.onPauseDownload(item);
		} else {
			Logger.log(Log.DEBUG, "handlePause -> threadId=" + threadInfo.getThreadId() + " if(pause)");
		}
	}

	private void ensureDirectory(String directory) {
		File file = new File(directory);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	private void setState(int state) {
		this.state = state;
	}

	synchronized void handleStop(ThreadInfo threadInfo) {
		Logger.log(Log.DEBUG, "handleStop -> threadId=" + threadInfo.getThreadId());
		if (getState() != 4) {
			boolean successFlag = true;
			Iterator<ThreadInfo> iterator = threadInfos.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().getStatus() == 0) {
					successFlag = false;
					break;
				}
			}
			if (!successFlag)
				return;
			setStatus(4);
			manager.onStopDownload(item);
			onFinished();
		} else {
			Logger.log(Log.DEBUG, "handleStop -> threadId=" + threadInfo.getThreadId() + " if(stop)");
		}
	}


	final synchronized void handleSuccess(ThreadInfo threadInfo) {
		Logger.log(Log.DEBUG, "handleSuccess -> threadId=" + threadInfo.getThreadId());
		if (getState() != 6) {
			boolean successFlag = true;
			Iterator<ThreadInfo> iterator = threadInfos.iterator();
			while (iterator.hasNext()) {
				int status = iterator.next().getStatus();
				// A -1 found before any unfinished segment turns the whole outcome into
				// handleError.
				if (status == -1) {
					handleError(threadInfo);
					return;
				}
				// Any other status, 3 and 4 included, means the download has not yet succeeded.
				if (status !=1) {
					successFlag = false;
					break;
				}
			}
			if (!successFlag)
				return;
			// Whole seconds since the latest start, added to the url's stored duration. For
			// example, 125400 ms gives 125.
			long duration = (System.currentTimeMillis()-startTime)/1000;
			DownloadDatabase.getInstance(appContext).addDuration(item.getUrl(), duration);
			setStatus(6);
			manager.onDownloadSuccess(item);
			onFinished();

		} else {
			Logger.log(Log.DEBUG, "handleSuccess -> threadId=" + threadInfo.getThreadId() + " if(success)");
		}
	}

	private void initSegments() {
		String url = item.getUrl();
		int threadCount = item.getThreadCount();
		fileLength = fetchContentLength();
		database.updateTotalSize(url, fileLength);
		boolean hasSavedSegments = database.hasThreadInfos(url);
		if (hasSavedSegments) {
			setStatus(2);
			threadInfos = database.loadThreadInfos(url);
			// A resumed download counts the bytes already completed; segments with 100, 0 and 250
			// done give 350.
			downloadedSize = 0;
			Iterator<ThreadInfo> iterator = threadInfos.iterator();
			while (iterator.hasNext()) {
				downloadedSize += iterator.next().getCompleteSize();
			}
			return;
		}
		setStatus(2);
		// For a length of 1000 with 3 threads, the size is 333 and the ranges are 0–332, 333–665
		// and 666–999; the last range takes the remainder. A thread count of 0 throws
		// ArithmeticException.
		long segmentSize = fileLength / threadCount;
		threadInfos = new ArrayList<ThreadInfo>();
		for (int i = 0; i < threadCount - 1; i++) {
			long start = i * segmentSize;
			long end = (i + 1) * segmentSize - 1;
			threadInfos.add(new ThreadInfo(i, start, end, 0, url));
		}
		long startPos = (threadCount - 1) * segmentSize;
		threadInfos.add(new ThreadInfo(threadCount - 1, startPos, fileLength - 1, 0, url));
		// Segments are saved only on this path, where none existed before.
		database.insertThreadInfos(threadInfos);
	}

	final synchronized void handleError(ThreadInfo threadInfo) {
		Logger.log(Log.DEBUG, "handleError -> threadId=" + threadInfo.getThreadId());
		if (getState() != 7) {
			boolean successFlag = true;
			Iterator<ThreadInfo> iterator = threadInfos.iterator();
			while (iterator.hasNext()) {
				int status = iterator.next().getStatus();
				// Waits while any segment is still at 0; finished, failed and paused segments all
				// count as settled.
				if (status == 0) {
					successFlag = false;
					break;
				}
			}

			if (!successFlag)
				return;

			long duration = (System.currentTimeMillis()-startTime)/1000;
			DownloadDatabase.getInstance(appContext).addDuration(item.getUrl(), duration);
			setStatus(7);
			manager.onDownloadError(item);
			onFinished();
		} else {
			Logger.log(Log.DEBUG, "handleError -> threadId=" + threadInfo.getThreadId() + " if(error)");
		}
	}
	
	private int getState() {
		return state;
	}

	private void onFinished() {

	}

	// Any failure is passed on to the caller unchanged, without being declared
	private long fetchContentLength() {
		try {
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			try {
				URL url = new URL(item.getUrl());
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(timeoutMs);
				conn.setReadTimeout(timeoutMs);
				conn.setRequestMethod("GET");
				int len = conn.getContentLength();
				// A length of 0, or -1 when the server gives none, aborts construction.
				if (len <= 0) {
					throw new Exception("Get file length error");
				}
				// The local file is sized to the full remote length before any range is written;
				// "rwd" writes file content synchronously.
				raf = new RandomAccessFile(prepareLocalFile(item), "rwd");
				raf.setLength(len);
				return len;
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (raf != null) {
					raf.close();
				}
			}
		} catch (Exception e) {
			// The generic call erases to a plain throw, so a checked exception leaves unchanged.
			// The leading throw only lets the statement end the method under Java's flow rules.
			throw Downloader.<RuntimeException>sneakyThrow(e);
		}
	}

	protected void start() {
		// Ignored while already at 5 or when no segments exist. A segment whose start plus
		// completed size is past its (inclusive) end is marked 1 without a thread.
		if (getState() != 5 && threadInfos != null) {
			startTime = System.currentTimeMillis();
			manager.onStartDownload(item);
			taskStatus = 5;
			setStatus(5);
			Iterator<ThreadInfo> iterator = threadInfos.iterator();
			while (iterator.hasNext()) {
				ThreadInfo threadInfo = iterator.next();
				// For a range of 0–332 with 333 bytes done, 0 + 333 > 332, so no thread is started
				// for it.
				if (threadInfo.getStartPos() + threadInfo.getCompleteSize() <= threadInfo.getEndPos()) {
					// Each thread receives this downloader and its own segment.
					new DownloadThread(this,threadInfo,0).start();
				} else {
					threadInfo.setStatus(1);
				}
			}
		}
	}

	protected void setStatus(int status) {
		setState(status);
		item.setStatus(status);
		// State 5 is kept in memory only; every other state is passed to
		// DownloadUtils.updateItemStatus.
		if (status != 5) {
			DownloadUtils.updateItemStatus(appContext, item, status);
		}
	}
	
	protected void pause() {
		taskStatus = 3;
	}

	protected void stop() {
		taskStatus = 4;
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased at runtime, so any Throwable passes through as it
		// is.
		throw (T) thrown;
	}
}
