/*
 * Reads process counts and memory figures from ActivityManager and /proc/meminfo. getRunningAppMem
 * also stores its result in the static memSize and replaces processInfoList with a new empty list
 * each time it runs.
 */
package com.briberix.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class SystemInfoUtils {

	private static String TAG = "ProcessInfo";
	private static List<ProcessInfo> processInfoList = null;

	/**
	 * Last value returned by getRunningAppMem, in kB, as Debug.MemoryInfo reports it.
	 */
	static int memSize = 0;

	/**
	 * Counts the entries in the running-process list ActivityManager returns.
	 */
	public static int getRunningProcessCount(Context context) {

		//得到ActivityManager
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		//得到RunningAppProcessInfo
		List<RunningAppProcessInfo> infos = am.getRunningAppProcesses();


		return infos.size();
	}

	public static int getRunningAppMem(Context context) {
		int dalvikPrivateDirty = 0;
		processInfoList = new ArrayList<ProcessInfo>();

		ActivityManager mActivityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		List<RunningAppProcessInfo> appProcessList = mActivityManager
				.getRunningAppProcesses();

		for (RunningAppProcessInfo appProcessInfo : appProcessList) {

			// Matches only the process named exactly after the package; a process named like
			// "pkg:remote" does not match. If none matches, the result stays 0.
			if (appProcessInfo.processName.equals(context.getApplicationInfo().packageName)) {
				int pid = appProcessInfo.pid;				
				int[] myMempid = new int[] { pid };
				Debug.MemoryInfo[] memoryInfo = mActivityManager
						.getProcessMemoryInfo(myMempid);

				// Private dirty Dalvik memory of this process, in kB.
				dalvikPrivateDirty = memoryInfo[0].dalvikPrivateDirty;
				memSize = dalvikPrivateDirty;
				break;
			}
		}
		return dalvikPrivateDirty;
	}

	public static long getAvailRAM(Context context) {

		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		ActivityManager.MemoryInfo outInfo = new ActivityManager.MemoryInfo();

		am.getMemoryInfo(outInfo);


		// Available system memory in bytes.
		return outInfo.availMem;
	}

	// /proc/meminfo 第一行为 MemTotal，单位 kB
	public static long getTotalRAM(Context context) {

		long totalRAM = 0;
		try {
			File file = new File("/proc/meminfo");
			FileInputStream fis = new FileInputStream(file);
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String tempStr = br.readLine();
			char[] charArry = tempStr.toCharArray();
			StringBuffer buffer = new StringBuffer();
			// Keeps only the digits, so "MemTotal:   2048000 kB" gives "2048000".
			for (char temp : charArry) {
				if (temp >= '0' && temp <= '9') {
					buffer.append(temp);
				}
			}
			fis.close();
			// Converts kB to bytes: 2048000 * 1024 = 2097152000. A kB count above the int range
			// makes parseInt throw, so the method returns 0.
			totalRAM = Integer.parseInt(buffer.toString()) * 1024L;
			return totalRAM;
		} catch (Exception e) {
			e.printStackTrace();

		}
		return 0;
	}
}
