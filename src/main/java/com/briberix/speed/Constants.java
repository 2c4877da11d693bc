/*
 * Shared static state: interface name strings, the server address list loaded from resources, and
 * account fields. Loading the class reads resources through App, so App.onCreate must have run
 * first.
 */
package com.briberix.speed;

import com.briberix.speed.user.UserInfos;
import com.briberix.speed.user.userVpn;

public class Constants {

	// 接口名
	public static final String getNull = "null";
	public static final String getVpnState = "vpnstate";

	// 1:首次创建加速页面 2:从后台或其他页面切回
	public static int refresh = 0;

	// 服务器地址，取自资源 api_urls，urls 为当前优先使用的地址
	public static String[] urlss = App.getAppContext().getResources().getStringArray(R.array.api_urls);
	/**
	 * urls starts as the first entry, so api_urls needs at least one element or class loading
	 * fails.
	 */
	public static String urls = urlss[0];

	public static UserInfos USER_INFOS;
	public static userVpn USER_VPN;

	public static String mess;// 服务器返回的描述信息
	public static String userName;
	public static String userType;
	public static String expireDate;
	public static String validTime;
	public static String expire_timestam;
	public static String now_timestam;
	public static String fingerprint;
}
