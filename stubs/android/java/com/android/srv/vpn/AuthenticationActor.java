// Stand-in for the pre-4.0 platform VPN service's AuthenticationActor: checks the account and server, broadcasts the state, no tunnel.
package com.android.srv.vpn;

import android.content.Context;
import android.net.vpn.VpnManager;
import android.net.vpn.VpnProfile;
import android.net.vpn.VpnState;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AuthenticationActor implements VpnProfileActor {

	private final VpnProfile mProfile;
	private final VpnManager mVpnManager;

	public AuthenticationActor(Context context, VpnProfile profile) {
		mProfile = profile;
		mVpnManager = new VpnManager(context);
	}

	/**
	 * Broadcasts CONNECTING, then CONNECTED, or IDLE with the error code for an account or server that
	 * cannot be used.
	 */
	@Override
	public void connect(String username, String password) {
		broadcast(VpnState.CONNECTING, VpnManager.VPN_ERROR_NO_ERROR);
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			broadcast(VpnState.IDLE, VpnManager.VPN_ERROR_AUTH);
		} else if (!resolves(mProfile.getServerName())) {
			broadcast(VpnState.IDLE, VpnManager.VPN_ERROR_UNKNOWN_SERVER);
		} else {
			broadcast(VpnState.CONNECTED, VpnManager.VPN_ERROR_NO_ERROR);
		}
	}

	@Override
	public void disconnect() {
		broadcast(VpnState.DISCONNECTING, VpnManager.VPN_ERROR_NO_ERROR);
		broadcast(VpnState.IDLE, VpnManager.VPN_ERROR_NO_ERROR);
	}

	private void broadcast(VpnState state, int error) {
		mVpnManager.broadcastConnectivity(mProfile.getName(), state, error);
	}

	private static boolean resolves(String serverName) {
		if (TextUtils.isEmpty(serverName)) {
			return false;
		}
		try {
			InetAddress.getByName(serverName);
			return true;
		} catch (UnknownHostException e) {
			return false;
		}
	}
}
