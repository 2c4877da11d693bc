/*
 * Abstract base for the VPN backends. It holds the context, the app name, the server and user set
 * by init, and the state listener. Subclasses implement connecting, credentials and updateView,
 * and may override lifecycle hooks that default to no-ops, so an Activity can forward its
 * lifecycle to any backend.
 */
package com.briberix.speed.vpn;

import android.content.Context;
import android.content.Intent;

import com.briberix.speed.R;
import com.briberix.speed.untity.UserInfo;

public abstract class Vpn {

	protected static final String TAG = Vpn.class.getSimpleName();

	protected Context context;
	protected String appName;
	protected String server;
	protected UserInfo user;

	public interface OnVpnStateChangedListener {
		void onConnected();
		void onConnecting();
		void onDisconnecting();
		void onDisabled();
	}
	/**
	 * Null until a listener is set; subclasses check for null before calling it.
	 */
	protected OnVpnStateChangedListener onStateChanged;
	public void setOnVpnStateChangedListener(OnVpnStateChangedListener onVpnStateChangedListener) {
		onStateChanged = onVpnStateChangedListener;
	}

	public Vpn(Context context) {
		this.context = context;

		// The app name is used to name the VPN profile.
		appName = context.getResources().getString(R.string.app_name);
	}

	/**
	 * Call before connectVpn; a null or empty server makes the subclasses use their fixed default.
	 */
	public void init(String server, UserInfo user) {
		this.server = server;
		this.user = user;
	}

	/**
	 * initial call to start VPN service.
	 */
	public abstract void connectVpn();
	public abstract void disconnectVpn();
	public abstract String getServerIP();
	public abstract String getUsername();
	public abstract String getPassword();
	public abstract void updateView();
	
	public void onStart() {}
	public void onResume() {}
	public void onPause() {}
	public void onStop() {}
	public void onDestory() {}
	public void onActivityResult(int requestCode, int resultCode, Intent data) {}

}
