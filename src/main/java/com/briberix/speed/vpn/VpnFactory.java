/*
 * Picks LowerVpn below Ice Cream Sandwich, where VpnService does not exist, and HigherVpn on all
 * later versions.
 */
package com.briberix.speed.vpn;

import android.content.Context;
import android.os.Build;

public class VpnFactory {

	private VpnFactory() {
	}

	public static Vpn vpnBySystem(Context context) {
		Vpn vpn;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			vpn = new LowerVpn(context);
		} else {
			vpn = new HigherVpn(context);
		}
		return vpn;
	}
}
