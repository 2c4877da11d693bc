/*
 * Hosts the four-page main screen and ties it to the VPN. onCreate runs a one-time setup when the
 * "count" flag is 1 and picks a MAC address from the network interfaces. It creates the VPN
 * object, the user request helpers and the crash-alert handler, then builds a ViewPager whose page
 * order matches the four bottom buttons. Lifecycle callbacks are forwarded to the VPN. VPN state
 * callbacks write the "isRunning" and "isConnected" flags into the default preferences, then ask
 * the speed fragment to check its state.
 */
package com.briberix.speed.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.briberix.speed.App;
import com.briberix.speed.R;
import com.briberix.speed.Request.GetUser;
import com.briberix.speed.Request.RegistrUsers;
import com.briberix.speed.adapter.FragmentViewPagerAdapter;
import com.briberix.speed.vpn.HigherVpn;
import com.briberix.speed.vpn.Vpn;
import com.briberix.util.DebugUtil;
import com.briberix.util.Utils;
import com.briberix.util.collect_info;
import com.briberix.util.crash.CrashHandler;

import java.util.ArrayList;
import java.util.List;

public class MainFragmentActivity extends FragmentActivity{
	public static final String TAG = "MainFragmentActivity";
	
	/**
	 * Static so other classes can switch pages; it holds the pager of the most recently created
	 * instance.
	 */
	public static ViewPager viewPager;
	private FragmentViewPagerAdapter pagerAdapter;
	private FragmentManager fragmentManager;
	private List<Fragment> mFragmentList;
	private SpeedFragment speedFragment;
	private PayFragment payFragment;
	private HelpFragment helpFragment;
	private ContactsFragment contactsFragment;
	public static LinearLayout btnBackground;
	private Button speedBtn;
	private Button payBtn;
	private Button helpBtn;
	private Button contactBtn;
	public static LinearLayout main_lin;
	private WindowManager wm = null;
	private WindowManager.LayoutParams wmParams = null;
	private MyFloatView myFV = null;
	public AlertDialog alert; // 声明一个提示框
	public static String macAddress;
	public  static String eth0;
	public  static String wlan0;
	  
	public Vpn vpn;
	
