/*
 * Creates and upgrades the SQLite schema used by AdStore. There are three tables: ad holds fetched
 * ads, adre holds per-gid action records, and appre is created alongside them. Any upgrade
 * discards all stored rows by dropping the three tables and rebuilding them in one transaction.
 */
package com.selnotia.ad;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class AdDbHelper extends SQLiteOpenHelper {
	final AdStore owner;

	public AdDbHelper(AdStore store, Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.owner = store;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets onUpgrade call this method again after its drops. It also keeps a
		// table that already exists from raising an error.
		db.execSQL("CREATE TABLE IF NOT EXISTS ad (" + "_id INTEGER PRIMARY KEY," + "adkind TEXT," + "gid TEXT," + "icon TEXT," + "title TEXT," + "content TEXT,"
				+ "info TEXT," + "url TEXT," + "pname TEXT," + "status TEXT" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS adre (" + "_id INTEGER PRIMARY KEY," + "gid TEXT," + "action INTEGER" + ");");
		db.execSQL("CREATE TABLE IF NOT EXISTS appre (" + "_id INTEGER PRIMARY KEY," + "pname TEXT," + "name TEXT," + "verCode TEXT," + "verName TEXT,"
				+ "status TEXT," + "time TEXT" + ");");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only a version increase wipes data. When oldVersion is not below newVersion, this method
		// leaves the tables untouched.
		if (oldVersion < newVersion) {
			db.beginTransaction();
			try {
				db.execSQL("DROP TABLE IF EXISTS ad");
				db.execSQL("DROP TABLE IF EXISTS adre");
				db.execSQL("DROP TABLE IF EXISTS appre");
				onCreate(db);
				// If any statement above throws, this line is skipped, so endTransaction rolls
				// everything back and the old tables survive. The exception is only printed.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				db.endTransaction();
			}
		}
	}
}
