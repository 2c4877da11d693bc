/*
 * Runs the main speed screen. On creation it checks for a tun file and a network, then starts a
 * startup chain. In that chain, worker threads make the HTTP calls and post message codes to
 * handler, which starts the next step: the empty request, the IP check, the version check, user
 * info and registration, the VPN state query and then notices. Results land in static Constants
 * fields and in default SharedPreferences flags (isRunning, isConnected, stop, isChecking,
 * vpnstate), and checkState turns those flags into the button background and prompt text. Tapping
 * the button either disconnects or calls connect, which fetches a VPN profile, probes the
 * candidate servers and hands the fastest one to the activity's vpn object. Several steps close
 * the shared static progressDialog when their branch ends the chain.
 */
package com.briberix.speed.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briberix.speed.App;
import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.speed.Request.GetUser;
import com.briberix.speed.Request.GetVpn;
import com.briberix.speed.bean.UserInformBean;
import com.briberix.speed.main.AccessFailureActivity;
import com.briberix.speed.untity.UserInfo;
import com.briberix.speed.utils.NetSpeed;
import com.briberix.upgrade.UpgradeActivity;
import com.briberix.upgrade.UpgradeInfo;
import com.briberix.util.DebugUtil;
import com.briberix.util.HttpUtils;
import com.briberix.util.NetworkManager;
import com.briberix.util.Utils;
import com.briberix.util.collect_info;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeedFragment extends Fragment {
	public static final String TAG = "SpeedFragment";
	public static final int HELP = 0x00000000;
	private static final int CONTINUE_RUN = 1;
	/**
	 * Fallback server list for connect, used when the fetched VPN profile has an empty server IP.
	 * It is turned into a JSON array string so parseBestServer can probe it like a list sent by
	 * the server.
	 */
	private static final String[] DEFAULT_SERVICES = new String[]{
		"203.0.113.1",
		"203.0.113.2",
		"203.0.113.3",
		"203.0.113.4",
		"203.0.113.5",
		"203.0.113.6"
};
	/**
	 * UPGARDE goes to upgradeHandler. The codes from SENDNULL to MESSAGE_GET_VPN_FAILURE go to
	 * handler, where each case starts the next step or shows a failure dialog: SENDNULL leads to
	 * initUserIp, GETVERSION to checkVersion and MESSAGE_GET_VPNSTATE to checkVPNstate.
	 */
	private static final int UPGARDE = 151;
	private static final int SENDNULL = 20001; // 获取用户IP
	private static final int GETVERSION = 20002;
	private static final int MESSAGE_GET_VPNSTATE = 20003;
	private static final int MESSAGE_GET_USERINFO_FAILURE = 20004;
	private static final int MESSAGE_REGISTER_FAILURE = 20005;// 设备注册失败
	private static final int MESSAGE_ALL_SERVER_FAILURE = 20006;
	private static final int MESSAGE_GET_VPN_FAILURE = 20007;// 获取vpn信息失败
	/**
	 * Shared startup spinner. sendnull creates it, onResume shows it again, and whichever step
	 * ends the chain closes it. Being static, it outlives this fragment instance.
	 */
	public static ProgressDialog progressDialog;

	private TextView time = null;
	private TextView prompt = null;
	private TextView versionTv;
	private ImageButton iv_bg;
	private View rootView;
	/**
	 * what codes for dialogHandler, which drives the separate static progress dialog and the
	 * activity's alert.
	 */
	static final int UpdatePregress = 1;
	static final int UpdateAlert = 2;
	static final int DismissPregress = 3;
	static final int DismissAlert = 4;
	/**
	 * Set from MainFragmentActivity.mainActivity in onCreateView. It is static so the static
	 * dialog helpers can use it, which means those helpers need onCreateView to have run first.
	 */
	private static Context context;
	private int status = 8;
	/**
	 * MESSAGE_SHOW_INFORM means "show notices" on handler but "go on to init" on upgradeHandler.
	 */
	private static final int MESSAGE_SHOW_INFORM = 101;
	private static final int MESSAGE_CONTINUE_RUN = 102;
	private static final int MESSAGE_SHOW_PROCESS = 103;

	private static final int MESSAGE_HIHE_PROCESS = 104;
	private TextView username_tv;
	private static final float SPEED_MIN = 0;

	/**
	 * Written by checkVersion's worker thread: true when the server reports a higher version code
	 * than App.localVersion.
	 */
	private boolean isNeedUpData;

	/**
	 * Measures per-server speed for parseBestServer and uploads the results; a new one is created
	 * with each view.
	 */
	private NetSpeed netSpeed;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugUtil.debug(TAG,
				"----------onCreate--------------------------");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A value of 1 marks a fresh view, so onResume skips its reload branch. onPause sets it to
		// 2, so coming back to the fragment fetches user info again.
		Constants.refresh = 1;
		DebugUtil.debug(TAG,
				"----------onCreateView--------------------------");
		context = MainFragmentActivity.mainActivity;
		netSpeed = new NetSpeed(context);
		 rootView = LayoutInflater.from(context).inflate(
				R.layout.fragment_speed_layout, null);

		iv_bg = (ImageButton) rootView.findViewById(R.id.iv_bg);

		versionTv = (TextView) rootView.findViewById(R.id.soft_version);

		versionTv.setText(Utils.getSoftVersion());

		iv_bg.setOnFocusChangeListener(focus);
		iv_bg.setOnClickListener(onClick);
		time = (TextView) rootView.findViewById(R.id.time);
		prompt = (TextView) rootView.findViewById(R.id.prompt);
		username_tv = (TextView) rootView.findViewById(R.id.speed_username);
		LinearLayout prompt_linear = (LinearLayout) rootView
				.findViewById(R.id.date_show);
		// Views are placed as fractions of the screen height. With heightPixels 1080, the user
		// line sits at y 54, the button at y 162, and the date block at y 648.
		DisplayMetrics dm = new DisplayMetrics();
		MainFragmentActivity.mainActivity.getWindowManager()
				.getDefaultDisplay().getMetrics(dm);
		int H = dm.heightPixels;
		username_tv.setY((float) (H * 0.05));
		iv_bg.setY((float) (H * 0.15));
		prompt_linear.setY((float) (H * 0.6));
		RelativeLayout.LayoutParams date_params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		date_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		prompt_linear.setLayoutParams(date_params);
		// Square button sized to 40% of the height, e.g. 432 by 432 for a 1080-pixel screen. setY
		// is a translation, so it survives the new layout params.
		RelativeLayout.LayoutParams pay_params = new RelativeLayout.LayoutParams(
				(int) (H * 0.4), (int) (H * 0.4));
		pay_params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		iv_bg.setLayoutParams(pay_params);
		// Without the tun file, the blocking exit dialog is shown and no request is made. With it,
		// the chain starts only once MainFragmentActivity.macAddress is known.
		boolean isTun = Utils.checkTunFile();
		if (!isTun) {
			showDialog();
		} else {
			if(MainFragmentActivity.macAddress != null){
				sendnull();
			}
		}
		return rootView;
	}

	/**
	 * Entry of the startup chain. It shows the shared spinner, sends an empty POST to
	 * Constants.getNull on a worker thread, then posts SENDNULL so initUserIp runs on the
	 * handler's thread. The reply is not read.
	 */
	private void sendnull() {
		DebugUtil.debug(TAG, "------空请求----");
		NetworkManager nm = new NetworkManager(context);
		if (!nm.isNetworkAvailable()) {
			showDialog(getResources().getString(R.string.error_net_disabled));
		} else {
			progressDialog = ProgressDialog.show(context, "请稍等...",
					"努力加载中...", true);
			new Thread() {
				@Override
				public void run() {
					HttpUtils.sendPostRequest_Null(Constants.getNull, null);
					Message ip = handler.obtainMessage();
					ip.what = SENDNULL;
					handler.sendMessage(ip);
				};
			}.start();
		}

	}

	@Override
	public void onStart() {
		DebugUtil.debug(TAG,
				"-----speedFragment-----onStart--------------------------");
		super.onStart();
	}

	/**
	 * Reload on return. An App.apk_load of 1 opens UpgradeActivity instead. Otherwise, when
	 * onPause has set refresh to 2, it shows the spinner again, sends the empty request and
	 * fetches user info like init, but without the -999 check or the VPN state query.
	 */
	@Override
	public void onResume() {
		if(App.apk_load == 1){
			Intent intent = new Intent(context, UpgradeActivity.class);
			startActivity(intent);
		}else if(Constants.refresh == 2){//从后台或其他页面切回来
			NetworkManager nm = new NetworkManager(context);
			if (!nm.isNetworkAvailable()) {
				showDialog(getResources().getString(R.string.error_net_disabled));
				// With no network it returns early, so checkState and App.show_title are skipped
				// for this resume.
				super.onResume();
				return;
			} else {
				// Relies on sendnull having created progressDialog earlier.
				progressDialog.show();
				new Thread() {
				
					@Override
					public void run() {
						HttpUtils.sendPostRequest_Null(Constants.getNull, null);
						
						new Thread(new Runnable() {
							@Override
							public void run() {
								Message msg = handlers.obtainMessage();
								Bundle bundle = msg.getData();
								Constants.USER_INFOS = MainFragmentActivity.user
										.getUserInfo();
								if (Constants.USER_INFOS == null) {
									handler.removeMessages(MESSAGE_GET_USERINFO_FAILURE);
									Message mm = handler
											.obtainMessage(
													MESSAGE_GET_USERINFO_FAILURE);
									handler.sendMessage(mm);
									Utils.showToastInfo(R.string.server_connection_failure);
								} else {
									// Status 0 means the device is not registered yet. A register
									// result of 1 leads to a second user info fetch; any other
									// result posts the registration failure, and the code below
									// still runs.
									if (Constants.USER_INFOS.getStatus() == 0) {
										int result = MainFragmentActivity.registerUsers
												.register();
										if (result == 1) {
											Constants.USER_INFOS = MainFragmentActivity.user
													.getUserInfo();
										} else {
											handler.sendEmptyMessage(MESSAGE_REGISTER_FAILURE);
										}
									}
									
									bundle.putString("userName",
											Constants.USER_INFOS.getUserName());
									Constants.userName = Constants.USER_INFOS
											.getUserName();
									bundle.putString("userType",
											Constants.USER_INFOS.getUserType());
									Constants.userType = Constants.USER_INFOS
											.getUserType();
									bundle.putString("expireDate",
											Constants.USER_INFOS.getExpireDate());
									Constants.expireDate = Constants.USER_INFOS
											.getExpireDate();
									bundle.putString("validTime",
											Constants.USER_INFOS.getValidTime());
									Constants.validTime = Constants.USER_INFOS
											.getValidTime();
									bundle.putString("expire_timestamp", Constants.USER_INFOS.getEexpire_timestamp());
									Constants.expire_timestam = Constants.USER_INFOS.getEexpire_timestamp();
									bundle.putString("now_timestamp", Constants.USER_INFOS.getEexpire_timestamp());
									Constants.now_timestam = Constants.USER_INFOS.getNow_timestamp();
									bundle.putString("fingerprint", Constants.USER_INFOS.getFingerprint());
									Constants.fingerprint = Constants.USER_INFOS.getFingerprint();

									// handlers reads the Constants fields just set, not the
									// bundle, to update the user ID and validity labels; the
									// spinner is then hidden.
									handlers.sendMessage(msg);// 发送消息
									handler.sendEmptyMessage(MESSAGE_HIHE_PROCESS);// 隐藏初值化对话框
									
								}
							}
						}).start();
					};
				}.start();
			
			}
		}	
		// Runs on every resume and redraws the button from the stored flags; the reload above
		// finishes later on its worker threads.
		checkState();
		App.show_title = 1;
		super.onResume();
	}

	@Override
	public void onPause() {
		// refresh 2 makes the next onResume reload. If a VPN is connected, stop is set true, which
		// checkState draws with bg_connected2 instead of yijiasu.
		Constants.refresh = 2;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		boolean isConnected = settings.getBoolean("isConnected", false);
		if (isConnected) {
			edit.putBoolean("stop", true);
		}
		edit.commit();
		super.onPause();
	}
	
	
	@Override
	public void onStop() {
		// show_title is cleared on stop and set to 1 again in onResume.
		App.show_title = 0;
		super.onStop();
	}
	
	

	/**
	 * Blocking 500 by 240 dialog from alert_dialog_layout. Its cancel button finishes the main
	 * activity, so the app cannot go on without the tun file.
	 */
	private void showDialog() {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.alert_dialog_layout, null);
		Button btn = (Button) contentView.findViewById(R.id.cancel_button);
		AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setView(contentView, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = 500;
		params.height = 240;
		dialog.getWindow().setAttributes(params);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				MainFragmentActivity.mainActivity.finish();
			}
		});
	}

	/**
	 * Decides whether the user may go on. A stored isConnected counts as IP_FOREIGN and restores
	 * Constants.urls from the stored "url" (default "kong"); otherwise user.checkIP() runs on this
	 * worker thread. IP_FOREIGN continues to checkVersion through GETVERSION. IP_INLAND hides the
	 * spinner, opens AccessFailureActivity and finishes the main activity. Any other result shows
	 * a failure toast and the exit alert.
	 */
	private void initUserIp() {
		NetworkManager nm = new NetworkManager(context);
		if (!nm.isNetworkAvailable()) {
			showDialog(getResources().getString(R.string.error_net_disabled));
		} else {
			new Thread() {
				public void run() {
					int isAccess = GetUser.IP_CHECK_FAIL;
					DebugUtil.debug(TAG, "----用户IP本地---isAccess="
							+ isAccess);
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(context);
					boolean isConnected = settings.getBoolean("isConnected",
							false);
					if (isConnected) {// 判断当前连接状态
						isAccess = GetUser.IP_FOREIGN;
						Constants.urls = settings.getString("url", "kong");

					} else {
						isAccess = MainFragmentActivity.user.checkIP();
						DebugUtil.debug(TAG, settings.getString("url", "kong") + "  验证ip  "+isAccess);
					}
					DebugUtil.debug(TAG, "----检查用户IP---isAccess="
								+ isAccess);

				

					if (isAccess == GetUser.IP_FOREIGN) {
						Message msg = handler.obtainMessage(GETVERSION);
						handler.sendMessage(msg);
					} else if (isAccess == GetUser.IP_INLAND) {
						// removeMessages before sending keeps at most one hide request pending.
						handler.removeMessages(MESSAGE_HIHE_PROCESS);// 隐藏初值化对话框
						Message mm = handler.obtainMessage(MESSAGE_HIHE_PROCESS);
						handler.sendMessage(mm);
						Intent intent = new Intent(context,
								AccessFailureActivity.class);
						startActivity(intent);
						MainFragmentActivity.mainActivity.finish();
					} else {
						handler.removeMessages(MESSAGE_HIHE_PROCESS);// 隐藏初值化对话框
						Message mm = handler.obtainMessage(MESSAGE_HIHE_PROCESS);
						handler.sendMessage(mm);
						Utils.showToastInfo(R.string.server_connection_failure);
						Utils.showNetDisableAlert(R.string.connection_failure_exit);
					}
					super.run();
				}

			}.start();

		}
	}

	/**
	 * Fetches notices for Constants.userName on a worker thread. A non-null list goes to handler
	 * as MESSAGE_SHOW_INFORM; a null list just closes the spinner and ends the chain.
	 */
	private void loadSystemInform() {
		final GetUser user = MainFragmentActivity.user;
		NetworkManager nm = new NetworkManager(context);
		if (!nm.isNetworkAvailable()) {
			if(progressDialog != null && progressDialog.isShowing()){
				progressDialog.dismiss();
			}
			showDialog(getResources().getString(R.string.error_net_disabled));
		} else {
			new Thread() {
				public void run() {
					DebugUtil.debug(TAG,
							"-----------开始获取系统公告线程------");
					ArrayList<UserInformBean> beans = user
							.loadInformInfo(Constants.userName);
					DebugUtil.debug(TAG,
							"-----------开始获取系统公告线程------" + "bean="+beans);
					if (beans != null) {
						Message msg = handler.obtainMessage();
						msg.what = MESSAGE_SHOW_INFORM;
						msg.obj = beans;
						handler.sendMessage(msg);// 发送消息
						DebugUtil.debug(TAG,
								"-----------开始获取系统公告线程--显示公告----");
					}else{
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					super.run();
				}

			}.start();
		}
	}

	/**
	 * Shows one notice; count is the list size and i its 1-based position. Notices whose
	 * getNotice() is 0 are skipped. The button moves on when getNext() is 1 and kills the process
	 * otherwise. Only the dialog whose i equals count closes the spinner, e.g. with 3 notices only
	 * the third does.
	 */
	private void showUserInform(
			final UserInformBean bean, final int count, final int i) {
		if(bean.getNotice() == 0){
			return;//直接返回
		}
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.user_inform_layout, null);
		TextView tittle = (TextView) contentView
				.findViewById(R.id.inform_tittle_tv);
		TextView content = (TextView) contentView
				.findViewById(R.id.inform_info_tv);
		Button btn = (Button) contentView
				.findViewById(R.id.inform_cancel_button);
		// showInformDialog creates every notice dialog in one loop, so they are all open together
		// and the user dismisses them one by one.
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setView(contentView, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = 500;
		params.height = 400;
		dialog.getWindow().setAttributes(params);
		tittle.setText(bean.getTitle());
		content.setText(bean.getContent());
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (bean.getNext() == 1) {// 显示下一个公告
					dialog.dismiss();
					DebugUtil.debug(TAG,
							"-----------当前显示的是公告----");
					
					if(count == i){
						DebugUtil.debug(TAG,
								"-----------无公告，继续下面的事务----");
						progressDialog.dismiss();
						handler.removeMessages(MESSAGE_HIHE_PROCESS);// 隐藏初值化对话框
						Message mm = handler.obtainMessage(MESSAGE_HIHE_PROCESS);
						handler.sendMessage(mm);
					}
				} else {// 直接退出应用
						// Any getNext() other than 1 ends the app by killing its own process.
						dialog.dismiss();
						android.os.Process.killProcess(android.os.Process
								.myPid());
				}
			}
		});

		btn.requestFocus();

	}

	/**
	 * Loads user info after the version check. It restores a stored server url unless it is the
	 * "kong" default, fetches the info, registers an unregistered device, copies the fields into
	 * Constants, then posts MESSAGE_GET_VPNSTATE to go on to checkVPNstate. A null result or
	 * status -999 resets the stored VPN flags and shows the failure dialog, ending the chain.
	 */
	private void init() {
		NetworkManager nm = new NetworkManager(context);
		if (!nm.isNetworkAvailable()) {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			showDialog(getResources().getString(R.string.error_net_disabled));
		} else {
			// Redraws from the stored flags before the fetch; if Constants.userName is still null,
			// checkState also resets isRunning.
			checkState();
			DebugUtil.debug(TAG,
					"----Constants.userName=" + Constants.userName);

			new Thread(new Runnable() {

				@Override
				public void run() {
					Message msg = handlers.obtainMessage();
					Bundle bundle = msg.getData();
					SharedPreferences settings = PreferenceManager
							.getDefaultSharedPreferences(context);
					String ss = settings.getString("url", "kong");
					if(!ss.equals("kong")){
						Constants.urls = ss;
						DebugUtil.debug(TAG, "获取用户信息开始时--优先执行的url"
								+ Constants.urls);
					}
					
					Constants.USER_INFOS = MainFragmentActivity.user
							.getUserInfo();
					DebugUtil.debug(TAG, "获取用户信息结束时--" + "的url"+Constants.urls+
							"Constants.USER_INFOS = " + Constants.USER_INFOS);
					if (Constants.USER_INFOS == null) {// 获取用户信息失败
						DebugUtil.debug(TAG,
								"--服务器获取用户信息失败--Constants.USER_INFOS="
										+ Constants.USER_INFOS);
						// With isConnected and isRunning false, checkState draws the disconnected
						// state on its next run.
						SharedPreferences.Editor edit = settings.edit();
						edit.putBoolean("isConnected", false);
						edit.putBoolean("isRunning", false);
						edit.putBoolean("stop", true);
						edit.commit();

						handler.removeMessages(MESSAGE_GET_USERINFO_FAILURE);
						Message mm = handler
								.obtainMessage(MESSAGE_GET_USERINFO_FAILURE);
						handler.sendMessage(mm);
						Utils.showToastInfo(R.string.server_connection_failure);
					} else {
						if (Constants.USER_INFOS.getStatus() == 0) {// 该设备还没有注册

							int result = MainFragmentActivity.registerUsers
									.register();
							// A register result of 1 is success. Any other value ends here with
							// the registration failure dialog, which shows Constants.mess.
							if (result == 1) {
								Constants.USER_INFOS = MainFragmentActivity.user
										.getUserInfo();

							} else {

								handler.removeMessages(MESSAGE_REGISTER_FAILURE);
								Message mm = handler
										.obtainMessage(MESSAGE_REGISTER_FAILURE);
								handler.sendMessage(mm);
								return;
							}
						} else if (Constants.USER_INFOS.getStatus() == -999) {
							DebugUtil.debug(TAG,
									"--服务器获取用户信息失败--Constants.USER_INFOS="
											+ Constants.USER_INFOS);
							SharedPreferences.Editor edit = settings.edit();
							edit.putBoolean("isConnected", false);
							edit.putBoolean("isRunning", false);
							edit.putBoolean("stop", true);
							edit.commit();

							handler.removeMessages(MESSAGE_GET_USERINFO_FAILURE);
							Message mm = handler
									.obtainMessage(MESSAGE_GET_USERINFO_FAILURE);
							handler.sendMessage(mm);
							Utils.showToastInfo(R.string.server_get_failure_user);
							return;
						}
					
							// These Constants copies are what handlers, checkVPNstate, the click
							// listener and the expiry dialogs read.
							bundle.putString("userName",
									Constants.USER_INFOS.getUserName());
							Constants.userName = Constants.USER_INFOS
									.getUserName();
							bundle.putString("userType",
									Constants.USER_INFOS.getUserType());
							Constants.userType = Constants.USER_INFOS
									.getUserType();
							bundle.putString("expireDate",
									Constants.USER_INFOS.getExpireDate());
							Constants.expireDate = Constants.USER_INFOS
									.getExpireDate();
							bundle.putString("validTime",
									Constants.USER_INFOS.getValidTime());
							Constants.validTime = Constants.USER_INFOS
									.getValidTime();
							bundle.putString("expire_timestamp", Constants.USER_INFOS.getEexpire_timestamp());
							Constants.expire_timestam = Constants.USER_INFOS.getEexpire_timestamp();
							
							bundle.putString("now_timestamp", Constants.USER_INFOS.getEexpire_timestamp());
							Constants.now_timestam = Constants.USER_INFOS.getNow_timestamp();
							
							bundle.putString("fingerprint", Constants.USER_INFOS.getFingerprint());
							Constants.fingerprint = Constants.USER_INFOS.getFingerprint();
							// handlers updates the labels; the separate MESSAGE_GET_VPNSTATE below
							// continues the chain.
							handlers.sendMessage(msg);// 发送消息

							Message check_VpnState = handler.obtainMessage();
							check_VpnState.what = MESSAGE_GET_VPNSTATE;
							handler.sendMessage(check_VpnState);

						}
					}
			}).start();

		}
	}

	/**
	 * Asks the server for the VPN state of this user and MAC and stores it. Status 1 sets
	 * isConnected, stop and vpnstate 1; status 0 clears them and sets vpnstate 0; any other status
	 * closes the spinner with a toast. After any outcome, including an empty reply or a JSON
	 * error, it redraws the button and posts MESSAGE_CONTINUE_RUN.
	 */
	public void checkVPNstate() {
		if((Constants.userName != null) && (MainFragmentActivity.macAddress != null)){
			NetworkManager nm = new NetworkManager(context);
			if (!nm.isNetworkAvailable()) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				showDialog(getResources().getString(R.string.error_net_disabled));
			} else {
				new Thread() {
					public void run() {
						DebugUtil.debug(TAG,
								"-----checkVpnState-------");
						try {
							Map<String, String> params = new HashMap<String, String>();
							// spid 100001 is sent with each request here that carries parameters.
							params.put("spid", "100001");
							params.put("username", Constants.userName);
							params.put("mac", MainFragmentActivity.macAddress);
							DebugUtil.debug(TAG,
									"----checkVPNstate=" + params);
							Log.i("info", "vpnState = " + "发送VPN");
							String result = HttpUtils.sendPostRequest(
									Constants.getVpnState, params);// 执行请求
							DebugUtil.debug(TAG,
									"----getVpnState_result=" + result);
							if (!TextUtils.isEmpty(result)) {// 判断请求是否失败
								JSONObject resultObj = new JSONObject(result);
								status = resultObj.getInt("status");
								DebugUtil.debug(TAG,
										"----getVpnState_status=" + status);
								if (status == 1) {// vpn正在连接状态（VPN指定）
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(context);
									SharedPreferences.Editor edit = settings.edit();
									edit.putBoolean("isConnected", true);
									edit.putBoolean("isRunning", false);
									edit.putBoolean("stop", true);
									edit.putInt("vpnstate", 1);
									edit.commit();
								} else if (status == 0) {// vpn断开状态
									SharedPreferences settings = PreferenceManager
											.getDefaultSharedPreferences(context);
									SharedPreferences.Editor edit = settings.edit();
									edit.putBoolean("isConnected", false);
									edit.putBoolean("isRunning", false);
									edit.putBoolean("stop", false);
									edit.putInt("vpnstate", 0);
									edit.commit();
								} else {// 获取vpn状态失败
									if (progressDialog != null && progressDialog.isShowing()) {
										progressDialog.dismiss();
									}
									Utils.showToastInfo("获取vpn状态失败,请稍候重试");
								}
							}
						} catch (JSONException e) {
							DebugUtil.error(TAG,
									"Method checkVPNstate error.", e);
						}
						vpnstate_handler.sendEmptyMessage(201405);

						Message count_msg = handler.obtainMessage();
						count_msg.what = MESSAGE_CONTINUE_RUN;
						handler.sendMessage(count_msg);

					}
				}.start();

			}
		}else{
			// Without a user name or MAC the chain stops here, with the spinner closed and a toast
			// shown.
			progressDialog.dismiss();
			handler.removeMessages(MESSAGE_HIHE_PROCESS);// 隐藏初值化对话框
			Message mm = handler.obtainMessage(MESSAGE_HIHE_PROCESS);
			handler.sendMessage(mm);
			Toast.makeText(context,
					"获取用户信息失败,请稍候重试", 4000).show();
			
		}
		
	}

	/**
	 * Posts to "version", falling back to "versionbackup" on an empty reply, and parses the reply
	 * into an UpgradeInfo. A higher version code than App.localVersion posts UPGARDE. An equal or
	 * lower one posts MESSAGE_SHOW_INFORM, and an empty reply or null parse posts 678; both of
	 * these run init. An exception is logged and nothing is posted.
	 */
	public void checkVersion() {
		NetworkManager nm = new NetworkManager(context);
		if (!nm.isNetworkAvailable()) {
			showDialog(getResources().getString(R.string.error_net_disabled));
		} else {
			new Thread() {
				public void run() {
					try {
						DebugUtil.debug(TAG,
								"-----checkVersion----");
						Map<String, String> params = new HashMap<String, String>();
						params.put("mac", MainFragmentActivity.macAddress);
						params.put("spid", "100001");
						DebugUtil.debug(TAG,
								"-----checkVersion----params=" + params);
						
						String result = HttpUtils.sendPostRequest("version",params);
						DebugUtil.debug(TAG,
								"-----checkVersion----result=" + result);
						if(TextUtils.isEmpty(result)){
							result = HttpUtils.sendPostRequest("versionbackup",params);
						}
						if (!TextUtils.isEmpty(result)) {// 判断请求是否失败
							UpgradeInfo ugi = UpgradeInfo.parse(result);
							DebugUtil.debug(TAG, "ugi + " + ugi);
							if(ugi == null){
								upgradeHandler.sendEmptyMessage(678);
							}else if (ugi.getVersionCode() > App.localVersion) {
								// removeMessages keeps a single upgrade request pending.
								upgradeHandler.removeMessages(UPGARDE);
								upgradeHandler.sendEmptyMessage(UPGARDE);
								isNeedUpData = true;
							} else {
								upgradeHandler.sendEmptyMessage(MESSAGE_SHOW_INFORM);
								isNeedUpData = false;
							}
						}else{
							upgradeHandler.sendEmptyMessage(678);
							
						}
					} catch (Exception e) {
						DebugUtil.error(TAG,
								"Method checkVersion error.", e);
					}
				}
			}.start();

		}
	}

	/**
	 * Maps the stored flags to the button. isRunning means a change is under way (disconnecting if
	 * isConnected, otherwise checking or connecting) and disables the button. Otherwise a
	 * connected state shows bg_connected2 when stop is set and yijiasu when it is not, a
	 * disconnected state shows bg_disconnected2, and the button is enabled.
	 */
	public void checkState() {
		if (iv_bg == null || prompt == null)// 防止入口activity未执行onCreate()，直接执行onReSume()
			return;
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		// With no user name nothing can be running, so isRunning is forced false before the flags
		// are read.
		if (Constants.userName == null) {
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isRunning", false);
			edit.commit();
		}
		boolean isRunning = settings.getBoolean("isRunning", false);
		boolean isConnected = settings.getBoolean("isConnected", false);
		boolean isStop = settings.getBoolean("stop", false);
		boolean isChecking = settings.getBoolean("isChecking", false);
		DebugUtil.debug(TAG,
				"-----isRunning=" + isRunning + "--isConnected="
						+ isConnected + "--isStop=" + isStop + "--isChecking="
						+ isChecking);
		if (isRunning) {// vpn正在连接中
			if (isConnected) {// 正在断开
				iv_bg.setBackgroundResource(R.drawable.bg_disconnecting2);
				prompt.setText(R.string.speed_disconnecting);
			} else {// 正在连接
				if (isChecking) {
					iv_bg.setBackgroundResource(R.drawable.bg_checking);
					prompt.setText(R.string.speed_checking);
				} else {
					iv_bg.setBackgroundResource(R.drawable.bg_connecting2);
					prompt.setText(R.string.speed_connecting);
				}
			}
			disableAll();
		} else {
			if (isConnected) {

				if (isStop) {
					iv_bg.setBackgroundResource(R.drawable.bg_connected2);
					prompt.setText(R.string.speed_connected_to_disconnected);
				} else {
					//显示加速
					iv_bg.setBackgroundResource(R.drawable.yijiasu);
					prompt.setText(R.string.speed_connected);
				}
			} else {// 未连接
				iv_bg.setBackgroundResource(R.drawable.bg_disconnected2);
				prompt.setText(R.string.speed_disconnected);
			}

			enableAll();
		}
	}

	/**
	 * Connects on its own thread. isRunning and isChecking go true first, so the button shows the
	 * checking state while servers are probed; isChecking is then cleared to show connecting. A
	 * missing profile posts MESSAGE_GET_VPN_FAILURE. A missing certificate resets isRunning and
	 * raises an alert through dialogHandler.
	 */
	public  void connect() {
		new Thread() {
			@Override
			public void run() {

				SharedPreferences settings = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor edit = settings.edit();
				edit.putBoolean("isRunning", true);
				edit.putBoolean("isConnected", false);
				edit.putBoolean("isChecking", true);
				edit.commit();

				// vpnstate_handler runs checkState for any what value; 1000 carries no meaning of
				// its own.
				vpnstate_handler.sendEmptyMessage(1000);
				
				GetVpn vpns = new GetVpn(context);
				Constants.USER_VPN =  vpns.getVpn();
				if (Constants.USER_VPN == null) {
					Message msg = Message.obtain(handler, MESSAGE_GET_VPN_FAILURE);
					msg.sendToTarget();
					return;
				}else if(TextUtils.isEmpty(Constants.USER_VPN.getServerIp())) {
					// An empty server field is replaced by the default list, written as a JSON
					// array so parseBestServer can parse it.
					JSONArray array = new JSONArray();
					for(int i=0;i<DEFAULT_SERVICES.length;i++){
						array.put(DEFAULT_SERVICES[i]);
					}
					Constants.USER_VPN.setServerIp(array.toString());
				}

				String bestServer = parseBestServer(
						Constants.USER_VPN.getServerIp());
				DebugUtil.debug(TAG,
						"-------bestServer=" + bestServer);
				// parseBestServer returns null when no server measured above 0, so the first
				// default address is used.
				if (TextUtils.isEmpty(bestServer)) {
					bestServer = "203.0.113.1";
				}
				// From here on, USER_VPN holds a single address instead of a list.
				Constants.USER_VPN.setServerIp(bestServer);

				edit.putBoolean("isChecking", false);
				edit.commit();
				vpnstate_handler.sendEmptyMessage(1000);
				boolean hasCert = Utils.checkCert(context, Constants.USER_VPN);
				DebugUtil.debug(TAG, "-------connect--vpn----hasCert="
						+ hasCert);
				if (hasCert) {
					Message msg3 = dialogHandler.obtainMessage();// 创建Message对象
					msg3.what = DismissPregress;
					dialogHandler.sendMessage(msg3);

					UserInfo userInfo = new UserInfo();
					// The activity's vpn object is set up with the chosen address and a fresh
					// UserInfo, then asked to connect.
					MainFragmentActivity.mainActivity.vpn.init(
							Constants.USER_VPN.getServerIp(), userInfo);
					MainFragmentActivity.mainActivity.vpn.connectVpn();
				} else {
					edit.putBoolean("isRunning", false);
					edit.commit();
					vpnstate_handler.sendEmptyMessage(1000);
					Message msg3 = dialogHandler.obtainMessage();// 创建Message对象
					msg3.what = UpdateAlert;
					msg3.obj = context.getResources().getString(
							R.string.error_cert_not_exist);
					dialogHandler.sendMessage(msg3);
				}
				
			}
		}.start();
	
	}

	/**
	 * Probes each address in the JSON array at ":8080/test.file" and keeps the fastest. Ties keep
	 * the earlier one, e.g. speeds 100, 300, 200 pick the second. Every measurement is recorded
	 * and uploaded in the background, including a partial list if parsing fails part way. Returns
	 * null for empty input or when the best speed is not above SPEED_MIN (0).
	 */
	private  String parseBestServer(String serverIp) {
		DebugUtil.debug(TAG, "Server list json --> " + serverIp);
		String server = null;
		if (!TextUtils.isEmpty(serverIp)) {
			JSONArray speeds = new JSONArray();
			float speedTemp;
			float speed = 0;
			try {
				JSONArray jsonArray = new JSONArray(serverIp);
				int length = jsonArray.length();
				for (int i = 0; i < length; i++) {
					if (i == 0) {
						server = jsonArray.optString(i);
						speed = netSpeed.check(server + ":8080/test.file");
						speeds.put(createSpeedObject(server, speed));
					} else {
						speedTemp = netSpeed.check(jsonArray.optString(i)
								+ ":8080/test.file");
						if (speedTemp > speed) {
							server = jsonArray.optString(i);
							speed = speedTemp;
						}

						speeds.put(createSpeedObject(jsonArray.optString(i),
								speedTemp));
					}
				}
			} catch (JSONException e) {
				DebugUtil.error(TAG, "Method parseBestServer error",
						e);
			}

			sendSpeedResult(speeds);

			// Written as !(speed > 0), so a NaN speed is also rejected.
			if (!(speed > SPEED_MIN)) {
				server = null;
			}
			
		}

		return server;
	}

	/**
	 * Divides the measured speed by 1024 for the upload, e.g. 2048 becomes 2.0; 0 stays 0. Returns
	 * null if building the JSON fails.
	 */
	private JSONObject createSpeedObject(String server, float speed) {
		float speedKb = 0;
		if (speed != 0) {
			speedKb = speed / 1024;
		}
		JSONObject object = null;
		try {
			object = new JSONObject();
			object.put("ip", server);
			object.put("speed", speedKb);
		} catch (JSONException e) {
			object = null;
		}
		return object;
	}

	/**
	 * Uploads on its own thread, so connect does not wait for the upload.
	 */
	private void sendSpeedResult(final JSONArray speeds) {
		new Thread() {

			@Override
			public void run() {
				netSpeed.uploadResult(speeds);
				super.run();
			}

		}.start();
	}

	protected  void disconnect() {
		MainFragmentActivity.mainActivity.vpn.disconnectVpn();
	}

	/**
	 * Lets worker threads ask for a redraw: any message runs checkState on the looper this Handler
	 * was created on. The Handler() constructor binds it to the thread that creates the fragment.
	 */
	Handler vpnstate_handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			checkState();
		}

	};
	/**
	 * Fills the labels from Constants after a user info load. A stored fingerprint that differs
	 * from Build.FINGERPRINT triggers a device info upload. validTime is read as days left: 0 or
	 * fewer shows the expired text and dialog, and 1 to 7 shows a reminder while show_date_count
	 * is still 1, its default.
	 */
	Handler handlers = new Handler() {

		@Override
		public void handleMessage(Message msg) {
				if (Constants.userName != null) {
					username_tv
							.setText("请记录您的用户ID:"
									+ Constants.userName + ",将在支付中使用");
					
					if(!Constants.fingerprint.trim().equals(Build.FINGERPRINT.trim())){//设备指纹变化
						printDeviceInf();
					}
				}
				if (Constants.validTime != null) {

					// Integer.valueOf throws if validTime is not a whole number.
					int t = Integer.valueOf(Constants.validTime);
					if (Constants.userType.equals("free")) {
						time.setText("尊敬的用户,您当前还可以使用" + Constants.validTime
								+ "天,到期时间" + Constants.expireDate);
					} else {
						time.setText("尊敬的VIP用户,您当前还可以使用"
								+ Constants.validTime + "天,到期时间"
								+ Constants.expireDate);
					}
					if (t <= 0) {
						time.setText("尊敬的用户,您的星河畅联已于"+Constants.expireDate+"到期，请尽快缴费");
						showDatedaoqiInform(t);// 显示到期公告
					} else if (t > 0 && t <= 7) {

						SharedPreferences settings = PreferenceManager
								.getDefaultSharedPreferences(context);
						int show_date_count = settings.getInt("show_date_count", 1);
						if (show_date_count == 1) {// 只显示一次到期信息
							showDateEndInform(t);// 显示到期公告
						}
					}
				}
		}

	};

	/**
	 * The image button is the only control that enableAll and disableAll toggle.
	 */
	private void enableAll() {
		if (iv_bg != null) {
			iv_bg.setEnabled(true);
		}
	}

	private  void disableAll() {
		if (iv_bg != null) {
			iv_bg.setEnabled(false);
		}
	}

