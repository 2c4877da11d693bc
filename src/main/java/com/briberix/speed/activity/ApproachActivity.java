/*
 * Chooses the startup route. A counter in the "counts" preferences file sends a returning user
 * straight to MainFragmentActivity. On first launch it shows the splash with the software version,
 * resets the shared connection flags and sets the counter. A worker thread then waits two seconds
 * and posts a message that the UI-thread handler turns into a switch to HelpHomeActivity.
 */
package com.briberix.speed.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.briberix.speed.R;
import com.briberix.util.Utils;

public class ApproachActivity extends Activity {
	public static final String TAG = "ApproachActivity";
	public static final int HELP = 0;
	private TextView versionTv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing key reads as 0, so a fresh install takes the splash branch.
		SharedPreferences sp = getSharedPreferences("counts", Context.MODE_WORLD_READABLE);
		int jishu = sp.getInt("counts",0);
		// splash and help screens are only shown on the first launch
		if(jishu>0){
			Intent myIntent = new Intent(this, MainFragmentActivity.class);
	        startActivity(myIntent);
	        this.finish();
		}
		else{
			setContentView(R.layout.activity_splash);
			versionTv = (TextView)findViewById(R.id.soft_version);
			versionTv.setText(Utils.getSoftVersion());
			// Seeds the default preferences that MainFragmentActivity reads: a "count" of 1 makes
			// its one-time setup run, and both connection flags start false.
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isRunning", false);
			edit.putBoolean("isConnected", false);
			edit.putInt("count", 1);
			edit.putBoolean("stop", false);
			edit.commit();
			// Written before the delay, so the next launch skips the splash even if the user
			// leaves during it.
			sp.edit().putInt("counts", 0x0001).commit();
			// The sleep runs off the UI thread so the splash can draw.
			Thread myThread = new Thread(new Tasks());
			myThread.start();// 线程启动
		}
	}
	private void loadMainUI(){
		Intent myIntent = new Intent(this, HelpHomeActivity.class);
        startActivity(myIntent);
        this.finish();
	}
	private class Tasks implements Runnable {
		@Override
		public void run() {
			Message msg = Message.obtain();
			try { 
				// If interrupted, the message is still sent, just earlier.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			msg.what = HELP;
			handler.sendMessage(msg);
		}
	}
	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * it binds to the main looper and loadMainUI runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HELP:
				loadMainUI();
				break;
			default:
				break;
			}
		}
	};
}
