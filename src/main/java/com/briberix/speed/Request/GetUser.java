/*
 * Talks to the server for user information, a foreign-or-inland IP check, and notices. checkIP
 * chooses the base URL: it first tries the URL saved under "url" in the default preferences.
 * Failing that, it tries up to three entries of Constants.urlss in order and saves the first that
 * answers. register also saves Constants.urls after any non-empty reply. Because the chosen URL
 * lives in the static Constants.urls, whichever method last set it decides the value later
 * requests see. register publishes its result through the static Constants.USER_INFOS.
 */
package com.briberix.speed.Request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.speed.bean.UserInformBean;
import com.briberix.speed.untity.UserInfo;
import com.briberix.speed.user.UserInfos;
import com.briberix.util.DebugUtil;
import com.briberix.util.HttpUtils;
import com.briberix.util.NetworkManager;
import com.briberix.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetUser {

	private NetworkManager nm;
	private Context context;
	private static final String TAG = "GetUser";

	/**
	 * Return values of checkIP: failure, foreign and inland.
	 */
	public static final int IP_CHECK_FAIL = -1;
	public static final int IP_FOREIGN = 0;
	public static final int IP_INLAND = 1;

	public GetUser(Context context) {
		this.context = context;
		nm = new NetworkManager(context);
	}

	/**
	 * 用户信息
	 * 
	 * @return
	 */

	public synchronized UserInfos getUserInfo() {
		// 商户号
		String spid = "100001";// 可修改
		// Collects the device id and version, plus the static eth0 and wlan0 values from
		// MainFragmentActivity, and delegates to register.
		String mobileUid = Utils.uniqueCodes(context);
		Log.i("mobileUid", "mobileUidgetuser = " + mobileUid);
		String version = Utils.getSoftVersion();
		return register(spid, mobileUid, MainFragmentActivity.eth0,
				MainFragmentActivity.wlan0, version);
	}

	public synchronized UserInfos register(String spid, String mobileUid,
			String eth0, String wlan0, String version) {
		// A fresh UserInfos replaces Constants.USER_INFOS before any request, so even a failed
		// call clears the previously stored user info.
		UserInfos userInfos = Constants.USER_INFOS = new UserInfos();
		UserInfo info = new UserInfo();
		// With no network this returns null and shows the alert. The UserInfo carrying error code
		// 456 is local and is not returned.
		if (!nm.isNetworkAvailable()) {
			userInfos = null;
			info.setErrorCode(456);
			info.setErrorMsg(context.getResources().getString(
					R.string.error_net_disabled));
			Utils.showNetDisableAlert(R.string.alert_net_disable);
		} else {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("spid", spid);
				params.put("mobileUid", mobileUid);
				params.put("eth0", eth0);
				params.put("wlan0", wlan0);
				params.put("version", version);

				// 获取用户信息
				String result = HttpUtils
						.sendPostRequest("userinfo", params);
				System.out.println("--获取用户信息中优先执行的URL---" + Constants.urls);
				DebugUtil.debug(TAG, "----register=" + result);
				if (TextUtils.isEmpty(result)) {
					userInfos = null;
					return userInfos;
				}

				// 用t给已经可以经行连接的url赋值--用于之后优先执行
				SharedPreferences mSharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(context);
				// The URL is saved as soon as the reply is non-empty and before parsing, so a
				// reply that later fails to parse still becomes the preferred URL.
				SharedPreferences.Editor mEditor = mSharedPreferences.edit();
				mEditor.putString("url", Constants.urls);
				mEditor.commit();
				JSONObject resultObj = new JSONObject(result);
				// getInt throws if "status" is missing. The catch then returns null, and
				// Constants.USER_INFOS stays as the empty object.
				int status = resultObj.getInt("status");
				// getString throws on any missing field, which leaves USER_INFOS partly filled
				// while the method returns null.
				if (status == 1) {
					Constants.USER_INFOS.setStatus(status);
					Constants.USER_INFOS.setUserType(resultObj
							.getString("userType"));
					Constants.USER_INFOS.setExpireDate(resultObj
							.getString("expireDate"));
					Constants.USER_INFOS.setValidTime(resultObj
							.getString("validTime"));
					Constants.USER_INFOS.setUserName(resultObj
							.getString("userName"));
					Constants.USER_INFOS.setUserPwd(resultObj
							.getString("userPwd"));
					Constants.USER_INFOS.setExpire_timestamp(resultObj
							.getString("expire_timestamp"));
					Constants.USER_INFOS.setNow_timestamp(resultObj
							.getString("now_timestamp"));
					Constants.USER_INFOS.setFingerprint(resultObj
							.getString("fingerprint"));
				}
				if (status == 0) {
					Constants.USER_INFOS.setStatus(status);
				} 
				if (status == -999) {
					Constants.USER_INFOS.setStatus(status);
					Constants.USER_INFOS.setMessage(resultObj
							.getString("message"));
				}

				// Any other status, e.g. 2, returns USER_INFOS with its status left unset.
				return Constants.USER_INFOS;

			}

			catch (Exception e) {
				e.printStackTrace();
				userInfos = null;
			}
		}

		return userInfos;
	}

	/**
	 * 判断IP是否可用，两种方式进行连接
	 * 
	 * @return
	 */
	public int checkIP() {
		String result = null;
		int showIp = IP_CHECK_FAIL;
		// Guard for the fallback loop below, which it limits to one pass.
		int xunhuan = 0;
		UserInfo info = new UserInfo();
		if (!nm.isNetworkAvailable()) {
			info.setErrorCode(456);
			info.setErrorMsg(context.getResources().getString(
					R.string.error_net_disabled));
			Utils.showNetDisableAlert(R.string.alert_net_disable);
			// With no network this returns failure at once and touches neither the saved URL nor
			// Constants.urls.
			return IP_CHECK_FAIL;
		} else {
			SharedPreferences mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			SharedPreferences.Editor mEditor = mSharedPreferences.edit();

			// Loads the saved URL straight into the shared field so that the request below goes to
			// it.
			Constants.urls = mSharedPreferences.getString("url", "kong");
			if (!"kong".equals(Constants.urls)) { // 表明有最好地址

				result = HttpUtils.sendPostRequest("ip", null);
				DebugUtil.debug(TAG, "Method checkIP --> result = " + result);

				if (TextUtils.isEmpty(result)) {
					showIp = IP_CHECK_FAIL; // 设置值为-1返回错误
				} else {
					try {
						JSONObject mJsonObject = new JSONObject(result);
						// Status 0 means foreign, and any other value means inland, e.g. 1 or 5
						// both give IP_INLAND.
						if (mJsonObject.getInt("status") == 0) {

							showIp = IP_FOREIGN; // 设置值为0表示境外IP
						} else {

							showIp = IP_INLAND; // 设置值为1表示内地IP
						}
						// The method returns early only after a successful parse. An empty or
						// unparsable reply falls through to the fallback list, which overwrites
						// Constants.urls.
						return showIp;
					} catch (JSONException e) {
						DebugUtil.error(TAG, "Method checkIP error.", e);
						showIp = IP_CHECK_FAIL;
					}

				}

			}

			// 没有可用的优先地址时，依次尝试备用地址
			while (xunhuan == 0) {

				// Tries urlss[0], then urlss[1] only if the reply was empty, then urlss[2]. This
				// needs at least three entries when the first two fail. Afterwards Constants.urls
				// holds the last URL tried, even if it did not answer.
				Constants.urls = Constants.urlss[0];

				result = HttpUtils.sendPostRequest("ip", null);

				Log.i("divicesinfo", "result = " + result);

				System.out.println("--checkIp--" + Constants.urls);

				if (TextUtils.isEmpty(result)) {

					Constants.urls = Constants.urlss[1];
					result = HttpUtils.sendPostRequest("ip", null);

					System.out.println("--checkIp--" + Constants.urls);

					if (TextUtils.isEmpty(result)) {
						Constants.urls = Constants.urlss[2];
						result = HttpUtils.sendPostRequest("ip", null);

						System.out.println("--checkIp--" + Constants.urls);
					}

				}
				xunhuan = 1;
			}

			if (!TextUtils.isEmpty(result)) {
				// Saves the URL only when a reply came back. For example, if urlss[0] is silent
				// and urlss[1] answers, urlss[1] becomes the saved URL.
				mEditor.putString("url", Constants.urls);
				mEditor.commit();
			}

			if (TextUtils.isEmpty(result)) {
				showIp = IP_CHECK_FAIL; // 设置值为-1返回错误
			} else {
				try {
					JSONObject mJsonObject = new JSONObject(result);
					if (mJsonObject.getInt("status") == 0) { // IP_FOREIGN返回值为0，是国外。
						// 1，国内
						showIp = IP_FOREIGN; // 设置值为0表示境外IP
					} else {

						showIp = IP_INLAND; // 设置值为1表示内地IP
					}

				} catch (JSONException e) {
					// An unparsable reply from a fallback URL still reports failure, although that
					// URL was already saved above.
					showIp = IP_CHECK_FAIL;
				}

			}

		}

		return showIp;
	}

	/**
	 * 加载通知数据
	 * 
	 * @return
	 */
	public ArrayList<UserInformBean> loadInformInfo(String username) {
		// Stays null when there is no network, when the reply is empty, or on a JSON error.
		ArrayList<UserInformBean> mList = null;
		UserInfo info = new UserInfo();
		if (!nm.isNetworkAvailable()) {
			info.setErrorCode(456);
			info.setErrorMsg(context.getResources().getString(
					R.string.error_net_disabled));
			Utils.showNetDisableAlert(R.string.alert_net_disable);
		} else {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("username", username);
				Log.i("info", "paramsnotis = " + params);
				String result = HttpUtils.sendPostRequest_notice(
						"notice", params);
				Log.i("info", "loadinfo = 发送公告请求" + result);
				if (result == null || "".equals(result)) {
				} else {

					mList = new ArrayList<UserInformBean>();
					JSONObject resultObj = new JSONObject(result);
					// A positive count parses "items" into beans through AddBean. Zero or a
					// negative count gives a one-element list whose bean carries that count, so a
					// non-null list separates "no notices" from failure.
					int notis = resultObj.getInt("notice");

					UserInformBean mUserInformBean = new UserInformBean();
					if (notis > 0) {
						JSONArray array = resultObj.getJSONArray("items");
						// 调用返回的AddBean的集合方法
						mList = AddBean(array);
					} else {
						mUserInformBean.setNotice(notis);
						mList.add(mUserInformBean);

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
				mList = null;
			}

		}
		return mList;

	}

	/**
	 * Builds one bean per item, each with notice set to 1. An item that fails to parse is skipped,
	 * so the list can be shorter than the array. An empty array gives an empty list, and a null
	 * array gives null.
	 */
	private ArrayList<UserInformBean> AddBean(JSONArray array) {

		ArrayList<UserInformBean> mList = null;
		if (array != null) {
			mList = new ArrayList<UserInformBean>();

			JSONObject obj = new JSONObject();

			for (int i = 0; i < array.length(); i++) {
				try {
					obj = array.getJSONObject(i);

					UserInformBean mUserInformBean = new UserInformBean();
					mUserInformBean.setNotice(1);
					mUserInformBean.setTitle(obj.getString("title"));
					mUserInformBean.setContent(obj.getString("content"));
					mUserInformBean.setNext(obj.getInt("next"));

					mList.add(mUserInformBean);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
			return mList;

		} else {
			return mList;
		}

	}
}