/**
 * Acts only on gaining focus. It redraws the button from isConnected and stop, with stop
 * defaulting to true here unlike in checkState. When not connected, it also writes isConnected
 * false and enables the button.
 */
private View.OnFocusChangeListener focus = new View.OnFocusChangeListener() {

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		boolean isConnected = settings.getBoolean("isConnected", false);
		boolean isStop = settings.getBoolean("stop", true);
		if (hasFocus) {
			if (isConnected) {
				if (isStop) {
					iv_bg.setBackgroundResource(R.drawable.bg_connected2);
					prompt.setText(R.string.speed_connected_to_disconnected);
				} else {
					//显示加速
					iv_bg.setBackgroundResource(R.drawable.yijiasu);
					prompt.setText(R.string.speed_connected);
				}
			} else {
				iv_bg.setBackgroundResource(R.drawable.bg_disconnected2);
				prompt.setText(R.string.speed_disconnected);

				SharedPreferences settings2 = PreferenceManager
						.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = settings2.edit();
				editor.putBoolean("isConnected", false);
				editor.commit();
				enableAll();

			}
		}

	}

};

/**
 * When connected, a tap disables the button, disconnects and stores vpnstate 0. When not connected
 * it needs validTime: exactly 0 shows the expiry dialog; any other value disables the button,
 * sends the empty request on a worker thread and then calls connect.
 */
