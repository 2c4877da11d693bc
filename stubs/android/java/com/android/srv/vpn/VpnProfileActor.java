// Stand-in for the pre-4.0 platform VPN service's VpnProfileActor: connects and disconnects one profile.
package com.android.srv.vpn;

public interface VpnProfileActor {
	void connect(String username, String password);

	void disconnect();
}
