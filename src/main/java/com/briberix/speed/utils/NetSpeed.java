/*
 * Measures download throughput from a host and reports results: check() times a full read of the
 * stream and returns bytes per second, and uploadResult() posts a JSON array of results together
 * with the user name and MAC address read from shared static fields.
 */
package com.briberix.speed.utils;

import android.content.Context;

import com.briberix.speed.Constants;
import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.util.DebugUtil;
import com.briberix.util.HttpUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * 服务器测速：下载测速文件，计算下载速度
 */
public class NetSpeed {

	private static final String TAG = "NetSpeed";

	public NetSpeed(Context context) {
	}

	/**
	 * 下载 http://address 的内容，返回下载速度（字节/秒），失败返回0
	 */
	public float check(String address) {
		long start = System.nanoTime();
		InputStream in = HttpUtils.getStreamFromURL("http://" + address);
		if (in == null) {
			return 0;
		}
		try {
			byte[] buffer = new byte[8192];
			long total = 0;
			int read;
			while ((read = in.read(buffer)) != -1) {
				total += read;
			}
			in.close();
			// Clamped to at least 1 ns so the division never divides by zero; e.g. 1,048,576 bytes
			// in 500,000,000 ns gives 2,097,152 bytes per second.
			long elapsed = Math.max(System.nanoTime() - start, 1);
			return total * 1000000000f / elapsed;
		} catch (IOException e) {
			DebugUtil.error(TAG, "Method check error.", e);
			return 0;
		}
	}

	/**
	 * 上报测速结果
	 */
	public void uploadResult(JSONArray speeds) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("spid", "100001");
		params.put("username", Constants.userName);
		params.put("mac", MainFragmentActivity.macAddress);
		params.put("result", speeds.toString());
		HttpUtils.sendPostRequest("speedtest", params);
	}
}