	/**
	 * Set first in onCreate; showDialog and showAlert2 dereference it, so they must not be called
	 * before an instance has been created.
	 */
	public static MainFragmentActivity mainActivity;
	public static GetUser user;
	public static RegistrUsers registerUsers;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_fragment_layout);
		mainActivity = this;
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		// A missing key defaults to 1, so the setup also runs when the splash never seeded it.
		// Writing 2 makes later re-creations skip the cache clean.
		int jishu = sp.getInt("count",1);
		if(jishu==1){
			Utils.CleanCaches();
			App.setIscreate(true);
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isRunning", false);
			edit.putBoolean("isConnected", false);
			edit.putInt("count", 0x0002);
			edit.putBoolean("stop", false);
			edit.commit();
		}
		collect_info interfaces = new collect_info(mainActivity);
		eth0=interfaces.getEth0();
    	Log.i("info", "eth0 = "+eth0);
    	
    	wlan0=interfaces.getWlan0();
    	Log.i("info", "wlan0 = "+wlan0);
    	// Preference order: the wlan0 value, then eth0, both trimmed, then the WifiManager report.
    	// For example, wlan0 null and eth0 " aa " gives "aa". If all three are null, macAddress
    	// keeps its previous static value.
    	if(wlan0!=null||eth0!=null){
    		if(wlan0!=null){
    			macAddress = wlan0.trim();
    		}else{
    			macAddress=eth0.trim();
    		}
    	}else{
    		// fall back to the MAC address reported by the WifiManager
	    	WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);  
			WifiInfo wifiInfo = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());  
			if(null != wifiInfo){  
				wlan0 = wifiInfo.getMacAddress();  
				if(wlan0 == null){  
					wlan0 = null;  
				}else{  
					macAddress = wlan0;
				}
			}else{  
				wlan0 = null;
			}
    	}
		// Null interface values become empty strings, so later readers of eth0 and wlan0 need no
		// null check. macAddress is not normalized this way.
		if(eth0==null) eth0="";
		if(wlan0==null) wlan0="";
		
		fragmentManager = getSupportFragmentManager();

		vpn = new HigherVpn(this);
		
		// Must be registered before onStart, which forwards to vpn.onStart and may trigger state
		// callbacks.
		vpn.setOnVpnStateChangedListener(onStateChanged);

		CrashHandler crashHandler = CrashHandler.getInstance();
		// The crash handler is given handlermessage, so its reports appear as an alert on this
		// screen.
		crashHandler.setHandlers(handlermessage);

		user = new GetUser(this);
		registerUsers = new RegistrUsers(mainActivity);
		
		viewPager = (ViewPager) findViewById(R.id.content_view_pager);
        initView();
        initListener();
        
        // With four pages, a limit of 3 keeps every other page alive, so the fragments are not
        // destroyed while swiping.
        viewPager.setOffscreenPageLimit(3);
        
        mFragmentList = new ArrayList<Fragment>();
		//初始化四个页面
		speedFragment = new SpeedFragment();
		// The list index is the page index. Positions 0 to 3 must match the button cases in
		// onClickListener and onExtraPageSelected.
		mFragmentList.add(0,speedFragment);
        
		payFragment = new PayFragment();
		mFragmentList.add(1,payFragment);
		
		helpFragment = new HelpFragment();
		mFragmentList.add(2,helpFragment);
        
		contactsFragment = new ContactsFragment();
		mFragmentList.add(3,contactsFragment);
        
        pagerAdapter = new FragmentViewPagerAdapter(fragmentManager, viewPager, mFragmentList);

        // Keeps the bottom bar background in step when the user swipes rather than taps a button.
        pagerAdapter.setOnExtraPageChangeListener(new FragmentViewPagerAdapter.OnExtraPageChangeListener() {  
             @Override  
             public void onExtraPageSelected(int i) {  
                 switch(i){
                 case 0: btnBackground.setBackgroundResource(R.drawable.daohome);
                 break;
                 case 1: btnBackground.setBackgroundResource(R.drawable.daopay);
                 break;
                 case 2: btnBackground.setBackgroundResource(R.drawable.daohelp);
                 break;
                 case 3: btnBackground.setBackgroundResource(R.drawable.daocontact);
                 break;
                 default:break;
                 }
             }  
        });  
	}
	/**
	 * Shows a message whose OK button closes the main activity.
	 */
	public static  void showDialog(String string){
		MainFragmentActivity.showAlert2(string, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				mainActivity.finish();
			}
		});
	}
	/**
	 * Any visible alert is dismissed first, so at most one alert from this class shows at a time.
	 */
	public static void showAlert2(String message,DialogInterface.OnClickListener posClick) { 
		if(null!=mainActivity.alert&&mainActivity.alert.isShowing()){
			mainActivity.alert.dismiss();
		}
		mainActivity.alert = new AlertDialog.Builder(mainActivity).setMessage(message).setPositiveButton("OK", posClick)  
		.create();  
		mainActivity.alert.show();  
	}  
	private void initView(){
		speedBtn = (Button)findViewById(R.id.speed_btn);
		payBtn = (Button)findViewById(R.id.pay_btn);
		helpBtn = (Button)findViewById(R.id.help_btn);
		contactBtn = (Button)findViewById(R.id.contact_btn);
		btnBackground = (LinearLayout)findViewById(R.id.bottom_view);
		main_lin = (LinearLayout)findViewById(R.id.main_l);
	}
	private void initListener(){
		speedBtn.setOnClickListener(onClickListener);
		payBtn.setOnClickListener(onClickListener);
		helpBtn.setOnClickListener(onClickListener);
		contactBtn.setOnClickListener(onClickListener);
	}
	/**
	 * Each button moves the pager to its page and sets the matching bottom background. For
	 * example, pay_btn gives page 1 and daopay.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {
    	@Override
    	public void onClick(View v) {
    		switch(v.getId()){
    		case R.id.speed_btn:
    			viewPager.setCurrentItem(0);
    			btnBackground.setBackgroundResource(R.drawable.daohome);
    			break;
    		case R.id.pay_btn:
    			viewPager.setCurrentItem(1);
    			btnBackground.setBackgroundResource(R.drawable.daopay);
    			break;
    		case R.id.help_btn: 
    			viewPager.setCurrentItem(2);
    			btnBackground.setBackgroundResource(R.drawable.daohelp);
    			break;
    		case R.id.contact_btn:
    			viewPager.setCurrentItem(3);
    			btnBackground.setBackgroundResource(R.drawable.daocontact);
			default:break;
    		}
    	}
    };
   

	@Override
    protected void onStart() {
		// Cleared before vpn.onStart and set again in onStop, so it is false only while this
		// screen is started.
		App.isHideUpgradeView = false;
    	vpn.onStart();
		super.onStart();
    }
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		SharedPreferences.Editor edit = settings.edit();
		// Stores the last connection state as an int: 1 if "isConnected" is true, 0 otherwise.
		boolean isconnecting = settings.getBoolean("isConnected", false);
		if(isconnecting){
			edit.putInt("vpnstate", 1);
		}else{
			edit.putInt("vpnstate", 0);
		}
		edit.commit();
		// A dialog activity registered in App is finished along with this screen's stop.
		if (App.dialogActivity != null) {
			App.dialogActivity.finish();
		}

		App.isHideUpgradeView = true;
		vpn.onStop();
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		// Later calls such as onActivityResult would dereference this field.
		vpn = null;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = settings.edit();
		// Only when still connected: sets "stop" and "counts" = 1 in the default preferences
		// before destruction.
		boolean isconnecting = settings.getBoolean("isConnected", false);
		if(isconnecting){
			edit.putBoolean("stop", true);
			edit.putInt("counts", 0x0001);
		}
		edit.commit();
		super.onDestroy();
	}
	/**
	 * 
	 * 显示提示框
	 * @param activity
	 * @param message
	 * @param posClick
	 */
	private void showAlert(Activity activity,String message,DialogInterface.OnClickListener posClick) { 
		// No dialog is built for a missing or finishing activity, since showing one would fail.
		if(activity==null||activity.isFinishing()) return;
		if(null!=alert&&alert.isShowing() ){
			alert.dismiss();
		}
		alert = new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", posClick)  
		.create();  
		alert.show();  
	}
	private void dismissAlert(){
		if(null!=alert&&alert.isShowing() ){
			alert.dismiss();
		}
	}
    /**
     * Reads the text from the "mes" key of the message bundle and shows it with an OK button that
     * has no action.
     */
    Handler handlermessage = new Handler() {
    	   @Override
    	   public void handleMessage(Message msg) {
    		   showAlert(MainFragmentActivity.this, msg.getData().getString("mes"), null);
    	   }
    };
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes the result straight to the VPN object.
		vpn.onActivityResult(requestCode, resultCode, data);
	}
	
    
    /**
     * Each callback commits the flags synchronously before calling checkState, so the fragment
     * reads the new values. Flag pairs written: disconnecting sets running true; disabled sets
     * both false; connecting sets running true; connected sets running false and connected true.
     */
    private Vpn.OnVpnStateChangedListener onStateChanged = new Vpn.OnVpnStateChangedListener() {

		@Override
		public void onDisconnecting() {
			DebugUtil.debug(TAG, "--------onDisconnecting-----------");	
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainFragmentActivity.this);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isRunning", true);
			edit.commit();
			speedFragment.checkState();
		}

		@Override
		public void onDisabled() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainFragmentActivity.this);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isRunning", false);
			edit.putBoolean("isConnected", false);
			edit.commit();
			speedFragment.checkState();
		}

		@Override
		public void onConnecting() {
			SpeedFragment.dismissProgress();
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainFragmentActivity.this);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isRunning", true);
			edit.commit();
			speedFragment.checkState();
		}

		@Override
		public void onConnected() {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainFragmentActivity.this);
			SharedPreferences.Editor edit = settings.edit();
			edit.putBoolean("isRunning", false);
			edit.putBoolean("isConnected", true);
			edit.commit();
			speedFragment.checkState();
		}

		
	};
	
}
