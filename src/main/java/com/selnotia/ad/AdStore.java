/*
 * Process-wide singleton that owns the database built by AdDbHelper and wraps every read and write
 * of the ad and adre tables. Each public method first calls ensureOpen and, if the database stays
 * closed, does nothing or returns null. Cursors go to the caller, who must close them. Ads enter
 * with status 1, change status by gid, and are deleted only while still at status 1.
 */
package com.selnotia.ad;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;

public class AdStore implements BaseColumns {

	private AdDbHelper helper;
	private SQLiteDatabase database;
	private Context context;

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static AdStore instance;

	private AdStore(Context context) {
		if (context != null) {
			this.context = context.getApplicationContext();

			try {
				openDatabase(this.context);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The first caller's context fixes the instance, and later context arguments are ignored. If
	 * the first context is null, the cached instance has no context, so every operation falls
	 * through to its empty result.
	 */
	public static AdStore getInstance(Context context) {
		if (instance == null) {
			instance = new AdStore(context);
		}

		return instance;
	}

	/**
	 * Version 1 of ypu.db; raising this number makes AdDbHelper.onUpgrade wipe all tables.
	 * getReadableDatabase normally yields a writable handle, which the insert, update and delete
	 * methods rely on.
	 */
	private SQLiteDatabase openDatabase(Context context) {
		if (this.helper == null) {
			this.helper = new AdDbHelper(this, context, "ypu.db", null, 1);
		}

		if (this.database == null) {
			this.database = this.helper.getReadableDatabase();
		}

		return this.database;
	}

	/**
	 * Clears both fields so a later ensureOpen can open the database afresh.
	 */
	private void close() {
		try {
			if (this.helper != null) {
				this.helper.close();
				this.helper = null;
			}

			if (this.database != null) {
				this.database.close();
				this.database = null;
			}
		} catch (Exception e) {
			Logger.logException(e);
		}
	}

	// 数据库未打开时最多重试3次
	private boolean ensureOpen() {
		int tryCount = 0;

		try {
			// An exception from openDatabase leaves the loop at once rather than using the
			// remaining attempts.
			while ((this.database == null) || (!this.database.isOpen())) {
				if (tryCount++ >= 3) {
					break;
				}

				openDatabase(this.context);
			}
		} catch (Exception e) {
			Logger.logException(e);
		}

		return (this.database != null) && (this.database.isOpen());
	}

	public Cursor getActiveAds() {
		Cursor cursor = null;

		if (ensureOpen()) {
			// Status 1 is the value insertAd writes for every new row.
			cursor = this.database.query("ad", null, "status=?", new String[] { String.valueOf(1) }, null, null, null);
		}

		return cursor;
	}

	public Cursor getAdsByPname(String pname) {
		Cursor cursor = null;

		if ((!TextUtils.isEmpty(pname)) && (ensureOpen())) {
			// Only rows for this package whose status is 6, newest row first.
			cursor = this.database.query("ad", null, "pname=? and status=?", new String[] { pname, String.valueOf(6) }, null, null, "_id desc");
		}

		return cursor;
	}

	/**
	 * status is always stored as 1, whatever item.status holds. rowId receives the new _id, or -1
	 * when the insert fails without throwing.
	 */
	public void insertAd(AdInfo item) {
		if ((item != null) && (ensureOpen())) {
			try {
				ContentValues values = new ContentValues();
				values.put("adkind", item.kind);
				values.put("gid", item.gid);
				values.put("icon", item.icon);
				values.put("title", item.title);
				values.put("content", item.content);
				values.put("info", item.info);
				values.put("url", item.url);
				values.put("pname", item.packageName);
				values.put("status", 1);
				item.rowId = this.database.insert("ad", null, values);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Every row sharing this gid gets the new status.
	 */
	public void updateAdStatus(String gid, int status) {
		if ((!TextUtils.isEmpty(gid)) && (ensureOpen())) {
			ContentValues values = new ContentValues();
			values.put("status", status);
			this.database.update("ad", values, "gid=?", new String[] { gid });
		}
	}

	/**
	 * The loop header inserts each item right after fetching it. A null or empty list does
	 * nothing.
	 */
	public void insertAds(ArrayList<AdInfo> items) {
		if ((items != null) && (items.size() >= 1)) {
			AdInfo item;

			for (Iterator<AdInfo> iterator = items.iterator(); iterator.hasNext(); insertAd(item)) {
				item = iterator.next();
			}
		}
	}

	/**
	 * Each gid is escaped as a SQL literal, so ["a","b'c"] gives gid in ('a','b''c'). Only rows
	 * still at status 1 are removed.
	 */
	public void deleteAdsByGids(JSONArray gids) throws JSONException {
		if ((gids != null) && (gids.length() >= 1) && (ensureOpen())) {
			StringBuilder where = new StringBuilder("gid in (");
			int len = gids.length();
			for (int i = 0; i < len; i++) {
				String gid = gids.getString(i);

				if (i == 0)
					where.append(DatabaseUtils.sqlEscapeString(gid));
				else {
					where.append(",").append(DatabaseUtils.sqlEscapeString(gid));
				}
			}

			where.append(")");
			this.database.delete("ad", "status=? and " + where.toString(), new String[] { String.valueOf(1) });
		}
	}

	public Cursor getActiveAdIds() {
		Cursor cursor = null;

		if (ensureOpen()) {
			cursor = this.database.query("ad", new String[] { "_id" }, "status=?", new String[] { String.valueOf(1) }, null, null, null);
		}

		return cursor;
	}

	public Cursor getAdsByGid(String gid) {
		Cursor cursor = null;

		if ((!TextUtils.isEmpty(gid)) && (ensureOpen())) {
			cursor = this.database.query("ad", null, "gid=?", new String[] { gid }, null, null, "_id desc");
		}

		return cursor;
	}

	public void insertAdRecord(String gid, int action) {
		if ((!TextUtils.isEmpty(gid)) && (ensureOpen())) {
			ContentValues values = new ContentValues();
			values.put("gid", gid);
			values.put("action", action);
			this.database.insert("adre", null, values);
		}
	}

	/**
	 * Ids are escaped as string literals, and SQL errors from the delete are logged rather than
	 * thrown.
	 */
	public void deleteAdRecords(ArrayList<String> ids) {
		if ((ids != null) && (ensureOpen())) {
			StringBuilder where = new StringBuilder("_id in (");
			int len = ids.size();

			for (int i = 0; i < len; i++) {
				String id = ids.get(i);

				if (i == 0) {
					where.append(DatabaseUtils.sqlEscapeString(id));
				} else {
					where.append(",").append(DatabaseUtils.sqlEscapeString(id));
				}
			}

			where.append(")");

			try {
				this.database.delete("adre", where.toString(), null);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
	}

	/**
	 * Returns every action record; query errors are logged and give null.
	 */
	public Cursor getAdRecords() {
		Cursor cursor = null;

		if (ensureOpen()) {
			try {
				cursor = this.database.query("adre", null, null, null, null, null, null);
			} catch (Exception e) {
				Logger.logException(e);
			}
		}

		return cursor;
	}

	/**
	 * Releases the helper and database if this object is ever finalized.
	 */
	@Override
	protected void finalize() {
		close();

		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

}
