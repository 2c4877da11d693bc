// Stand-in for the strongSwan Android client's VpnStateService: holds state and error, notifies listeners, no tunnel.
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {

	public enum State {
		DISABLED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
	}

	public enum ErrorState {
		NO_ERROR,
		AUTH_FAILED,
		PEER_AUTH_FAILED,
		LOOKUP_FAILED,
		UNREACHABLE,
		GENERIC_ERROR,
	}

	public interface VpnStateListener {
		void stateChanged();
	}

	public class LocalBinder extends Binder {
		public VpnStateService getService() {
			return VpnStateService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final CopyOnWriteArrayList<VpnStateListener> mListeners = new CopyOnWriteArrayList<VpnStateListener>();
	/* changed on the main thread only, each change together with its notification */
	private volatile State mState = State.DISABLED;
	private volatile ErrorState mError = ErrorState.NO_ERROR;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerListener(VpnStateListener listener) {
		mListeners.addIfAbsent(listener);
	}

	public void unregisterListener(VpnStateListener listener) {
		mListeners.remove(listener);
	}

	public State getState() {
		return mState;
	}

	public ErrorState getErrorState() {
		return mError;
	}

	/**
	 * Ends the connection: clears the error and goes DISCONNECTING, then DISABLED, and stops CharonVpnService.
	 */
	public void disconnect() {
		change(State.DISCONNECTING, ErrorState.NO_ERROR);
		if (getBaseContext() != null) {
			stopService(new Intent(this, CharonVpnService.class));
		}
		change(State.DISABLED, ErrorState.NO_ERROR);
	}

	/**
	 * Reports a new state; the error stays as it is.
	 */
	void setState(State state) {
		change(state, null);
	}

	/**
	 * Reports an error (NO_ERROR clears it); the state stays as it is.
	 */
	void setError(ErrorState error) {
		change(null, error);
	}

	/**
	 * Applies the change on the main thread and, if anything changed, notifies the listeners there, so that
	 * each change comes as a notification of its own and a listener reads the state it was told of.
	 */
	private void change(final State state, final ErrorState error) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				boolean changed = false;
				if (state != null && state != mState) {
					mState = state;
					changed = true;
				}
				if (error != null && error != mError) {
					mError = error;
					changed = true;
				}
				if (changed) {
					for (VpnStateListener listener : mListeners) {
						listener.stateChanged();
					}
				}
			}
		});
	}
}
