/*
 * Asks the server which VPN server to use by POSTing "server" with the merchant id, device id,
 * username and version, then maps the JSON reply into a userVpn. It returns null when there is no
 * network or the reply is empty. After a parse error it returns the userVpn as filled so far
 * rather than null.
 */
package com.briberix.speed.Request;

import android.content.Context;
import android.util.Log;

import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.speed.untity.UserInfo;
import com.briberix.speed.user.userVpn;
import com.briberix.util.DebugUtil;
import com.briberix.util.HttpUtils;
import com.briberix.util.NetworkManager;
import com.briberix.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GetVpn {
	private NetworkManager nm;
	private Context context;
	private static final String TAG="GetVpn";

	public GetVpn(Context context) {
		this.context = context;
		nm = new NetworkManager(context);
	}
	
	/**
	 * 获取服务器
	 * 
	 * @return
	 */
	
	public synchronized userVpn getVpn() {
		String spid = "100001";
		// The no-argument overload supplies the fixed merchant id, the device id from Utils,
		// Constants.userName and the software version.
		String mobileUid = Utils.uniqueCodes(context);
		Log.i("mobileUid", "mobileUidgetvpn = " + mobileUid);
        String version=Utils.getSoftVersion();
		return getVpn(spid, mobileUid, Constants.userName,version);
	}

	public synchronized userVpn getVpn(String spid, String mobileUid, String username,String version) {
		userVpn mUserVpn = new userVpn();
		UserInfo info = new UserInfo();
		if (!nm.isNetworkAvailable()) {
			mUserVpn = null; // 把返回设为null
			info.setErrorCode(456);
			info.setErrorMsg(context.getResources().getString(
					R.string.error_net_disabled));
			Utils.showNetDisableAlert(R.string.alert_net_disable);
		} else {
			try {
				Map<String, String> params = new HashMap<String, String>();
				params.put("spid", spid);
				params.put("mobileUid", mobileUid);
			    params.put("username", username);
			    params.put("version", version);
			    Log.i("info", "getVpn = " + params);
			    String result = HttpUtils.sendPostRequest("server", params);
			    DebugUtil.debug(TAG, "----register=" + result+"server");
				if (result == null || "".equals(result)) {
					mUserVpn = null;
					return mUserVpn;
				}
				
				
				JSONObject resultObj = new JSONObject(result);
				// If "status" is missing, getInt throws and an empty userVpn is returned.
				int status = resultObj.getInt("status");
				
				switch(status){
				 // Only status 1 also carries serverIp and serverCertUrl. Every other status
				 // records just the status and message. Since the status is set first, a missing
				 // "message" leaves a userVpn with the status set and no message.
				 case 1:
					 mUserVpn.setStatus(status);
					 mUserVpn.setMessage(resultObj.getString("message"));
					 mUserVpn.setServerIp(resultObj.getString("serverIp"));
					 mUserVpn.setServerCertUrl(resultObj.getString("serverCertUrl"));
					 break;
				 case -1:
					 mUserVpn.setStatus(status);
					 mUserVpn.setMessage(resultObj.getString("message"));
					 break;
				 case -2:
					 mUserVpn.setStatus(status);
					 mUserVpn.setMessage(resultObj.getString("message"));
					 break;
				 case -3:
					 mUserVpn.setStatus(status);
					 mUserVpn.setMessage(resultObj.getString("message"));
					 break;
				 default:
					 mUserVpn.setStatus(status);
					 mUserVpn.setMessage(resultObj.getString("message"));
					 break;
					 
					 
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return mUserVpn;
	}
}