private View.OnClickListener onClick = new View.OnClickListener() {

	@Override
	public void onClick(View v) {
		DebugUtil.debug(TAG,
				"----------------OnClickListener------------------------------v.getId()="
						+ v.getId());
		switch (v.getId()) {
		case R.id.iv_bg:
			SharedPreferences settings = PreferenceManager
					.getDefaultSharedPreferences(context);
			final SharedPreferences.Editor edit = settings.edit();
			boolean isConnected = settings.getBoolean("isConnected",
					false);
			DebugUtil.debug(TAG,
					"--当前连接状态--isConnected=" + isConnected);
			if (isConnected) {
					disableAll();
					disconnect();
					edit.putInt("vpnstate", 0);
					edit.commit();
			} else {
				if (Constants.validTime != null) {
					if (Integer.parseInt(Constants.validTime) == 0) {//用户已经到期
						showDatedaoqiInform(0);
					} else {
						disableAll();
						new Thread() {

							@Override
							public void run() {
								DebugUtil
										.debug(TAG,
												"---------断开vpn连接后重连------获取空信息----------");
								HttpUtils.sendPostRequest_Null(
										Constants.getNull, null);
								// connect starts its own thread, so the vpnstate 1 and stop false
								// below are committed while the connection is still being set up.
								SpeedFragment.this.connect();
								edit.putInt("vpnstate", 1);// 连接中
								edit.putBoolean("stop", false);
								edit.commit();
							}
						}.start();
					}
				} else {
					Toast.makeText(context, "获取用户信息失败，请稍候再试。", 4000).show();
				}
			}
			break;
			
		default:
			break;

		}
	}

};
	/**
	 * Separate spinner driven by dialogHandler; it is created once with the static context and
	 * reused.
	 */
	private static ProgressDialog progress;

	/**
	 * Reuses the single dialog, only changing its message, and shows it if it is hidden.
	 */
	private static void showProgress(final String message) {
		if (progress == null) {
			progress = new ProgressDialog(context);
			progress.setCancelable(false);
		}
		progress.setMessage(message);

		if (!progress.isShowing()) {
			progress.show();
		}
	}

	public static void dismissProgress() {
		if (progress != null && progress.isShowing()) {
			progress.dismiss();
		}
	}

	/**
	 * Network error alert whose OK finishes the main activity; not the same as the no-argument
	 * showDialog used for a missing tun file.
	 */
	private static void showDialog(String string) {
		showAlert(string,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(
							DialogInterface dialog,
							int which) {
						MainFragmentActivity.mainActivity.finish();
					}
				});
	}

	/**
	 * Keeps one alert at a time in mainActivity.alert: any showing alert is dismissed before the
	 * new one replaces it. posClick may be null, in which case OK only closes the alert.
	 */
	private static void showAlert(String message,
			DialogInterface.OnClickListener posClick) {
		if (MainFragmentActivity.mainActivity.alert != null
				&& MainFragmentActivity.mainActivity.alert.isShowing()) {
			MainFragmentActivity.mainActivity.alert.dismiss();
		}
		MainFragmentActivity.mainActivity.alert = new AlertDialog.Builder(context)
				.setMessage(message)
				.setPositiveButton("OK",
						posClick)
				.setCancelable(false).create();

		MainFragmentActivity.mainActivity.alert.show();
	}

	private static void dismissAlert() {
		if (MainFragmentActivity.mainActivity.alert != null
				&& MainFragmentActivity.mainActivity.alert
						.isShowing()) {
			MainFragmentActivity.mainActivity.alert.dismiss();
		}
	}

	/**
	 * Static handler for the second spinner and the shared alert. UpdateAlert closes the spinner
	 * before showing the alert text. connect posts DismissPregress before starting the VPN and
	 * UpdateAlert when the certificate is missing.
	 */
	static final Handler dialogHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UpdatePregress:
				showProgress((String) msg.obj);
				break;
			case UpdateAlert:
				dismissProgress();
				showAlert((String) msg.obj, null);
				break;
			case DismissPregress:
				dismissProgress();
				break;
			case DismissAlert:
				dismissAlert();
				break;
			default:
				break;
			}
		}
	};
	
	
	/**
	 * Expiry dialog. It computes expire_timestam minus now_timestam and disconnects when the
	 * result is 0 or less; Long.valueOf needs both to be numeric strings. Pay switches viewPager
	 * to page 1 and sets the button background; cancel kills the process. date is only logged.
	 */
	private void showDatedaoqiInform(final int date) {
		DebugUtil.debug(TAG,
				"-----showDatedaoqiInform----------date=" + date);
		 View contentView = LayoutInflater.from(context).inflate(
				R.layout.user_date_end_inform_layout, null);
		 TextView tittle = (TextView) contentView
				.findViewById(R.id.user_date_notice);
		 TextView content = (TextView) contentView
				.findViewById(R.id.user_date_notice_content);
		Button btn_pay = (Button) contentView
				.findViewById(R.id.inform_pay_button);
		Button btn_pay_cancel = (Button) contentView
				.findViewById(R.id.inform_pay_cancel_button);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setView(contentView, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = 500;
		params.height = 400;
		dialog.getWindow().setAttributes(params);
		long use_time = Long.valueOf(Constants.expire_timestam) -
					Long.valueOf(Constants.now_timestam);
		DebugUtil.debug(TAG,"可用时间"+(use_time));
		if(use_time  <= 0){
			disconnect();
		}
		tittle.setText("温馨提示");
		content.setText("尊敬的用户,您的星河畅联已于"+Constants.expireDate+"到期，请您尽快续交费用.");
		btn_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
					dialog.dismiss();
					MainFragmentActivity.viewPager.setCurrentItem(1);
					MainFragmentActivity.btnBackground.setBackgroundResource(R.drawable.daopay);
					DebugUtil.debug(TAG,
							"-----------当前执行的是续费操作----");
			}
		});
		btn_pay_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		btn_pay.requestFocus();
	
	}
	
	
	/**
	 * One-time reminder. It writes show_date_count 2 before showing, so handlers will not show it
	 * again while that stored value stays 2. date is the days left, e.g. 3 shows "3" days; cancel
	 * just closes the dialog.
	 */
	private void showDateEndInform(final int date) {
		if(context == null){
				return;
		}
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		final SharedPreferences.Editor edit = settings.edit();
		edit.putInt("show_date_count", 2);
		edit.commit();
		DebugUtil.debug(TAG,
				"-----showDateEndInform----------date=" + date);
		 View contentView = LayoutInflater.from(context).inflate(
				R.layout.user_date_end_inform_layout, null);
		 TextView tittle = (TextView) contentView
				.findViewById(R.id.user_date_notice);
		 TextView content = (TextView) contentView
				.findViewById(R.id.user_date_notice_content);
		Button btn_pay = (Button) contentView
				.findViewById(R.id.inform_pay_button);
		Button btn_pay_cancel = (Button) contentView
				.findViewById(R.id.inform_pay_cancel_button);
		final AlertDialog dialog = new AlertDialog.Builder(context).create();
		dialog.setView(contentView, 0, 0, 0, 0);
		dialog.setCancelable(false);
		dialog.show();
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = 500;
		params.height = 400;
		dialog.getWindow().setAttributes(params);
		tittle.setText("温馨提示");
		content.setText("尊敬的用户,您当前还可以使用" +date+ "天,到期时间为"+Constants.expireDate+",为了不影响您的正常使用，请您尽快续交费用.");
		btn_pay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dialog.dismiss();
				MainFragmentActivity.viewPager.setCurrentItem(1);
				MainFragmentActivity.btnBackground.setBackgroundResource(R.drawable.daopay);
			}
		});
		btn_pay_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		btn_pay.requestFocus();
	
	}
    
	/**
	 * UPGARDE opens UpgradeActivity unless App.isHideUpgradeView is set, closing the spinner
	 * first; in that case init is not run. MESSAGE_SHOW_INFORM and 678 both continue to init.
	 */
	private Handler upgradeHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case UPGARDE:
				if (!App.isHideUpgradeView) {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
					showUpgradeDialog(context);
				}

				break;
			case MESSAGE_SHOW_INFORM:
				init();
				break;
			case 678:
				init();
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Central dispatcher for the startup chain, running on the fragment's looper so the steps may
	 * touch views and dialogs.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
		
			case SENDNULL:
				initUserIp();
				break;
			case GETVERSION:

				checkVersion();
				break;
			case MESSAGE_GET_VPNSTATE:

				checkVPNstate();
				break;
			case MESSAGE_SHOW_INFORM:
				showInformDialog(( ArrayList<UserInformBean>)msg.obj);
				break;
			// Notices are loaded only when no VPN is connected; otherwise the chain ends here with
			// the spinner hidden.
			case MESSAGE_CONTINUE_RUN:
				SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);
		         boolean isConnected = settings.getBoolean("isConnected", false);
				if(!isConnected){
					loadSystemInform();
				}else{
					handlerHideProcess();
				}
				
				break;
			// Hides any current spinner before creating a new one, so progressDialog refers to the
			// only visible spinner.
			case MESSAGE_SHOW_PROCESS:
				handlerHideProcess();
				progressDialog = ProgressDialog.show(context, context
						.getResources().getText(
								R.string.progress_dialog_info_tittle),
						context.getResources().getText(
								R.string.progress_dialog_info_content), true);
				break;
			case MESSAGE_HIHE_PROCESS:
				handlerHideProcess();
				break;
			case MESSAGE_GET_USERINFO_FAILURE:
				showFailDialog();
				break;
			case MESSAGE_REGISTER_FAILURE:
				showRegisterFailDialog();
				break;
			case MESSAGE_ALL_SERVER_FAILURE:
			// A failed VPN profile fetch shares the all-servers-failed dialog.
			case MESSAGE_GET_VPN_FAILURE:
				showAllServerFailDialog();
				break;
			}
		};
	};

	

	/**
	 * Resets the running, connected and checking flags, redraws the button and shows an alert
	 * whose OK only closes it.
	 */
	private void showAllServerFailDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		SharedPreferences settings = PreferenceManager
		.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = settings.edit();
		edit.putBoolean("isRunning", false);
		edit.putBoolean("isConnected", false);
		edit.putBoolean("isChecking", false);
		edit.commit();
		vpnstate_handler.sendEmptyMessage(1000);

		AlertDialog alert = new AlertDialog.Builder(
				context)
				.setMessage(
						getString(R.string.all_server_failure))
				.setCancelable(false)
				.setPositiveButton("OK", null).create();
		alert.show();
	}

	

	/**
	 * Closes the spinner, then opens a dialog for each notice, passing its 1-based position so
	 * showUserInform can tell the last one.
	 */
	private void showInformDialog(ArrayList<UserInformBean> beans) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		if (beans != null) {
			for (int i = 0; i < beans.size(); i++) {
				UserInformBean bean = beans.get(i);
				showUserInform(bean,beans.size(),i+1);
			}
		}
		DebugUtil.debug(TAG,
				"-----------开始获取系统公告线程--无公告显示----");
	}

	/**
	 * Shows the server message held in Constants.mess; OK finishes the main activity.
	 */
	private void showRegisterFailDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		AlertDialog alert = new AlertDialog.Builder(context)
				.setMessage(Constants.mess).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						MainFragmentActivity.mainActivity.finish();
					}
				}).create();
		alert.show();
	}

	

	/**
	 * Does nothing when context is still null; OK finishes the main activity.
	 */
	private void showFailDialog() {
		if(context != null){
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			AlertDialog al = new AlertDialog.Builder(
					context).setMessage("服务器连接超时,请联系客服。")
					.setCancelable(false)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							MainFragmentActivity.mainActivity.finish();
						}
					}).create();
			al.show();
		}
	}

	/**
	 * Also requires the dialog's context to be non-null before dismissing.
	 */
	private void handlerHideProcess() {
		if (progressDialog != null && progressDialog.isShowing() && progressDialog.getContext() != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Gathers build fields, storage, memory and screen size into a JSON "info" value and posts it
	 * to "device" with spid and the MAC; the reply is ignored. handlers calls it when the device
	 * fingerprint differs from the stored one.
	 */
	private void printDeviceInf() {
		NetworkManager nm = new NetworkManager(context);
		if (!nm.isNetworkAvailable()) {
			showDialog(getResources().getString(R.string.error_net_disabled));
		} else {
			new Thread() {
				public void run() {
						collect_info collect = new collect_info(context);
						Map<String, String> info_map = new HashMap<String,String>();
						info_map.put("Release",Build.VERSION.RELEASE);
						info_map.put("Sdk",String.valueOf(Build.VERSION.SDK_INT));
						info_map.put("Android_id",Utils.uniqueCodes(context));
						
						info_map.put("Model",Build.MODEL);
						info_map.put("Board",Build.BOARD);
						
						info_map.put("Brand",Build.BRAND);
						info_map.put("Device",Build.DEVICE);
						info_map.put("id_version",Build.ID);
						info_map.put("Manufacturer",Build.MANUFACTURER);
						// Both interface MACs kept by the activity are sent in one
						// "eth0=...,wlan0=..." string.
						info_map.put("Mac","eth0="+MainFragmentActivity.eth0+","+"wlan0="+MainFragmentActivity.wlan0);
						info_map.put("Fingerprint",Build.FINGERPRINT);
						info_map.put("Hardware",collect.getHardware());
						
						info_map.put("ROM",collect.getRomTotalSize()+"/"+collect.getRomAvailableSize());
						info_map.put("SDcard",collect.getSDTotalSize()+"/"+collect.getSDAvailableSize());
						info_map.put("Memory",collect.getTotalMemory()+"/"+collect.getAvailMemory());
						DisplayMetrics dm = new DisplayMetrics();
						MainFragmentActivity.mainActivity.getWindowManager()
								.getDefaultDisplay().getMetrics(dm);
						int H = dm.heightPixels;
						int W = dm.widthPixels;
						info_map.put("Screen_resolution","W="+W+","+"H="+H);
						JSONObject json = new JSONObject(info_map);
						Map<String, String> params = new HashMap<String, String>();
						params.put("info", json.toString());
						params.put("spid", "100001");
						params.put("mac", MainFragmentActivity.macAddress);
						Log.i("divicesinfo", "divice信息上报");
						Log.i("divicesinfo", "params = "+params);
						HttpUtils.sendPostRequest("device",params);
				}

			}.start();
		}
	
	}

	
	/**
	 * The parameter shadows the static context and must be an Activity because of the cast;
	 * upgradeHandler passes the static context taken from mainActivity.
	 */
	private void showUpgradeDialog(Context context) {
		Intent intent = new Intent(context, UpgradeActivity.class);
		((Activity) context).startActivity(intent);
	}
	
}
