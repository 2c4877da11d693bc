/*
 * Helpers for toasts, device codes, stream reading, the app version, certificate and tun-device
 * checks, cache cleanup, and posting text messages to App.mHandler. The toast methods share one
 * static Toast so that each new one cancels the last. The alert and info methods drop any pending
 * message with the same code (11, 12 or 13) and post the new text after 500 ms, leaving
 * App.mHandler to decide what each code shows.
 */
package com.briberix.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Message;
import android.provider.Settings.Secure;
import android.widget.Toast;

import com.briberix.speed.App;
import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.speed.user.userVpn;
import com.briberix.speed.utils.Parameters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {

	private static final String TAG = Utils.class.getSimpleName();

	private static AlertDialog alert;

	/**
	 * Cancelling the previous toast makes rapid calls replace each other instead of queueing.
	 */
	public static void showToast(Context context, int resId) {
		if (toast != null)
			toast.cancel();

		toast = Toast.makeText(context, resId, Toast.LENGTH_SHORT);
		toast.show();

	}

	public static void showToast(Context context, String text) {
		if (toast != null)
			toast.cancel();

		toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
		toast.show();

	}

	/**
	 * 产生唯一码
	 */
	public static String uniqueCode(Context context) {
		String Android_ID = uniqueCodes(context);
		String regEx = "[^0-9]"; // ^表示不是0-9
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(Android_ID);
		// Keeps only the digits of the Android ID and takes up to six, so "9a8b7c6d5e4f" gives
		// "987654". An ID with fewer digits gives a shorter code, possibly an empty one.
		String digits = m.replaceAll("").trim();
		return digits.substring(0, Math.min(6, digits.length()));
	}

	/**
	 * 产生唯一码
	 */
	public static String uniqueCodes(Context context) {
		return Secure.getString(context.getContentResolver(),
				Secure.ANDROID_ID);
	}

	/**
	 * MD5加密
	 */
	public static String getMD5(Context context) {
		// Depends on MainFragmentActivity.macAddress having been set; if it is null, string
		// concatenation hashes the text "null" in its place.
		String mac = MainFragmentActivity.macAddress;
		return MD5.getMD5ofStr("100001#" + mac + "#100001")
				.toLowerCase();
	}

	/**
	 * 读取流数据
	 */
	public static String readStream(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in));
		String line = null;
		// readLine strips line endings, so "a\nb" comes back as "ab".
		while ((line = reader.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}

	/**
	 * 获取软件版本
	 */
	public static String getSoftVersion() {
		PackageManager pManager;
		PackageInfo pinfo = null;
		// Stays empty if the package is not found or has no versionName.
		String version = "";
		pManager = App.context.getPackageManager();
		try {
			pinfo = pManager.getPackageInfo(App.context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pinfo.versionName != null) {
				version = pinfo.versionName;
			}

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return version;
	}

	/**
	 * 检查证书文件是否存在，不存在则下载
	 */
	public static boolean checkCert(Context context, userVpn vpn) {
		String certName = "caCert.der";
		String certPath = Parameters.HOME_PATH;
		File certFile = new File(certPath, certName);
		// Any copy in the shared home path is removed so that only the private copy below is used.
		if (certFile.exists()) {
			certFile.delete();
		}

		File pathFile = new File(context.getFilesDir(), certName);
		if (pathFile.exists()) {
			// A file of any length other than 860 bytes is deleted and downloaded again.
			if (pathFile.length() == 860) {
				return true;
			} else {
				pathFile.delete();
			}
		}

		// With no VPN entry there is no download address, so the check fails.
		if (vpn == null)
			return false;

		try {
			FileOutputStream fop = context.openFileOutput(certName,
					Context.MODE_PRIVATE);
			URL url = new URL(vpn.getServerCertUrl());
			InputStream is = url.openStream();

			byte[] buffer = new byte[1024];
			int readsize = 0;
			while ((readsize = is.read(buffer)) != -1) {
				fop.write(buffer, 0, readsize);
			}
			is.close();
			fop.close();

			// Returns true without checking the size; a wrong or partial file is caught by the
			// length test on the next call.
			return true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * 检查tun文件是否存在
	 */
	public static boolean checkTunFile() {
		boolean isExists = false;
		File f = new File("/dev/tun");
		if (f.exists()) {
			isExists = true;
		}
		DebugUtil.debug(TAG, "-----TunFileisExists=" + isExists);
		return isExists;
	}

	static Toast toast;

	/**
	 * The "counts" value is written after the preferences are cleared, so it survives the cleanup.
	 */
	public static void CleanCaches() {
		CleanCache.cleanSharedPreference(App.context);
		CleanCache();
		SharedPreferences sp = App.context.getSharedPreferences("counts",
				Context.MODE_WORLD_READABLE);
		SharedPreferences.Editor edtor = sp.edit();
		edtor.putInt("counts", 1);
		edtor.commit();
	}

	public static void CleanCache() {
		CleanCache.cleanInternalCache(App.context);
		CleanCache.cleanFiles(App.context);
		CleanCache.cleanExternalCache(App.context);
	}

	/**
	 * 无网络提示
	 */
	public static void showNetDisableAlert(String info) {
		// Removing pending code-11 messages first means only the latest text within the 500 ms
		// delay is delivered.
		if (App.mHandler != null) {
			App.mHandler.removeMessages(11);
			Message msg = App.mHandler.obtainMessage(11, info);

			App.mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * 无网络提示
	 */
	public static void showNetDisableAlert(int info) {
		if (App.mHandler != null) {
			App.mHandler.removeMessages(11);
			// The resource id is resolved to text here, so the handler always receives a String.
			String str = App.context.getResources().getString(info);
			Message msg = App.mHandler.obtainMessage(11, str);
			App.mHandler.sendMessageDelayed(msg, 500);
		}
	}

	/**
	 * 获取ip地址失败网络提示
	 */
	public static void showNet_IPDisableAlert(int info) {
		if (App.mHandler != null) {
			// Uses code 13, which is kept separate from the general no-network alert so each can
			// be replaced on its own.
			App.mHandler.removeMessages(13);
			String str = App.context.getResources().getString(info);
			Message msg = App.mHandler.obtainMessage(13, str);
			App.mHandler.sendMessageDelayed(msg, 500);
		}
	}

	public static void showToastInfo(String info) {
		if (App.mHandler != null) {
			// Code 12 messages replace each other in the same way as the alerts.
			App.mHandler.removeMessages(12);
			Message msg = App.mHandler.obtainMessage(12, info);
			App.mHandler.sendMessageDelayed(msg, 500);
		}
	}

	public static void showToastInfo(int info) {
		if (App.mHandler != null) {
			App.mHandler.removeMessages(12);
			String str = App.context.getResources().getString(info);
			Message msg = App.mHandler.obtainMessage(12, str);
			App.mHandler.sendMessageDelayed(msg, 500);
		}
	}
}
