/*
 * Coordinates downloads through one process-wide instance: the public methods start, pause, stop
 * or resume work on separate threads and change settings, and the protected on* methods are the
 * event hooks. Each hook stores the new status through DownloadUtils or DownloadDatabase and logs
 * it. It then reports the event twice with the same extras, as a Message to the optional Handler
 * and as a broadcast Intent with action RECEIVER_ACTION. The tasks map holds a Downloader per url,
 * and it is what pauseDownload and stopDownload act on.
 */
package com.elbemex.downloadManager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class DownloadManager {
	public static final int NETWORK_MOBILE = 1;
	public static final int NETWORK_WIFI = 2;

	/**
	 * Computed once when the class loads, so defaultDownloadDir is fixed for the process.
	 */
	private static final String storageRoot = Environment
			.getExternalStorageDirectory().getAbsolutePath();
	protected static final String defaultDownloadDir = storageRoot
			+ File.separator + "Download";

	public static final int PROGRESS_MIN_VALUE = 0;
	public static final int PROGRESS_MAX_VALUE = 100;

	/**
	 * These values serve as Message.what codes and as the value stored under TAG_DOWNLOAD_TYPE, so
	 * a handler and a receiver can tell events apart in the same way.
	 */
	public static final int MSG_DOWNLOAD_START = 9000;
	public static final int MSG_DOWNLOAD_PAUSE = 9001;
	public static final int MSG_DOWNLOAD_STOP = 9002;
	public static final int MSG_DOWNLOAD_UPDATE_PROGRESS = 9100;
	public static final int MSG_DOWNLOAD_SUCCESS = 9200;
	public static final int MSG_DOWNLOAD_ERROR = 9201;

	public static final int LOG_LEVEL_V = 2;
	public static final int LOG_LEVEL_D = 3;
	public static final int LOG_LEVEL_I = 4;
	public static final int LOG_LEVEL_W = 5;
	public static final int LOG_LEVEL_E = 6;
	public static final int LOG_LEVEL_O = 7;

	public static final String TAG_DOWNLOAD_TYPE = "type";
	public static final String TAG_DOWNLAOD_DISCARD = "discard";
	public static final String TAG_DOWNLAOD_PATH = "path";
	public static final String TAG_DOWNLAOD_PROGRESS = "DownloadProgress";
	public static final String TAG_DOWNLAOD_URL = "url";
	public static final String TAG_DOWNLOAD_KEY = "DownloadKey";

	/**
	 * Action of every broadcast from createIntent; it becomes explicit only when a class name was
	 * saved with setClass.
	 */
	public static final String RECEIVER_ACTION = "com.elbemex.downloadManager";

	/**
	 * Keyed by url.
	 */
	Map<String, Downloader> tasks = new HashMap<String, Downloader>();

	/**
	 * Created lazily by getInstance; only the first call's arguments take effect.
	 */
	private static DownloadManager instance;

	private Handler handler;

	private DownloadDatabase cache;
	Context context;
	protected int retryCount = 3;
	private int threadCountSetting = -1;
	private int maxThreadCount = 3;

	/**
	 * Set by startDownload and not cleared in this class; while it is true, later startDownload
	 * calls are ignored.
	 */
	boolean downloading = false;

	private DownloadManager(Context context, String downloadPath) {
		System.out.println("LDownloadManager Version is D1.0.4");
		this.context = context;
		// The returned database is not kept here; getCache later fetches it through the
		// one-argument getInstance.
		DownloadDatabase.getInstance(this.context, downloadPath);
	}

	/**
	 * Turns the stored status into a result: no row gives 1; status 4 or 6 erases the map entry,
	 * thread infos and row and still gives 1; 5 gives 5; any other status, such as 3 or 7, gives
	 * 3.
	 */
	int checkStatus(String url) {
		int ret = 1;

		DownloadItem item = getCache(context).queryDownload(url);

		if (item != null) {
			switch (item.getStatus()) {
			case 4:
			case 6:
				removeTask(url);
				break;
			case 5:
				ret = 5;
				break;
			default:
				ret = 3;
				break;
			}
		}

		return ret;
	}

	private Intent createIntent() {
		Intent intent = new Intent(RECEIVER_ACTION);
		String cls = getClass(context);
		// With no saved class name the intent stays implicit; if Class.forName fails, the
		// exception is swallowed and the intent also stays implicit.
		if (!TextUtils.isEmpty(cls)) {
			try {
				intent.setClass(context, Class.forName(cls));
			} catch (Exception e) {
			}
		}
		return intent;
	}

	DownloadDatabase getCache(Context context) {
		// The context argument is used only on the first call.
		if (cache == null) {
			cache = DownloadDatabase.getInstance(context);
		}
		return cache;
	}

	/**
	 * Afterwards nothing remains for url: not the map entry, not the thread infos, and not the
	 * download row, since deleteDownload deletes that row.
	 */
	private void removeTask(String url) {
		removeTaskEntry(url);
		deleteThreadInfos(url);
		deleteDownload(url);
	}

	/**
	 * Unlike removeTask, this keeps the download row in the database.
	 */
	private void releaseTask(String url) {
		removeTaskEntry(url);
		deleteThreadInfos(url);
	}

	private void deleteThreadInfos(String url) {
		// Skipped when context is null, unlike deleteDownload.
		if (context != null && !TextUtils.isEmpty(url)) {
			DownloadDatabase.getInstance(context).deleteThreadInfos(url);
		}
	}

	private void deleteDownload(String url) {
		if (!TextUtils.isEmpty(url)) {
			DownloadDatabase.getInstance(context).deleteDownload(url);
		}
	}

	private void removeTaskEntry(String url) {
		if (!TextUtils.isEmpty(url)) {
			tasks.remove(url);
		}
	}

	public static DownloadManager getInstance(Context context,
			String downloadPath) {
		// Later calls return the existing instance and ignore their arguments.
		if (instance == null) {
			instance = new DownloadManager(context, downloadPath);
		}
		return instance;
	}

	protected void onStartDownload(DownloadItem item) {
		if (context != null && item != null) {
			// Joins directory and file name with the platform separator, so /x/Download and a.apk
			// give /x/Download/a.apk.
			String path = item.getLocalPath() + File.separator
					+ item.getLocalFileName();

			Logger.log(LOG_LEVEL_D, "onStartDownload -> path=" + path);

			Bundle extras = new Bundle();
			extras.putString(TAG_DOWNLOAD_KEY, item.getKey());
			extras.putInt(TAG_DOWNLOAD_TYPE, MSG_DOWNLOAD_START);
			extras.putString(TAG_DOWNLAOD_URL, item.getUrl());
			extras.putString(TAG_DOWNLAOD_PATH, path);

			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_DOWNLOAD_START);
				msg.setData(extras);
				msg.sendToTarget();
			}

			Intent intent = createIntent();
			intent.putExtras(extras);
			context.sendBroadcast(intent);
		}
	}

	protected void onUpdateProgress(DownloadItem item, int rate) {
		if (item != null) {

			// Clamps to PROGRESS_MIN_VALUE..PROGRESS_MAX_VALUE, so 120 becomes 100 and -5 becomes
			// 0.
			if (rate < PROGRESS_MIN_VALUE) {
				rate = PROGRESS_MIN_VALUE;
			} else if (rate > PROGRESS_MAX_VALUE) {
				rate = PROGRESS_MAX_VALUE;
			}

			String path = item.getLocalPath() + File.separator
					+ item.getLocalFileName();

			Logger.log(LOG_LEVEL_I, "onUpdateProgress -> path=" + path
					+ " progress=" + rate);

			Bundle extras = new Bundle();
			extras.putString(TAG_DOWNLOAD_KEY, item.getKey());
			extras.putInt(TAG_DOWNLAOD_PROGRESS, rate);
			extras.putInt(TAG_DOWNLOAD_TYPE, MSG_DOWNLOAD_UPDATE_PROGRESS);
			extras.putString(TAG_DOWNLAOD_URL, item.getUrl());
			extras.putString(TAG_DOWNLAOD_PATH, path);

			if (handler != null) {
				Message msg = handler
						.obtainMessage(MSG_DOWNLOAD_UPDATE_PROGRESS);
				msg.setData(extras);
				msg.sendToTarget();
			}

			Intent intent = createIntent();
			intent.putExtras(extras);
			context.sendBroadcast(intent);
		}
	}

	protected void onStopDownload(DownloadItem item) {
		if (context != null && item != null) {
			// Stores status 4 before notifying, so a listener that reads the database sees the
			// stopped state.
			DownloadUtils.updateItemStatus(context, item, 4);

			String path = item.getLocalPath() + File.separator
					+ item.getLocalFileName();

			Logger.log(LOG_LEVEL_D, "onStopDownload -> path=" + path);

			Bundle extras = new Bundle();
			extras.putString(TAG_DOWNLOAD_KEY, item.getKey());
			extras.putInt(TAG_DOWNLOAD_TYPE, MSG_DOWNLOAD_STOP);
			extras.putString(TAG_DOWNLAOD_URL, item.getUrl());
			extras.putString(TAG_DOWNLAOD_PATH, path);

			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_DOWNLOAD_STOP);
				msg.setData(extras);
				msg.sendToTarget();
			}

			Intent intent = createIntent();
			intent.putExtras(extras);
			context.sendBroadcast(intent);
		}
	}

	protected void onPauseDownload(DownloadItem item) {
		if (context != null && item != null) {
			// Stores status 3; checkStatus later reports any such row as 3.
			DownloadUtils.updateItemStatus(context, item, 3);

			String path = item.getLocalPath() + File.separator
					+ item.getLocalFileName();

			Logger.log(LOG_LEVEL_D, "onPauseDownload -> path=" + path);

			Bundle extras = new Bundle();
			extras.putString(TAG_DOWNLOAD_KEY, item.getKey());
			extras.putInt(TAG_DOWNLOAD_TYPE, MSG_DOWNLOAD_PAUSE);
			extras.putString(TAG_DOWNLAOD_URL, item.getUrl());
			extras.putString(TAG_DOWNLAOD_PATH, path);

			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_DOWNLOAD_PAUSE);
				msg.setData(extras);
				msg.sendToTarget();
			}

			Intent intent = createIntent();
			intent.putExtras(extras);
			context.sendBroadcast(intent);
		}
	}

	public void continueDownload() {
		Logger.log(LOG_LEVEL_D, "continueDownload(1)");
		// Returns at once, and the resume work runs on the new ResumeThread.
		ResumeThread task = new ResumeThread(this);
		task.start();
	}

	public void continueDownload(String url) {
		Logger.log(LOG_LEVEL_D, "continueDownload(2) -> url=" + url);
		ContinueUrlTask task = new ContinueUrlTask(this, url);
		task.start();
	}

	protected void onDownloadSuccess(DownloadItem item) {
		if (context != null && item != null) {
			// Marks the url finished and stores status 6 before releaseTask removes the map entry
			// and thread infos, which leaves the row in place.
			getCache(context).markTestFinished(item.getUrl());
			DownloadUtils.updateItemStatus(context, item, 6);

			String path = item.getLocalPath() + File.separator
					+ item.getLocalFileName();

			Logger.log(LOG_LEVEL_D, "onDownloadSuccess -> path=" + path);

			releaseTask(item.getUrl());

			Bundle extras = new Bundle();
			extras.putString(TAG_DOWNLOAD_KEY, item.getKey());
			extras.putInt(TAG_DOWNLOAD_TYPE, MSG_DOWNLOAD_SUCCESS);
			extras.putString(TAG_DOWNLAOD_URL, item.getUrl());
			extras.putString(TAG_DOWNLAOD_PATH, path);
			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_DOWNLOAD_SUCCESS);
				msg.setData(extras);
				msg.sendToTarget();
			}

			Intent intent = createIntent();
			intent.putExtras(extras);
			context.sendBroadcast(intent);
		}
	}

	protected void onDownloadError(DownloadItem item) {
		if (context != null && item != null) {
			boolean discard = false;

			String url = item.getUrl();
			DownloadDatabase db = DownloadDatabase.getInstance(context);
			// The local retryCount is the stored count for this url and this.retryCount is the
			// limit. With the default limit of 3, a stored count of 2 is incremented and the
			// status set to 7. A stored count of 3 or more discards the download: the map entry
			// and download row are removed, and the extras get TAG_DOWNLAOD_DISCARD.
			int retryCount = db.getRetryCount(url);
			if (retryCount < this.retryCount) {
				db.incrementRetryCount(url);
				DownloadUtils.updateItemStatus(context, item, 7);
			} else {
				discard = true;
				removeTaskEntry(url);
				db.deleteDownload(url);
			}

			String path = item.getLocalPath() + File.separator
					+ item.getLocalFileName();

			Logger.log(LOG_LEVEL_D, "onDownloadError -> path=" + path);

			Bundle extras = new Bundle();
			extras.putString(TAG_DOWNLOAD_KEY, item.getKey());
			extras.putInt(TAG_DOWNLOAD_TYPE, MSG_DOWNLOAD_ERROR);
			extras.putString(TAG_DOWNLAOD_URL, item.getUrl());
			extras.putString(TAG_DOWNLAOD_PATH, path);
			// The discard extra is put only when true, so a receiver that reads it with a default
			// of false gets false after a retry.
			if (discard) {
				extras.putBoolean(TAG_DOWNLAOD_DISCARD, true);
			}
			if (handler != null) {
				Message msg = handler.obtainMessage(MSG_DOWNLOAD_ERROR);
				msg.setData(extras);
				msg.sendToTarget();
			}

			Intent intent = createIntent();
			intent.putExtras(extras);
			context.sendBroadcast(intent);
		}
	}

	public String getClass(Context context) {
		// Reads through the manager's own context, not the argument, and returns null when no
		// class name was saved.
		return DownloadUtils.getPrefs(this.context).getString("class", null);
	}

	public void pauseDownload(String url) {
		if (!TextUtils.isEmpty(url)) {
			Downloader downloader = tasks.get(url);
			if (downloader != null) {
				downloader.pause();
			}
		}
	}

	public void saveLogInFile(boolean save) {
		Logger.saveToFile = save;
	}

	public void setClass(String clsName) {
		// commit writes synchronously, so the next createIntent already sees the new class name.
		DownloadUtils.getPrefs(context).edit().putString("class", clsName)
				.commit();
	}

	public void setConnectTimeOut(int connectTimeout) {
		// Accepts 1000 to 600000 ms inclusive; 500 or 700000 leaves the static
		// Downloader.timeoutMs unchanged, and that field is shared by every Downloader.
		if (connectTimeout >= 1000 && 10 * 60 * 1000 >= connectTimeout) {
			Downloader.timeoutMs = connectTimeout;
		}
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/**
	 * Sets the log level; values outside LOG_LEVEL_V..LOG_LEVEL_O are ignored.
	 * 
	 * @param level
	 */
	public void setLogLevel(int level) {
		if (LOG_LEVEL_V <= level && level <= LOG_LEVEL_O) {
			Logger.level = level;
		}
	}

	public void setRetryCount(int count) {
		// Sets the limit used by onDownloadError, from 0 to 50; with 0 the first error discards
		// the download, because a stored count of 0 is not below 0.
		if (count >= 0 && 50 >= count) {
			retryCount = count;
		}
	}

	public void setThreadRetryCount(int retryCount) {
		// Same 0..50 range, but it sets the static Downloader.maxRetries instead.
		if (retryCount >= 0 && 50 >= retryCount) {
			Downloader.maxRetries = retryCount;
		}
	}

	/**
	 * Starts the download on a worker thread; ignored while a start is
	 * already in progress.
	 * 
	 * @param item
	 */
	public void startDownload(DownloadItem item) {
		if (context != null && item != null) {
			// Only this flag guards against a second start; the download itself runs on the
			// DownloadTask thread.
			if (!downloading) {
				downloading = true;
				DownloadTask task = new DownloadTask(this, item);
				task.start();
			}
		}
	}

	public void stopDownload(String url) {
		if (!TextUtils.isEmpty(url)) {
			Downloader downloader = tasks.get(url);
			// Does nothing when no Downloader is registered for url.
			if (downloader != null) {
				downloader.stop();
			}
		}
	}
}
