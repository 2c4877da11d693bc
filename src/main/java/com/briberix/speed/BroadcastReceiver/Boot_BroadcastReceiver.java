/*
 * When the device finishes booting, resets the running, connected and stop flags to false and both
 * counters to 1 in the default shared preferences. This clears state saved before shutdown, and
 * all five values are written in one synchronous commit.
 */
package com.briberix.speed.BroadcastReceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.briberix.speed.App;

public class Boot_BroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if(intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)){
			// Uses the application context from App, which resolves to the same default
			// preferences file as the receiver's context would.
			SharedPreferences mSharedPreferences=PreferenceManager
					.getDefaultSharedPreferences(App.getAppContext());
			SharedPreferences.Editor mEditor=mSharedPreferences.edit();
			mEditor.putBoolean("isRunning",false);
			mEditor.putBoolean("isConnected",false);
			mEditor.putInt("count",1);
			mEditor.putBoolean("stop", false);
			mEditor.putInt("show_date_count",1);
			mEditor.commit();
		}
	}

}
