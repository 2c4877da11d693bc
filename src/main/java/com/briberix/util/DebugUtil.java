package com.briberix.util;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class DebugUtil {
	
	public static final boolean DEBUG = false;
	public static final String TAG = "DebugUtil";
	private static final String MSG_DEFAULT = "错误消息为空";

	/**
	 * cur info msg to logcat
	 * 
	 * @param msg
	 */
	public static void debug(String tag,String msg) {
		if (DEBUG)
			Log.d(tag,msg == null ? MSG_DEFAULT : msg);
	}
	
	/**
	 * cur info msg to logcat
	 * 
	 * @param msg
	 */
	public static void debug(String msg) {
		if (DEBUG)
			Log.d(TAG,msg == null ? MSG_DEFAULT : msg);
	}

	/**
	 * error msg to logcat
	 * @param tag
	 * @param msg
	 */
	public static void error(String tag,String msg) {
		if (DEBUG)
			Log.d(tag, msg == null ? MSG_DEFAULT : msg);
	}

	/**
	 * error msg to logcat
	 * 
	 * @param msg
	 */
	public static void error(String msg) {
		if (DEBUG)
			Log.d(TAG, msg == null ? MSG_DEFAULT : msg);
	}

	/**
	 * error msg and exception to logcat
	 * @param tag
	 * @param msg
	 * @param t
	 */
	public static void error(String tag,String msg, Throwable t) {
		if (DEBUG)
			Log.d(tag, msg == null ? MSG_DEFAULT : msg, t);
	}

	/**
	 * error msg and exception to logcat
	 * @param msg
	 * @param t
	 */
	public static void error(String msg, Throwable t) {
		if (DEBUG)
			Log.d(TAG, msg == null ? MSG_DEFAULT : msg, t);
	}

	/**
	 * show msg with toast
	 * @param context
	 * @param msg
	 */
	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
