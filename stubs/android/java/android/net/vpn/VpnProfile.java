// Stand-in for the pre-4.0 platform VPN API's VpnProfile: a plain holder of a profile's name, id, server and state.
package android.net.vpn;

public class VpnProfile {

	private final VpnType mType;
	private String mName;
	private String mId;
	private String mServerName;
	private VpnState mState = VpnState.IDLE;

	VpnProfile(VpnType type) {
		mType = type;
	}

	public VpnType getType() {
		return mType;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getId() {
		return mId;
	}

	public void setServerName(String serverName) {
		mServerName = serverName;
	}

	public String getServerName() {
		return mServerName;
	}

	public void setState(VpnState state) {
		mState = state;
	}

	public VpnState getState() {
		return mState;
	}
}
