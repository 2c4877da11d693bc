/*
 * Tells the user about package broadcasts, matching the action against three independent checks.
 * An added package shows a short toast. A replaced package first removes one key from the app's
 * "_preferences" store and then shows a toast. A removed package only reads the intent's data
 * string.
 */
package com.briberix.speed.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Toast;

public class AppBroadcastReceiver extends BroadcastReceiver {
	// 当添加一个新应用时，广播接收者就会接收一条消息：Intent.ACTION_PACKAGE_ADDED
	private final String ADD_APP = Intent.ACTION_PACKAGE_ADDED;
	/**
	 * Matched the same way as the other actions, so a replace broadcast is handled only by its own
	 * block.
	 */
	private final String Re_ADD_APP = Intent.ACTION_PACKAGE_REPLACED;
	// 当删除一个新应用时，
	private final String REMOVE_APP = Intent.ACTION_PACKAGE_REMOVED;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ADD_APP.equals(action)) {
			String packageName = intent.getDataString();
			Toast.makeText(context, "新应用程序安装", Toast.LENGTH_SHORT).show();
		}

		if (Re_ADD_APP.equals(action)) {
			// 当覆盖安装第一次运行时，无法展示日历，故操作如下
			SharedPreferences settings = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
			SharedPreferences.Editor mEditor = settings.edit();
			// Only the entry whose key equals the preferences file name is removed, and every
			// other entry in that file is kept.
			mEditor.remove(context.getPackageName() + "_preferences");
			// commit() writes synchronously, so the removal is on disk before the toast appears.
			mEditor.commit();
			Toast.makeText(context, "应用程序覆盖安装", Toast.LENGTH_SHORT).show();
		}

		if (REMOVE_APP.equals(action)) {
			String packageName = intent.getDataString();
		}

	}

}
