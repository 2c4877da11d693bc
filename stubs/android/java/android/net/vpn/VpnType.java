// Stand-in for the pre-4.0 platform VPN API's VpnType: the kinds of VPN profile.
package android.net.vpn;

public enum VpnType {
	PPTP,
	L2TP,
	L2TP_IPSEC_PSK,
	L2TP_IPSEC
}
