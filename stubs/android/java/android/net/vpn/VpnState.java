// Stand-in for the pre-4.0 platform VPN API's VpnState: the states of a VPN connection.
package android.net.vpn;

public enum VpnState {
	CONNECTING,
	DISCONNECTING,
	CANCELLED,
	CONNECTED,
	IDLE,
	UNUSABLE,
	UNKNOWN
}
