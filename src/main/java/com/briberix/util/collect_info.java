/*
 * Collects device facts as display strings: network MAC addresses from sysfs, the hardware name
 * from /proc/cpuinfo, and storage and memory sizes formatted with Android's file-size formatter.
 * File reads go through readFirstLine, which yields null when the file is unreadable or has no
 * matching line; callers then fall back to another value or return null.
 */
package com.briberix.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.format.Formatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * 收集设备信息：网卡MAC、硬件、ROM/SD卡/内存大小
 */
public class collect_info {

	private Context context;

	public collect_info(Context context) {
		this.context = context;
	}

	public String getEth0() {
		return readMac("eth0");
	}

	public String getWlan0() {
		return readMac("wlan0");
	}

	/**
	 * 从系统读取网卡的MAC地址，网卡不存在时返回null
	 */
	private String readMac(String name) {
		String line = readFirstLine("/sys/class/net/" + name + "/address", null);
		// The line is trimmed, and a blank line also counts as missing, giving null.
		return line == null || line.trim().length() == 0 ? null : line.trim();
	}

	public String getHardware() {
		String hardware = readFirstLine("/proc/cpuinfo", "Hardware");
		// A line such as "Hardware\t: xyz" gives "xyz"; if there is no matching line or no colon,
		// Build.HARDWARE is used.
		if (hardware != null && hardware.indexOf(':') >= 0) {
			return hardware.substring(hardware.indexOf(':') + 1).trim();
		}
		return Build.HARDWARE;
	}

	public String getRomTotalSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// Cast to long before multiplying: 2,000,000 blocks of 4096 bytes is 8,192,000,000, beyond
		// int range.
		return format((long) stat.getBlockCount() * stat.getBlockSize());
	}

	public String getRomAvailableSize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return format((long) stat.getAvailableBlocks() * stat.getBlockSize());
	}

	public String getSDTotalSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return format((long) stat.getBlockCount() * stat.getBlockSize());
	}

	public String getSDAvailableSize() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		return format((long) stat.getAvailableBlocks() * stat.getBlockSize());
	}

	public String getTotalMemory() {
		return format(SystemInfoUtils.getTotalRAM(context));
	}

	public String getAvailMemory() {
		return format(SystemInfoUtils.getAvailRAM(context));
	}

	private String format(long size) {
		return Formatter.formatFileSize(context, size);
	}

	/**
	 * 读取文件中第一个以 prefix 开头的行（prefix 为null时取第一行），读不到返回null
	 */
	private static String readFirstLine(String path, String prefix) {
		File file = new File(path);
		// An unreadable path returns null without logging anything.
		if (!file.canRead()) {
			return null;
		}
		try {
			BufferedReader reader = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					if (prefix == null || line.startsWith(prefix)) {
						return line;
					}
				}
			} finally {
				// Closing in finally also runs when the loop returns a match early.
				reader.close();
			}
		} catch (IOException e) {
			DebugUtil.error("collect_info", "read " + path + " error.", e);
		}
		return null;
	}
}
