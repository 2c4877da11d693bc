// Stand-in for the strongSwan Android client's CharonVpnService: checks the profile and reports the state, no tunnel.
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.VpnStateService.ErrorState;
import org.strongswan.android.logic.VpnStateService.State;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Checks the profile bundle from the start intent and reports CONNECTING, then CONNECTED or an
 * error, to VpnStateService, building no tunnel, unlike the strongSwan client, whose charon daemon
 * sets up a real IKEv2 connection. A start that arrives before the state service is bound keeps
 * its profile in mNextProfile, binds once, and runs when onServiceConnected delivers the binder.
 * Each step is appended to charon.log.
 */
public class CharonVpnService extends VpnService {

	/** the log in getFilesDir(), as the real charon writes it */
	private static final String LOG_FILE = "charon.log";

	private VpnStateService mService;
	private boolean mBound;
	/* the profile of a start that waits for the state service */
	private Bundle mNextProfile;

	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			if (!(service instanceof VpnStateService.LocalBinder)) {
				log("state service not reachable, nothing reported");
				return;
			}
			mService = ((VpnStateService.LocalBinder) service).getService();
			if (mNextProfile != null) {
				Bundle profile = mNextProfile;
				mNextProfile = null;
				startConnection(profile);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle profile = intent == null ? null : intent.getExtras();
		if (profile == null) {
			log("started without a profile");
			return START_NOT_STICKY;
		}
		if (mService != null) {
			startConnection(profile);
		} else {
			mNextProfile = profile;
			if (!mBound) {
				mBound = bindService(new Intent(this, VpnStateService.class), mServiceConnection, BIND_AUTO_CREATE);
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		log("service stopped");
		if (mBound) {
			unbindService(mServiceConnection);
			mBound = false;
		}
		mService = null;
		super.onDestroy();
	}

	/**
	 * Reports CONNECTING with the error cleared, checks the profile, then reports CONNECTED or, for a profile
	 * that cannot be used, the error (the state stays CONNECTING, as while charon retries).
	 */
	private void startConnection(Bundle profile) {
		String name = profile.getString("name");
		String type = profile.getString("vpn_type");
		String gateway = profile.getString("gateway");
		log("initiating connection '" + name + "' (id " + profile.getLong("_id") + ", type " + type
				+ ") to " + gateway);
		mService.setError(ErrorState.NO_ERROR);
		mService.setState(State.CONNECTING);

		ErrorState error = checkProfile(profile);
		if (error == ErrorState.NO_ERROR) {
			log("connection '" + name + "' established (no tunnel is built)");
			mService.setState(State.CONNECTED);
		} else {
			log("connection '" + name + "' failed: " + error);
			mService.setError(error);
		}
	}

	/**
	 * Checks the profile step by step, logging each step.
	 */
	private ErrorState checkProfile(Bundle profile) {
		String type = profile.getString("vpn_type");
		if (VpnType.fromIdentifier(type) != VpnType.IKEV2_EAP) {
			log("unknown VPN type '" + type + "': " + ErrorState.GENERIC_ERROR);
			return ErrorState.GENERIC_ERROR;
		}
		log("VPN type " + type);

		String gateway = profile.getString("gateway");
		if (TextUtils.isEmpty(gateway)) {
			log("no gateway given: " + ErrorState.LOOKUP_FAILED);
			return ErrorState.LOOKUP_FAILED;
		}
		try {
			InetAddress address = InetAddress.getByName(gateway);
			log("gateway " + gateway + " resolved to " + address.getHostAddress());
		} catch (UnknownHostException e) {
			log("gateway " + gateway + " does not resolve: " + ErrorState.LOOKUP_FAILED);
			return ErrorState.LOOKUP_FAILED;
		}

		String certName = profile.getString("certName");
		File cert = TextUtils.isEmpty(certName) ? null : new File(getFilesDir(), certName);
		if (cert == null || !cert.isFile() || cert.length() == 0) {
			log("CA certificate '" + certName + "' missing or empty: " + ErrorState.PEER_AUTH_FAILED);
			return ErrorState.PEER_AUTH_FAILED;
		}
		log("CA certificate " + certName + " loaded (" + cert.length() + " bytes)");

		String username = profile.getString("username");
		String password = profile.getString("password");
		if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
			log("EAP identity or password missing: " + ErrorState.AUTH_FAILED);
			return ErrorState.AUTH_FAILED;
		}
		log("EAP identity " + username);
		return ErrorState.NO_ERROR;
	}

	/**
	 * Appends one line to getFilesDir()/charon.log.
	 */
	private void log(String line) {
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
		Writer writer = null;
		try {
			writer = new FileWriter(new File(getFilesDir(), LOG_FILE), true);
			writer.write(time + " " + line + "\n");
		} catch (IOException e) {
			// the log is only for reading afterwards
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
		}
	}
}
