/*
 * Connects L2TP through the pre-ICS android.net.vpn API. connectVpn makes a new manager and
 * profile, registers a connectivity receiver, and connects through an AuthenticationActor using
 * getServerIP and the credentials from init. Broadcasts for this profile's name update the profile
 * state and error code, then updateView reports errors and maps the state to listener callbacks.
 * onDestory unregisters the receiver.
 */
package com.briberix.speed.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.vpn.VpnState;
import android.net.vpn.VpnType;
import android.text.TextUtils;
import android.util.Log;

import com.android.srv.vpn.AuthenticationActor;
import com.android.srv.vpn.VpnProfileActor;
import com.briberix.util.DebugUtil;
import com.briberix.util.Utils;

public class LowerVpn extends Vpn{
	
	private static final String serverAddr = "vpn.example";
	private static final String acId = "mc1";
	private static final int NO_ERROR = VpnManager.VPN_ERROR_NO_ERROR;
	
	private VpnProfile vPrf;
	private AuthenticationActor mAuthenticationActor;
	private VpnManager mVpnManager;
	private ConnectivityReceiver mConnectivityReceiver = new ConnectivityReceiver();
	/**
	 * The last error code read from a broadcast; it falls back to NO_ERROR when the extra is
	 * absent.
	 */
	private int mErrorCode = NO_ERROR;

	
	public LowerVpn(Context context) {
		super(context);
	}

	/**
	 * Runs on every connectVpn, so each call creates a new manager and profile and registers the
	 * receiver with that manager. The profile name, appName, is what the receiver matches on.
	 */
	private void initLower() {
		mVpnManager = new VpnManager(context);
		vPrf = mVpnManager.createVpnProfile(VpnType.L2TP);
		vPrf.setName(appName);
		vPrf.setId(acId);
		vPrf.setState(VpnState.IDLE);
		mVpnManager.registerConnectivityReceiver(mConnectivityReceiver);
	}
	
	@Override
	public void connectVpn() {
		initLower();
		DebugUtil.debug(TAG, "--当前状态--=lowervpn--connectvpn");
		
		mAuthenticationActor = new AuthenticationActor(context, vPrf);
		// The server name must be set on the profile before connect is called.
		vPrf.setServerName(getServerIP());
		
		mAuthenticationActor.connect(getUsername(), getPassword());
	}

	@Override
	public void disconnectVpn() {
		// Uses a new actor on the same profile, so connectVpn must have run first. The state is
		// then set to IDLE locally without waiting for a broadcast.
		getActor(vPrf).disconnect();
		vPrf.setState(VpnState.IDLE);
	}
	
	private VpnProfileActor getActor(VpnProfile p) {
		return new AuthenticationActor(context, p);
	}

	/**
	 * 更新VPN用户状态
	 */
	@Override
	public void updateView() {
		VpnState state = vPrf.getState();
		// Here there is no check for repeats: each update that carries an error code shows the
		// toast again, and the callbacks fire even if the state did not change.
		if (mErrorCode != NO_ERROR) {
			reportError(mErrorCode);
		}
		
		if (onStateChanged != null) {
			switch (state) {
			case CONNECTING:
				onStateChanged.onConnecting();
				break;
			case DISCONNECTING:
				onStateChanged.onDisconnecting();
				break;
			case CONNECTED:
				onStateChanged.onConnected();
				break;
			case IDLE:
				onStateChanged.onDisabled();
			default:
				break;
			}
		}
		DebugUtil.debug("test", state.toString());
	}
	
	/**
	 * 报错
	 */
	private void reportError(int error) {
		String errorInfo = null;
		switch (error) {
		case 101:
			errorInfo = "连接失败";
			break;		
		case 103:
			errorInfo = "连接丢失";
			break;			
		case 7:
			errorInfo = "远程连接挂起";
			break;
		case VpnManager.VPN_ERROR_UNKNOWN_SERVER:
			errorInfo = "服务器无法识别";
			break;
		case VpnManager.VPN_ERROR_AUTH:
			errorInfo = "账户认证失败";
			break;
		case 48:
			errorInfo = "远程服务器挂起";
			break;
		case 42:
			errorInfo = "协议认证失败";
			break;
		case 5:
			errorInfo = "与服务器交互失败";
			break;
		default:
			errorInfo = "未知错误";
			break;
		}
		if (!TextUtils.isEmpty(errorInfo)) {
			Utils.showToast(context, errorInfo);
		}
	}

	@Override
	public String getServerIP() {
		// Falls back to the fixed host when init gave a null or empty server.
		return TextUtils.isEmpty(server) ? serverAddr : server;
	}

	@Override
	public String getUsername() {
		// Returns null until init supplies a user.
		return user == null ? null : user.getUsername();
	}

	@Override
	public String getPassword() {
		return user == null ? null : user.getPassword();
	}

	@Override
	public void onDestory() {
		// The manager is null if connectVpn never ran.
		if (mVpnManager != null) {
			mVpnManager.unregisterConnectivityReceiver(mConnectivityReceiver);
		}
		super.onDestory();
	}

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String profileName = intent.getStringExtra(VpnManager.BROADCAST_PROFILE_NAME);
			// if it is a change of the active profile?
			if ((profileName != null) && profileName.equals(vPrf.getName())) {
				VpnState s = (VpnState) intent.getSerializableExtra(VpnManager.BROADCAST_CONNECTION_STATE);
				Log.v(TAG, "received connectivity state" + s);

				if (s == null) {
					Log.e(TAG, "received null connectivity state");
				} else {
					vPrf.setState(s);
					Log.v(TAG, "status has changed " + vPrf.getState().toString());
					// The error code is read again with each state broadcast, so a broadcast
					// without it clears any earlier error.
					mErrorCode = intent.getIntExtra(VpnManager.BROADCAST_ERROR_CODE, NO_ERROR);
					updateView();
				}
			}
		}
	}
}
