/*
 * Reports one crash record and keeps unsent ones in CrashShp. The constructor merges every stored
 * record with the new one into array. upload posts that whole array to Constants.urls plus "crash"
 * and clears the store on status 200. uploads posts only the new record's fields to the "log"
 * endpoint and returns the server's message. Both first append the record to several SpeedLog.txt
 * files and store it in CrashShp when the network is down or the server does not confirm it.
 */
package com.briberix.util.crash;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.briberix.speed.Constants;
import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.util.DebugUtil;
import com.briberix.util.HttpUtil;
import com.briberix.util.HttpUtils;
import com.briberix.util.NetworkManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrashUploader {

	private Context mContext;
	private CrashShp shpm;
	private JSONObject errorObj;
	private static final String TAG = "CrashUploader";
	/**
	 * Holds the stored records followed by the current one; only upload sends it.
	 */
	private JSONArray array = new JSONArray();

	public CrashUploader(Context context, JSONObject errorObj) {
		mContext = context;
		this.errorObj = errorObj;
		shpm = new CrashShp(mContext);
		prepareList(errorObj);
	}

	private void prepareList(JSONObject errorObj) {
		try {
			String oldError = shpm.readError();
			if (!TextUtils.isEmpty(oldError)) {
				// A stored value that fails to parse is logged and leaves array empty, so the new
				// record is not added either.
				array = new JSONArray(oldError);
			} 

			array.put(errorObj);
		} catch (JSONException e) {
			e.printStackTrace();
			Log.e(CrashHandler.TAG, "CrashInfo error:", e);
		}
	}

	public void upload() {
		writeToSdcard(errorObj);
		try {
			NetworkManager manager = new NetworkManager(mContext);
			if (manager.isNetworkAvailable()) {
				String result = HttpUtil.sendDataToServerByPost(getPathUrl(), new String[] { "data" }, new String[] { array.toString() });
				JSONObject resultObj = new JSONObject(result);

				// 已提交，清楚本地缓存
				if (resultObj.has("status") && resultObj.getInt("status") == 200) {
					shpm.removeError();
				} else {
					shpm.writeError(errorObj);
				}
			} else {
				shpm.writeError(errorObj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(CrashHandler.TAG, "CrashInfo error:", e);
			try {
				shpm.writeError(errorObj);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	public String uploads() {
		String mes = null;
		writeToSdcard(errorObj);
		try {
			NetworkManager manager = new NetworkManager(mContext);
			
			if (manager.isNetworkAvailable()) {
				
				Map<String,String> params	= new HashMap<String, String>();
				
				// getString throws when a key is missing, for instance title when the exception
				// had no message, which jumps to the catch and returns null without storing the
				// record.
				params.put("spid", errorObj.getString("spid"));
				params.put("username", errorObj.getString("username"));
				params.put("mobileUid", errorObj.getString("mobileUid"));
				params.put("md5", errorObj.getString("md5"));
				params.put("title", errorObj.getString("title"));
				params.put("content", errorObj.getString("content"));
				params.put("time", errorObj.getString("time"));
				params.put("appName", errorObj.getString("app_name"));
				params.put("appVersion", errorObj.getString("appVersion"));
				params.put("osVersion", errorObj.getString("os_version"));
				params.put("sdkVersion", errorObj.getString("sdk_version"));
				params.put("mac", MainFragmentActivity.macAddress);
				
				String result = HttpUtils.sendPostRequest("log", params);
				DebugUtil.debug(TAG, "--uploads----result="+result);
				
				// An empty result stores the record, then parsing it below throws and the catch
				// returns null.
				if(result == null || "".equals(result)){
					shpm.writeError(errorObj);
				}
				JSONObject resultObj = new JSONObject(result);

				// 已提交：只提交了本次错误，本地缓存中早先的错误保留
				if (resultObj.has("status") && resultObj.getInt("status") == 0) {
				} else {
					shpm.writeError(errorObj);
				}
				
				// A missing message key throws after the storing above, so the method returns
				// null.
				mes = resultObj.getString("message");
			} else {
				shpm.writeError(errorObj);
			}
		} catch (Exception e) {
			Log.e(CrashHandler.TAG, "CrashInfo error:", e);
		}
		return mes;
	}

	private void writeToSdcard(JSONObject obj) {
		this.writeToRoot(obj);
		this.writeToAndriod(obj);
		this.writeToDownload(obj);
		this.writeToDownloadCase(obj);

		// After the four unconditional copies, a fifth goes to SpeedLog.txt in the app files
		// directory, but only while external storage reports MEDIA_MOUNTED.
		String sdCardExist = Environment.getExternalStorageState();
		if (sdCardExist.equals(Environment.MEDIA_MOUNTED)) {
			try {
				File sdCardDir = mContext.getFilesDir();
				File saveFile = new File(sdCardDir, "SpeedLog.txt");
				// Append mode keeps earlier records; each is followed by a blank line, so records
				// in the file are separated by empty lines.
				FileOutputStream outStream = new FileOutputStream(saveFile, true); // true
																					// 向
																					// file
																					// 添加数据
																					// 不清除
																					// 原有 数据
				outStream.write(obj.toString().getBytes());
				outStream.write("\n\n".getBytes());
				outStream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private void writeToRoot(JSONObject obj) {
		try {
			String sdCardDir = "/";
			// A write that cannot open its path, such as the filesystem root or a subdirectory
			// that does not exist, throws and is only printed, so the other copies still run.
			File saveFile = new File(sdCardDir, "SpeedLog.txt");
			FileOutputStream outStream = new FileOutputStream(saveFile, true); // true
																				// 向
																				// file
																				// 添加数据
																				// 不清除
																				// 原有 数据
			outStream.write(obj.toString().getBytes());
			outStream.write("\n\n".getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeToAndriod(JSONObject obj) {
		try {
			File sdDir = mContext.getFilesDir();
			String fileName = sdDir + "/Android/SpeedLog.txt";
			File saveFile = new File(fileName);
			FileOutputStream outStream = new FileOutputStream(saveFile, true); // true
																				// 向
																				// file
																				// 添加数据
																				// 不清除
																				// 原有 数据
			outStream.write(obj.toString().getBytes());
			outStream.write("\n\n".getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeToDownload(JSONObject obj) {
		try {
			File sdDir = mContext.getFilesDir();
			String fileName = sdDir + "/Download/SpeedLog.txt";
			File saveFile = new File(fileName);
			FileOutputStream outStream = new FileOutputStream(saveFile, true); // true
																				// 向
																				// file
																				// 添加数据
																				// 不清除
																				// 原有 数据
			outStream.write(obj.toString().getBytes());
			outStream.write("\n\n".getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void writeToDownloadCase(JSONObject obj) {
		try {
			File sdDir = mContext.getFilesDir();
			// Lowercase download differs from writeToDownload's Download, so on a case-sensitive
			// filesystem these are two separate files.
			String fileName = sdDir + "/download/SpeedLog.txt";
			File saveFile = new File(fileName);
			FileOutputStream outStream = new FileOutputStream(saveFile, true); // true
																				// 向
																				// file
																				// 添加数据
																				// 不清除
																				// 原有 数据
			outStream.write(obj.toString().getBytes());
			outStream.write("\n\n".getBytes());
			outStream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private String getPathUrl() {
		// Endpoint used only by upload; uploads goes through HttpUtils with the path "log".
		return Constants.urls + "crash";
	}
}
