/*
 * Connects a strongSwan IKEv2-EAP VPN on newer Android versions and turns its state into listener
 * callbacks. connectVpn builds a profile Bundle and asks for VPN consent through
 * VpnService.prepare. onActivityResult then starts CharonVpnService with that bundle when the
 * result is OK. onStart binds VpnStateService, and this object registers as its listener once the
 * binding connects; onStop unregisters and unbinds. Each stateChanged runs updateView, which
 * reports errors and forwards state transitions, keeping the last state in mState.
 */
package com.briberix.speed.vpn;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.briberix.speed.App;
import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.util.DebugUtil;
import com.briberix.util.ExceptionHandler;
import com.briberix.util.Utils;

import org.strongswan.android.data.VpnType;
import org.strongswan.android.logic.CharonVpnService;
import org.strongswan.android.logic.VpnStateService;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class HigherVpn extends Vpn implements VpnStateService.VpnStateListener {
	
	private static final String serverAddr = "192.168.170.205";
	
	private VpnStateService mService;
	private Bundle mProfile;
	/**
	 * Holds the first error reported since the last connectVpn, which resets it to NO_ERROR.
	 */
	private VpnStateService.ErrorState mError = VpnStateService.ErrorState.NO_ERROR;
	/**
	 * Starts null, so the first state that updateView sees counts as a change.
	 */
	private VpnStateService.State mState;
	
	public HigherVpn(Context context) {
		super(context);
	}

	@Override
	public void connectVpn() {
		mError = VpnStateService.ErrorState.NO_ERROR;
		// A fresh bundle is made on each call; the gateway and credentials come from Constants at
		// call time, not from the server and user given to init.
		mProfile = new Bundle();
		mProfile.putLong("_id", 500L);
		mProfile.putString("name", "Vpn for " + appName);
		mProfile.putString("vpn_type", VpnType.IKEV2_EAP.getIdentifier());
		mProfile.putString("gateway", Constants.USER_VPN.getServerIp());
		mProfile.putString("certName", "caCert.der");
		mProfile.putString("username", Constants.USER_INFOS.getUserName());
		mProfile.putString("password", Constants.USER_INFOS.getUserPwd());
		// prepare returns an Intent when the user has not yet granted VPN consent. The Activity
		// must forward its onActivityResult here, and context must be an Activity, or the cast
		// fails.
		Intent intent = VpnService.prepare(context);
		if (intent != null) {
			((Activity) context).startActivityForResult(intent, 0);
		} else {
			// Consent is already granted, so the code goes straight on as if the dialog had
			// returned OK.
			onActivityResult(0, Activity.RESULT_OK, null);
		}
	}

	@Override
	public void disconnectVpn() {
		// mService is set only after the bind from onStart connects; before that, disconnecting
		// does nothing.
		if (mService != null) {
			mService.disconnect();
		}
	}
	
	private void connect() {
		if (mProfile != null) {
			Intent intent = new Intent(context, CharonVpnService.class);
			intent.putExtras(mProfile);
			((Activity) context).startService(intent);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as the user declining, leaves the VPN alone; requestCode is
		// ignored.
		if (resultCode == Activity.RESULT_OK) {
			connect();
		}
	}

	/**
	 * 更新VPN用户状态
	 */
	@Override
	public void updateView() {
		// Needs a bound mService; it is reached through stateChanged, which the service calls only
		// after registration.
		VpnStateService.State state = mService.getState();
		VpnStateService.ErrorState error = VpnStateService.ErrorState.NO_ERROR;
		// The error is read only while the VPN is not DISABLED, so a disabled VPN reports no
		// leftover error.
		if (state != VpnStateService.State.DISABLED) {
			error = mService.getErrorState();
		}
		
		if (error != null && error != VpnStateService.ErrorState.NO_ERROR) {
			reportError(error);
		}
		// Callbacks fire only on transitions: the states CONNECTING, CONNECTING, CONNECTED give
		// onConnecting once, then onConnected.
		if (state != mState && onStateChanged != null) {
			switch (state) {
			case CONNECTED:
				onStateChanged.onConnected();
				break;
			case CONNECTING:
				onStateChanged.onConnecting();	
				break;
			case DISCONNECTING:	
				onStateChanged.onDisconnecting();
				break;
			case DISABLED:
				onStateChanged.onDisabled();
			default:
				break;
			}
		}
		mState = state;
		DebugUtil.debug("test", state.toString());
	}
	
	/**
	 * Once mError holds an error, later calls keep showing that first error's message until
	 * connectVpn resets it. Each call with an error shows a toast and passes the error to
	 * ExceptionHandler.
	 */
	private boolean reportError(VpnStateService.ErrorState error) {
		if (mError == VpnStateService.ErrorState.NO_ERROR) {
			mError = error;
		}
		
		if (mError != VpnStateService.ErrorState.NO_ERROR) {
			String errorInfo = null;
			switch (mError) {
			case AUTH_FAILED:
				errorInfo = App.context.getResources().getString(R.string.error_info_auth_failed);
				break;
			case PEER_AUTH_FAILED:
				errorInfo = App.context.getResources().getString(R.string.error_info_peer_auth_failed);
				break;
			case LOOKUP_FAILED:
				errorInfo = App.context.getResources().getString(R.string.error_info_lookup_failed);
				break;
			case UNREACHABLE:
				errorInfo = App.context.getResources().getString(R.string.error_info_unreachable);
				break;
			case GENERIC_ERROR:
				errorInfo = App.context.getResources().getString(R.string.error_info_generic_error);
				break;
			// Error states not listed above fall back to the generic message.
			default:
				errorInfo = App.context.getResources().getString(R.string.error_info_generic_error);
				break;
			}
			Utils.showToast(context, errorInfo);
			ExceptionHandler.getInstance().handleException(mError);
		}
		return true;
	}

	@Override
	public String getServerIP() {
		// Uses the fixed address when init gave a null or empty server.
		return TextUtils.isEmpty(server) ? serverAddr : server;
	}

	@Override
	public String getUsername() {
		// On this path, connectVpn reads credentials from Constants.USER_INFOS instead of this
		// method.
		return user == null ? null : null;
	}

	@Override
	public String getPassword() {
		return user == null ? null : null;
	}
	
	@Override
	public void onStart() {
		startListenState();
		super.onStart();
	}

	@Override
	public void onStop() {
		stopListenState();
		super.onStop();
	}
	
	private void startListenState() {
		if (context != null) {
			context.bindService(new Intent(context, VpnStateService.class), mSrvConn, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * The listener is unregistered before unbinding so the service stops calling into this object;
	 * onStop must follow onStart, because unbinding a connection that was never bound throws.
	 */
	private void stopListenState() {
		if (context != null) {
			if (mService != null) {
				mService.unregisterListener(this);
			}
			context.unbindService(mSrvConn);
		}
	}
	
	final ServiceConnection mSrvConn = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The LocalBinder cast works because VpnStateService runs in this process.
			mService = ((VpnStateService.LocalBinder) service).getService();
			mService.registerListener(HigherVpn.this);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			mService.unregisterListener(HigherVpn.this);
			mService = null;
		}
	};

	@Override
	public void stateChanged() {
		updateView();
	}
}
