/*
 * Holds version data parsed from a server JSON answer; parse() builds an instance and, on success,
 * also stores it as the shared value that get() returns until the next successful parse.
 */
package com.briberix.upgrade;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器返回的版本信息
 */
public class UpgradeInfo {

	private static UpgradeInfo current;

	private int versionCode;
	private String name;
	private String date;
	private String size;
	private String content;
	private String apkUrl;

	/**
	 * 解析版本信息，格式不对时返回null；解析成功的结果由 get() 取得
	 */
	public static UpgradeInfo parse(String json) {
		if (json == null) {
			return null;
		}
		try {
			JSONObject obj = new JSONObject(json);
			UpgradeInfo info = new UpgradeInfo();
			// versionCode and apkUrl are required: if either is missing or of the wrong type, a
			// JSONException makes parse return null and leaves current unchanged; the other fields
			// fall back to empty strings.
			info.versionCode = obj.getInt("versionCode");
			info.apkUrl = obj.getString("apkUrl");
			info.name = obj.optString("name");
			info.date = obj.optString("date");
			info.size = obj.optString("size");
			info.content = obj.optString("content");
			current = info;
			return info;
		} catch (JSONException e) {
			return null;
		}
	}

	public static UpgradeInfo get() {
		return current;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getName() {
		return name;
	}

	public String getDate() {
		return date;
	}

	public String getSize() {
		return size;
	}

	public String getContent() {
		return content;
	}

	public String getApkUrl() {
		return apkUrl;
	}
}
