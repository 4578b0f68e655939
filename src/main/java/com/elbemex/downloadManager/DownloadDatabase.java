/*
 * Wraps one process-wide SQLite database for the download manager. It stores each download's row
 * (url, target path, thread count, total size, status and retry count), the per-thread byte
 * segments with their completed sizes, and timing fields in the "test" table. Every operation
 * first checks its arguments and then calls ensureOpen, which reopens the connection through
 * DatabaseHelper when needed. When either check fails, the operation returns quietly with an empty
 * or default result. Rows are matched by url in all three tables, so the url acts as the key.
 * Downloader reads saved segments back to continue interrupted transfers.
 */
package com.elbemex.downloadManager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**应用缓存数据管理类*/
public class DownloadDatabase implements BaseColumns {

	/**
	 * Shared singleton; whichever getInstance call runs first fixes the context and database name
	 * for the whole process.
	 */
	private static DownloadDatabase instance;

	private DatabaseHelper dbHelper;

	private String dbName = "LDownload.db";// 数据库的名称

	private Context appContext;// 全局context对象

	/**
	 * Used only for the end time in markTestFinished, at one-second resolution in the default time
	 * zone.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private SQLiteDatabase database;

	/**
	 * With a null context nothing is opened here, and each later operation tries to open the
	 * database through ensureOpen.
	 */
	private DownloadDatabase(Context context) {
		if (context != null) {
			this.appContext = context.getApplicationContext();
			openDatabase(appContext);
		}
	}

	private DownloadDatabase(Context context, String dbName) {
		this.dbName = dbName;
		if (context != null) {
			this.appContext = context.getApplicationContext();
			openDatabase(appContext);
		}
	}

