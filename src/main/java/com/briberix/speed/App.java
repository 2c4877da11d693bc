/*
 * Sets up process-wide static state at start: the application context, the installed version code
 * (0 if the lookup fails), and a main-thread handler that turns posted messages into dialogs or
 * toasts, then installs the crash handler.
 */
package com.briberix.speed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.util.crash.CrashHandler;

public class App extends Application {

	public static Context context;
	public static Handler mHandler;
	public static Activity dialogActivity;
	public static int apk_load = 0;// 1:上次升级包下载失败
	public static int show_title = 0;
	public static int localVersion;
	public static boolean isHideUpgradeView = false;
	private static boolean iscreate = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// Set first: Constants' static initializer reads resources through getAppContext() and
		// would fail if this were still null.
		context = getApplicationContext();
		try {
			localVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			localVersion = 0;
		}
		// Created here on the main thread, so handleMessage runs there; senders must put a String
		// in msg.obj.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 11:// 网络不可用提示
				case 13:// 获取ip失败提示
					// Dialog messages are dropped when no main activity exists yet.
					if (MainFragmentActivity.mainActivity != null) {
						MainFragmentActivity.showDialog((String) msg.obj);
					}
					break;
				case 12:
					Toast.makeText(context, (String) msg.obj, Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
			}
		};
		CrashHandler.getInstance().init(this);
	}

	public static void setIscreate(boolean iscreate) {
		App.iscreate = iscreate;
	}

	public static Context getAppContext() {
		return context;
	}
}
