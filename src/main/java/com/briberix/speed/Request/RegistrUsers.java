/*
 * Registers the device by POSTing "regist" with the merchant id, a free-use period of "60", the
 * eth0 and wlan0 values and the device id. It returns the server's integer status, and the
 * server's message is stored in the static Constants.mess. Network unavailability gives -1 and
 * shows the alert.
 */
package com.briberix.speed.Request;

import android.content.Context;
import android.util.Log;

import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.speed.untity.UserInfo;
import com.briberix.util.HttpUtils;
import com.briberix.util.NetworkManager;
import com.briberix.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegistrUsers {

	private NetworkManager nm;
	private Context context;
	private static final String TAG = RegistrUsers.class.getSimpleName();

	public RegistrUsers(Context context) {
		this.context = context;
		nm = new NetworkManager(context);
	}

	/**
	 * 注册，返回服务器的 status，网络不可用时返回 -1
	 * 
	 * @return
	 */

	public synchronized int register() {
		// 商户号
		String spid = "100001";
		String mobileUid = Utils.uniqueCodes(context);
		String freeUseDay = "60";
		String version = Utils.getSoftVersion();
		int status = register(spid, freeUseDay, MainFragmentActivity.eth0,
				MainFragmentActivity.wlan0, mobileUid, version);
		return status;
	}

	public synchronized int register(String spid, String freeUseDay,
			String eth0, String wlan0, String mobileUid, String version) {
		// Stays 0 when the reply is empty, missing or unparsable, because those throw inside the
		// try. That result looks the same as a server status of 0.
		int status = 0;
		UserInfo info = new UserInfo();
		if (!nm.isNetworkAvailable()) {
			// A server reply whose status is -1 returns the same value as this no-network case.
			status = -1;
			info.setErrorCode(456);
			info.setErrorMsg(context.getResources().getString(
					R.string.error_net_disabled));
			Utils.showNetDisableAlert(R.string.alert_net_disable);
		}

		else {

			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("spid", spid);
				params.put("mobileUid", mobileUid);
				params.put("freeUseDay", freeUseDay);
				params.put("eth0", eth0);
				params.put("wlan0", wlan0);
				params.put("version", version);

				String result = HttpUtils
						.sendPostRequest("regist", params);
				Log.i("info", "发送注册请求" + result);
				JSONObject resultObj = new JSONObject(result);
				// Status is read before the message, so if "message" is missing the status is
				// still returned and Constants.mess keeps its previous value.
				status = resultObj.getInt("status");
				Constants.mess = resultObj.getString("message");     // 服务器返回的描述信息
			}

			catch (Exception e) {

				e.printStackTrace();
			}

		}

		return status;

	}

}
