// Stand-in for the strongSwan Android client's VpnType: the profile types by their identifier, only IKEv2 with EAP.
package org.strongswan.android.data;

public enum VpnType {
	IKEV2_EAP("ikev2-eap");

	private final String mIdentifier;

	VpnType(String identifier) {
		mIdentifier = identifier;
	}

	public String getIdentifier() {
		return mIdentifier;
	}

	/**
	 * @return the type with that identifier, or null if there is none
	 */
	public static VpnType fromIdentifier(String identifier) {
		for (VpnType type : values()) {
			if (type.mIdentifier.equals(identifier)) {
				return type;
			}
		}
		return null;
	}
}
