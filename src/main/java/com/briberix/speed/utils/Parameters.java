/*
 * Resolves the absolute path of the public Downloads directory once, when the class loads.
 */
package com.briberix.speed.utils;

import android.os.Environment;

public class Parameters {

	// 下载目录（升级包存放位置）
	public static final String HOME_PATH = Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
}
