/*
 * Fetches the season and year prices and submits charge codes, each as a POST through HttpUtils.
 * getPay first copies a URL saved under "url" in the default preferences into the shared static
 * Constants.urls, the same field GetUser writes. Both methods are synchronized on the instance, so
 * one GetPay runs one request at a time. getPay returns null when there is no network, when the
 * reply is empty, or on any exception. charge returns 1 or 0.
 */
package com.briberix.speed.Request;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.speed.bean.PayPrice;
import com.briberix.util.DebugUtil;
import com.briberix.util.HttpUtils;
import com.briberix.util.NetworkManager;
import com.briberix.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetPay {

	private NetworkManager nm;
	private Context context;
	private static final String TAG = GetPay.class.getSimpleName();

	public GetPay(Context context) {
		this.context = context;
		nm = new NetworkManager(context);
	}

	/**
	 * 获取季度和年资费
	 * 
	 * 
	 * @return
	 */
	
	public synchronized PayPrice getPay() {
		// 商户号
		String spid = "100001";
		// The no-argument overload gathers the device id and version from Utils, the static MAC
		// address from MainFragmentActivity and Constants.userName, then delegates.
		String mobileUid = Utils.uniqueCodes(context);
		String macAdr = MainFragmentActivity.macAddress;
		String version = Utils.getSoftVersion();
		return getPay(spid, macAdr, mobileUid, Constants.userName, version);
	}

	public synchronized PayPrice getPay(String spid, String mac,
			String mobileUid, String un, String version) {

		PayPrice mPayPrice = new PayPrice();

		// With no network the alert is shown and null is returned without any request being sent.
		if (!nm.isNetworkAvailable()) {
			mPayPrice = null; // 把返回设为null
			Utils.showNetDisableAlert(R.string.alert_net_disable);
		} else {
			SharedPreferences mSharedPreferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// "kong" is the default when no URL was saved. Only a saved value replaces
			// Constants.urls; otherwise the current value is kept.
			String msString = mSharedPreferences.getString("url", "kong");
			if (!msString.equals("kong")) {
				Constants.urls = msString;
				DebugUtil.debug(TAG, "获取价格开始时--优先执行的url" + Constants.urls);
			}
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("spid", spid);
				params.put("mac", mac);
				params.put("mobileUid", mobileUid);
				params.put("username", un);
				params.put("version", version);

				// 获取季度和年资费
				String result = HttpUtils
						.sendPostRequest("getpay", params);

				DebugUtil.debug(TAG, "----register=" + result);

				if (result == null || "".equals(result)) {
					mPayPrice = null;
					return mPayPrice;
				}
				JSONObject resultObj = new JSONObject(result);
				
					// optString gives an empty string for a missing key instead of throwing, so a
					// reply without prices still returns a PayPrice with empty fields.
					mPayPrice.setSeason(resultObj.optString("season_price"));
					mPayPrice.setYear(resultObj.optString("year_price"));
					
					}

		  catch (Exception e) {
			  DebugUtil.error(TAG, "-- Method getPay error !", e);
			mPayPrice = null;
		}
	}
	return mPayPrice;
}

/**
 * Returns 1 only when the reply parses and its status is non-zero, e.g. {"status":2} gives 1. An
 * empty reply, status 0, a missing status (optInt gives 0) or any exception all give 0.
 */
public synchronized int charge(String chargeCode) {
	int code = 0;
	try {
		Map<String, String> params = new HashMap<String, String>();
		params.put("spid", "100001");//可修改
		params.put("username", Constants.userName);
		params.put("mac", MainFragmentActivity.macAddress);
		params.put("chargeCode", chargeCode);
		DebugUtil.debug(TAG, params.toString());
		
		String result = HttpUtils.sendPostRequest("charge",
				params);
		if(!TextUtils.isEmpty(result)) {
			DebugUtil.debug(TAG, result);
			
			JSONObject mJsonObject = new JSONObject(result);
			int status=mJsonObject.optInt("status");
			if(status!=0){
				code = 1;
			}
			
		}
	} catch (Exception e) {
		DebugUtil.error(TAG, "-- Method charge error !", e);
	}
	
	return code;
	
}
}