	/**
	 * Creates the instance lazily; a context passed on any later call is ignored.
	 */
	public static DownloadDatabase getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadDatabase(context);
			return instance;
		}
		return instance;
	}

	/**
	 * Once an instance exists, the name passed here has no effect and the first instance is
	 * returned unchanged.
	 */
	public static DownloadDatabase getInstance(Context context, String dbName) {
		if (instance == null) {
			instance = new DownloadDatabase(context, dbName);
			return instance;
		}
		return instance;
	}



	/**
	 * 打开数据库
	 * 
	 * @param context
	 *            上下文对象
	 * @return SQLiteDatabase对象
	 */
	private SQLiteDatabase openDatabase(Context context) {
		if (dbHelper == null) {
			// Version 3 here is what makes DatabaseHelper.onUpgrade run for databases created
			// under an older version.
			dbHelper = new DatabaseHelper(this,context, dbName, null, 3);
		}

		if (database == null || !database.isOpen()) {
			// getReadableDatabase normally returns a writable connection and falls back to
			// read-only only when the disk cannot be written; the inserts and updates below rely
			// on that.
			database = dbHelper.getReadableDatabase();
		}
		return database;
	}

	private void closeDatabase() {
		try {
			if (dbHelper != null) {
				dbHelper.close();
				// Both references are cleared so that the next openDatabase builds a fresh helper
				// and connection.
				dbHelper = null;
			}
			if (database != null) {
				database.close();
				database = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private boolean ensureOpen() {
		try {
			int count = 0;
			// Tries to open up to three times. An exception from openDatabase ends the loop early
			// and is only logged; the check after the loop decides the result.
			while (((database == null) || !database.isOpen()) && count < 3) {
				count++;
				openDatabase(appContext);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (database == null || !database.isOpen()) {
			return false;
		}
		return true;
	}

	protected List<DownloadItem> loadAllDownloads() {
		List<DownloadItem> list = new ArrayList<DownloadItem>();
		if (!ensureOpen()) {
			return list;
		}
		Cursor cursor = null;
		try {
			// Downloader sets status 4 on stop and 6 on success, so this returns only downloads
			// left in other states, oldest _id first.
			String[] args = {String.valueOf(4),
					String.valueOf(6)};
			cursor = database.query("download_info", null,
					"status NOT IN (?,?)", args, null, null,
					"_id");
			while (cursor.moveToNext()) {
				String key = cursor.getString(cursor.getColumnIndex("key"));
				String fileName = cursor.getString(cursor
						.getColumnIndex("localFileName"));
				String sDir = cursor.getString(cursor
						.getColumnIndex("localPath"));
				int status = cursor
						.getInt(cursor.getColumnIndex("status"));
				int threadCount = cursor.getInt(cursor
						.getColumnIndex("threadCount"));
				long totalSize = cursor.getLong(cursor
						.getColumnIndex("total_size"));
				list.add(new DownloadItem(key, cursor.getString(cursor
						.getColumnIndex("url")), sDir, fileName,
						threadCount, totalSize, status));
			}
		} catch (Exception e) {
			// An exception partway through the read is logged, and the items read up to that point
			// are still returned.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	protected void updateThreadProgress(int threadId, long completeSize, String url) {
		// A negative id or size, or an empty url, is dropped rather than written.
		if (threadId < 0 || completeSize < 0 || TextUtils.isEmpty(url)) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		Logger.log(Log.INFO,"updataThreadInfos -> threadId=" + threadId + " compeleteSize=" + completeSize);
		ContentValues values = new ContentValues(1);
		values.put("compelete_size", completeSize);
		try {
			// Matches on both thread_id and url because thread ids restart at 0 for every
			// download; this never creates a missing segment row.
			database.update("thread_info", values, "thread_id=? and url=?", new String[] {
					String.valueOf(threadId), url });
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void insertDownload(DownloadItem item) {
		if (item == null) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		// queryDownload skips rows with status 6. So a url whose earlier rows all finished with
		// status 6 gets a new row added next to them.
		if (queryDownload(item.getUrl()) == null) {
			ContentValues values = new ContentValues();
			values.put("key", item.getKey());
			values.put("localFileName", item.getLocalFileName());
			values.put("localPath", item.getLocalPath());
			values.put("status", item.getStatus());
			values.put("threadCount", item.getThreadCount());
			values.put("total_size", item.getTotalSize());
			values.put("url", item.getUrl());
			values.put("retryCount", 0);
			database.insert("download_info", null, values);
		}
	}

	protected void updateStatus(String url, int status) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("status", status);
		// Updates every row with this url, whatever its status.
		database.update("download_info", values,
				"url=?", new String[] { url });
	}

	protected void updateTotalSize(String url, long totalSize) {
		// A size of zero or less is not stored, so the previous value stays.
		if (TextUtils.isEmpty(url) || totalSize <= 0) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		ContentValues values = new ContentValues();
		values.put("total_size", totalSize);
		database.update("download_info", values,
				"url=?", new String[] { url });
	}

	/**
	 * Rows are appended without checking for existing ones;
	 * initSegments calls this only after hasThreadInfos returned false.
	 */
	protected void insertThreadInfos(List<ThreadInfo> threadInfos) {
		if (threadInfos == null) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		Iterator<ThreadInfo> iterator = threadInfos.iterator();
		while (iterator.hasNext()) {
			ThreadInfo threadInfo = iterator.next();
			ContentValues values = new ContentValues();
			values.put("compelete_size", threadInfo.getCompleteSize());
			values.put("end_pos", threadInfo.getEndPos());
			values.put("start_pos", threadInfo.getStartPos());
			values.put("thread_id", threadInfo.getThreadId());
			values.put("url", threadInfo.getUrl());
			database.insert("thread_info", null, values);
		}
	}

	protected boolean hasThreadInfos(String url) {
		boolean flag = false;
		if (TextUtils.isEmpty(url)) {
			return flag;
		}
		if (!ensureOpen()) {
			return false;
		}
		Cursor cursor = database.query("thread_info",
				new String[] { "_id" }, "url=?",
				new String[] { url }, null, null, null);
		// Only whether a row exists matters, so just _id is fetched and counted.
		flag = cursor != null && cursor.getCount() > 0;
		if (cursor != null) {
			cursor.close();
		}
		return flag;
	}

	protected List<ThreadInfo> loadThreadInfos(String url) {
		List<ThreadInfo> list = new ArrayList<ThreadInfo>();
		if (TextUtils.isEmpty(url)) {
			return list;
		}
		if (!ensureOpen()) {
			return list;
		}
		Cursor cursor = database.query("thread_info", null,
				"url=?", new String[] { url }, null,
				null, "thread_id");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				long completeSize = cursor.getLong(cursor
						.getColumnIndex("compelete_size"));
				long endPos = cursor.getLong(cursor.getColumnIndex("end_pos"));
				long startPos = cursor.getLong(cursor.getColumnIndex("start_pos"));
				int threadId = cursor.getInt(cursor.getColumnIndex("thread_id"));
				String threadUrl = cursor.getString(cursor.getColumnIndex("url"));
				list.add(new ThreadInfo(threadId, startPos, endPos, completeSize, threadUrl));
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

	protected void updateRepeatTimes(String url, int repeatTimes) {
		if(TextUtils.isEmpty(url))
			return;
		if(!ensureOpen())
			return;
		ContentValues values = new ContentValues();
		// Writes to the "test" table, not download_info; a url with no test row changes nothing.
		values.put("repeattimes", repeatTimes);
		database.update("test", values, "url=?", new String[]{url});
	}

	protected void addDuration(String url, long duration) {
		if(TextUtils.isEmpty(url))
			return;
		if(!ensureOpen())
			return;
		Cursor cursor = null;
		long saveDuration = 0;
		try {
			// The newest row by _id supplies the stored total. For example, a stored 30 plus a
			// duration of 12 writes 42.
			cursor = database.query("test", new String[]{"duration"},
					"url=?", new String[]{url}, null, null, "_id desc");
			if(cursor != null && cursor.moveToFirst()){
				saveDuration = cursor.getLong(cursor.getColumnIndex("duration"));
			}
		} catch (Exception e) {
			if(cursor != null){
				cursor.close();
			}
		} finally{
			if(cursor != null){
				cursor.close();
			}
		}
		// If no row matched, saveDuration stays 0 and the update below changes nothing. Otherwise
		// every test row with this url receives the new total.
		ContentValues values = new ContentValues();
		values.put("duration", saveDuration+duration);
		database.update("test", values, "url=?", new String[]{url});
	}

	protected DownloadItem queryDownload(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		if (!ensureOpen()) {
			return null;
		}
		Cursor cursor = null;
		DownloadItem item = null;
		try {
			// Rows with status 6 are excluded, so a finished download counts as absent. When
			// several rows match, the lowest _id wins.
			String[] args = { url, String.valueOf(6) };
			cursor = database.query("download_info", null,
					"url=? and status NOT IN (?)", args, null, null,
					"_id");
			if (cursor.moveToNext()) {
				String key = cursor.getString(cursor.getColumnIndex("key"));
				String fileName = cursor.getString(cursor
						.getColumnIndex("localFileName"));
				String sDir = cursor.getString(cursor
						.getColumnIndex("localPath"));
				int status = cursor
						.getInt(cursor.getColumnIndex("status"));
				int threadCount = cursor.getInt(cursor
						.getColumnIndex("threadCount"));
				long totalSize = cursor.getLong(cursor
						.getColumnIndex("total_size"));
				item = new DownloadItem(key, cursor.getString(cursor
						.getColumnIndex("url")), sDir, fileName,
						threadCount, totalSize, status);
			}
		} catch (Exception e) {
			// A read error is logged and null is returned, the same result as no match.
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return item;
	}

	protected int getRetryCount(String url) {
		if (TextUtils.isEmpty(url)) {
			return 0;
		}
		if (!ensureOpen()) {
			return 0;
		}
		Cursor cursor = null;
		int count = 0;
		try {
			String[] args = { "retryCount" };
			// Unlike queryDownload, this reads the first matching row whatever its status.
			cursor = database.query("download_info", args,
					"url=?", new String[] { url }, null, null,
					null);
			if (cursor != null && cursor.moveToFirst()) {
				count = cursor.getInt(cursor
						.getColumnIndex("retryCount"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A read error falls back to 0 retries.
			count = 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return count;
	}

	protected void incrementRetryCount(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		ContentValues values = new ContentValues();
		// Reads the current count and adds one, so 2 becomes 3. The same value goes to
		// download_info and to the test row's repeattimes.
		int retryCount = getRetryCount(url);
		values.put("retryCount", retryCount + 1);
		updateRepeatTimes(url, retryCount+1);
		database.update("download_info", values, "url=?", new String[] { url });
	}

	protected void deleteDownload(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		// Leaves this url's thread_info rows in place; deleteThreadInfos removes those separately.
		database.delete("download_info", "url=?",
				new String[] { url });
	}
	
	@Override
	protected void finalize() {
		// Closes the helper and connection when the singleton is garbage collected.
		closeDatabase();
	}

	protected void deleteThreadInfos(String url) {
		if (TextUtils.isEmpty(url)) {
			return;
		}
		if (!ensureOpen()) {
			return;
		}
		database.delete("thread_info", "url=?",
				new String[] { url });
	}

	protected void markTestFinished(String url){
		if(TextUtils.isEmpty(url))
			return;
		if(!ensureOpen())
			return;
		ContentValues values = new ContentValues();
		// The end time is formatted with dateFormat, and the status and type are written as the
		// text values "1" and "100".
		values.put("endtime", dateFormat.format(new Date()));
		values.put("status", "1");
		values.put("type", "100");
		database.update("test", values, "url=?", new String[]{url});
	}
}
