/*
 * On connectivity broadcasts, asks ConnectivityManager for the active network and shows a long
 * warning toast when there is none.
 */
package com.briberix.speed.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

/**
 * 当网络连接方式连接或者连接变化时，进行广播
 * 
 */
public class net_Change_BroadcastReceiver extends BroadcastReceiver {

	private String result;
	private int status = 2;
	private int count;

	@Override
	public void onReceive(Context context, Intent intent) {

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();// 判断可用的网络。

		// getActiveNetworkInfo returns null when no default network is active, and only that case
		// shows the warning. A network that is connected or changed gives no message.
		if (networkInfo == null) {
			Toast.makeText(context,
					"网趣云加速提醒您：网络异常，请检查您的网络", Toast.LENGTH_LONG)
					.show();
		}

	}

}
