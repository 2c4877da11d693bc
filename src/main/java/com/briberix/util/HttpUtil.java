/*
 * Posts form data over HttpURLConnection and returns the response body as text, or null on any
 * failure.
 */
package com.briberix.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class HttpUtil {

	private static final int TIMEOUT = 5000;

	/**
	 * 以表单方式 POST 数据，返回服务器的应答，失败返回null
	 */
	public static String sendDataToServerByPost(String url, String[] names, String[] values) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Names and values are paired by index and each is URL-encoded as UTF-8: {"a","b"}
			// with {"1","x y"} gives a=1&b=x+y; a values array shorter than names throws, and the
			// catch turns that into null.
			for (int i = 0; i < names.length; i++) {
				if (i > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(names[i], "UTF-8")).append('=')
						.append(URLEncoder.encode(values[i], "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Any status other than 200 yields null; the finally block disconnects on every path.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return Utils.readStream(conn.getInputStream());
		} catch (Exception e) {
			DebugUtil.error("HttpUtil", "Method sendDataToServerByPost error.", e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
