/*
 * Creates and upgrades the SQLite schema that DownloadDatabase opens. There are three tables:
 * "test" holds timing records matched by url, download_info holds one row per download, and
 * thread_info holds one row per byte segment of a download. An upgrade drops and rebuilds only the
 * two download tables, so their rows are lost while "test" keeps its data.
 */
package com.elbemex.downloadManager;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DatabaseHelper extends SQLiteOpenHelper {
	
	final DownloadDatabase database;

	public DatabaseHelper(DownloadDatabase database,Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		this.database = database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// 操作时间表数据库
		db.execSQL("CREATE TABLE IF NOT EXISTS test (_id INTEGER PRIMARY KEY,url TEXT,mid TEXT,duration TEXT,starttime TEXT,endtime TEXT,repeattimes TEXT,status TEXT,gid TEXT,type INTEGER,network TEXT);");
		// 操作下载任务表
		db.execSQL("CREATE TABLE IF NOT EXISTS download_info (_id INTEGER PRIMARY KEY,key TEXT,url TEXT,localPath TEXT,localFileName TEXT,threadCount INTEGER,total_size TEXT,retryCount INTEGER,status INTEGER);");
		// 操作下载线程表
		db.execSQL("CREATE TABLE IF NOT EXISTS thread_info (_id INTEGER PRIMARY KEY,thread_id INTEGER,url TEXT,start_pos INTEGER,end_pos INTEGER,compelete_size INTEGER);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Coming from version 1, the tables are rebuilt here and then again by the next block,
		// because 1 also differs from 3.
		if(oldVersion<2){
			db.beginTransaction();
			try {
				db.execSQL("DROP TABLE IF EXISTS download_info");
				db.execSQL("DROP TABLE IF EXISTS thread_info");
				// IF NOT EXISTS in onCreate leaves "test" as it is and recreates only the two
				// tables just dropped.
				onCreate(db);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally{
				db.endTransaction();
			}
		}
		// Any old version other than 3 gets its download tables rebuilt.
		if(oldVersion!=3){
			db.beginTransaction();
			try {
				db.execSQL("DROP TABLE IF EXISTS download_info");
				db.execSQL("DROP TABLE IF EXISTS thread_info");
				onCreate(db);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally{
				db.endTransaction();
			}
		}
	}

}
