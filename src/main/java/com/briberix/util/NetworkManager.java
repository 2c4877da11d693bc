/*
 * Reports whether the device has an active, connected network through the context's
 * ConnectivityManager; a missing service or no active network counts as unavailable.
 */
package com.briberix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkManager {

	private Context context;

	public NetworkManager(Context context) {
		this.context = context;
	}

	/**
	 * 判断网络是否可用
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
