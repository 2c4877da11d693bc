/*
 * Deletes the contents of the app's data directories; each public method picks one directory and
 * hands it to a recursive walker, which empties subdirectories before deleting them but leaves the
 * top directory itself in place.
 */
package com.briberix.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * 清除本应用的数据：SharedPreferences、缓存、files目录、外部缓存
 */
public class CleanCache {

	public static void cleanSharedPreference(Context context) {
		deleteFilesByDirectory(new File(context.getApplicationInfo().dataDir, "shared_prefs"));
	}

	public static void cleanInternalCache(Context context) {
		deleteFilesByDirectory(context.getCacheDir());
	}

	public static void cleanFiles(Context context) {
		deleteFilesByDirectory(context.getFilesDir());
	}

	public static void cleanExternalCache(Context context) {
		// External cache is only touched when storage is mounted.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			deleteFilesByDirectory(context.getExternalCacheDir());
		}
	}

	private static void deleteFilesByDirectory(File directory) {
		if (directory != null && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				if (item.isDirectory()) {
					// A subdirectory is emptied first because File.delete() fails on a directory
					// that still has entries.
					deleteFilesByDirectory(item);
				}
				item.delete();
			}
		}
	}
}
