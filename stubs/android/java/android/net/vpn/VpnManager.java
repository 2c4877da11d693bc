// Stand-in for the pre-4.0 platform VPN API's VpnManager: makes profiles and broadcasts connectivity to receivers.
package android.net.vpn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

public class VpnManager {

	/** the action of a connectivity broadcast */
	public static final String ACTION_VPN_CONNECTIVITY = "android.net.vpn.CONNECTIVITY";
	/** extra: the name of the profile (String) */
	public static final String BROADCAST_PROFILE_NAME = "profile_name";
	/** extra: the new state (VpnState, Serializable) */
	public static final String BROADCAST_CONNECTION_STATE = "connection_state";
	/** extra: the error code (int) */
	public static final String BROADCAST_ERROR_CODE = "err";

	public static final int VPN_ERROR_NO_ERROR = 0;
	/** the account failed to authenticate */
	public static final int VPN_ERROR_AUTH = 51;
	/** the server name does not resolve */
	public static final int VPN_ERROR_UNKNOWN_SERVER = 102;

	private final Context mContext;

	public VpnManager(Context context) {
		mContext = context;
	}

	public VpnProfile createVpnProfile(VpnType type) {
		return new VpnProfile(type);
	}

	public void registerConnectivityReceiver(BroadcastReceiver r) {
		IntentFilter filter = new IntentFilter(ACTION_VPN_CONNECTIVITY);
		if (Build.VERSION.SDK_INT >= 33) {
			mContext.registerReceiver(r, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			mContext.registerReceiver(r, filter);
		}
	}

	public void unregisterConnectivityReceiver(BroadcastReceiver r) {
		mContext.unregisterReceiver(r);
	}

	/**
	 * Sends the state of a profile to the registered connectivity receivers.
	 */
	public void broadcastConnectivity(String profileName, VpnState s, int error) {
		Intent intent = new Intent(ACTION_VPN_CONNECTIVITY);
		intent.putExtra(BROADCAST_PROFILE_NAME, profileName);
		intent.putExtra(BROADCAST_CONNECTION_STATE, s);
		intent.putExtra(BROADCAST_ERROR_CODE, error);
		mContext.sendBroadcast(intent);
	}
}
