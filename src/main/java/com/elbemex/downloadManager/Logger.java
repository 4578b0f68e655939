/*
 * Filters log lines against a static minimum level and prints the rest to the Android log. When
 * file saving is on, it also appends each line with a timestamp and its level.
 */
package com.elbemex.downloadManager;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The library's log. Lines below level are dropped; with saveToFile each line is also appended to
 * LDownload.log in DownloadManager.defaultDownloadDir.
 */
class Logger {
	private static final String TAG = "LDownloadManager";
	static int level = Log.VERBOSE;
	static boolean saveToFile = false;

	static void log(int level, String msg) {
		// Android's levels rise from VERBOSE to ASSERT, so a line below the threshold returns
		// here; e.g. with level WARN, a DEBUG line is dropped.
		if (level < Logger.level) {
			return;
		}
		Log.println(level, TAG, msg);
		if (saveToFile) {
			writeToFile(level, msg);
		}
	}

	/**
	 * Synchronized, so lines from concurrent callers are appended one at a time. An I/O failure is
	 * printed, and that line never reaches the file.
	 */
	private static synchronized void writeToFile(int level, String msg) {
		FileWriter writer = null;
		try {
			File dir = new File(DownloadManager.defaultDownloadDir);
			dir.mkdirs();
			writer = new FileWriter(new File(dir, "LDownload.log"), true);
			writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " " + level
					+ " " + msg + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
				}
			}
		}
	}
}
