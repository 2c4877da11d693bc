/*
 * Installs itself as the default uncaught-exception handler and turns a crash into a report plus a
 * forced exit. init must run first to keep the context and the previous default handler, and
 * setHandlers must supply the Handler that gets the result. On a crash, a worker thread shows a
 * toast, fills the shared errorObj via collectDeviceInfo and collectErrors, hands it to
 * CrashUploader and posts the server message. Meanwhile the crashing thread waits three seconds
 * and then ends the process.
 */
package com.briberix.util.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.util.ActivityManager;
import com.briberix.util.DebugUtil;
import com.briberix.util.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * UncaughtException处理类,当程序发生Uncaught异常的时候,有该类来接管程序,并记录发送错误报告.
 * 
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	public static final String TAG = "CrashHandler";
	public static final boolean DEBUG = true;

	// CrashHandler实例
	private static CrashHandler INSTANCE;
	// 异常信息
	private JSONObject errorObj = new JSONObject();

	// 系统默认的UncaughtException处理类
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	// 程序的Context对象
	private Context mContext;
	/**
	 * Receives a Message whose data holds the upload message under "mes"; it is used without a
	 * null check, so set it before any crash.
	 */
	private Handler handler = null;

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static synchronized CrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}
	
	public void setHandlers(Handler handler){
		this.handler = handler;
	}

	/**
	 * 初始化
	 * 
	 * @param context
	 */
	public void init(Context context) {
		mContext = context;
		// 获取系统默认的UncaughtException处理器
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// 设置该CrashHandler为程序的默认处理器
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * 当UncaughtException发生时会走到这里
	 */
	public void uncaughtException(Thread thread, Throwable ex) {

		DebugUtil.debug(TAG, "----catch the uncaughtException-----thread--id=" + thread.getId() + "--name=" + thread.getName());

		// handleException returns false only for a null throwable, so only then does the previous
		// handler run.
		if (!handleException(ex) && mDefaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			mDefaultHandler.uncaughtException(thread, ex);
		} else {
			// make sure collect information
			try {
				// Gives the worker thread time to toast and upload; anything unfinished after 3000
				// ms ends with the process below.
				Thread.sleep(3000);
			} catch (Exception e) {
				DebugUtil.error(TAG, "error:", e);
			} finally {
				Log.i("info", "关闭程序！！！！！！！！");
				// Runs in finally, so shutdown proceeds even if the sleep is interrupted: caches
				// are cleared, activities closed, the process killed and the VM exited.
				Utils.CleanCaches();
				ActivityManager.getManager().exit(mContext);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			}
		}
	}

	/**
	 * 自定义错误处理,收集错误信息 发送错误报告等操作均在此完成.
	 * 
	 * @param ex
	 * @return true:如果处理了该异常信息;否则返回false.
	 */
	private boolean handleException(final Throwable ex) {
		if (ex == null) {
			return false;
		}
		// 使用Toast来显示异常信息
		new Thread() {
			@Override
			public void run() {
				// Toast needs a Looper on this thread; Looper.loop at the end then keeps the
				// thread alive until the process is killed.
				Looper.prepare();
				Toast.makeText(mContext, "程序出错,将异常退出.", Toast.LENGTH_LONG).show();
				DebugUtil.error("App", ex.getMessage());
				// A JSONException only skips the remaining fields; what errorObj already holds is
				// still uploaded.
				try {
					// 收集设备参数信息
					collectDeviceInfo(mContext);
					// 收集异常信息
					collectErrors(ex);

				} catch (JSONException e) {
					DebugUtil.error(TAG, "JSONException error:", e);
				}

				DebugUtil.debug(TAG, errorObj.toString());

				// report to server
				CrashUploader uci = new CrashUploader(mContext, errorObj);
				
				String mes = uci.uploads();
				// A null or empty result, such as after a failed request, is replaced by a fixed
				// fallback text.
				if(TextUtils.isEmpty(mes)){
					mes = "未收集到异常信息";
				}
				Message msg = new Message();
				msg.getData().putString("mes", mes);
				handler.sendMessage(msg);
				Looper.loop();
			}
		}.start();

		return true;
	}

	/**
	 * 收集设备参数信息
	 * 
	 * @param ctx
	 * @throws JSONException
	 */
	public void collectDeviceInfo(Context ctx) throws JSONException {
		try {
			TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
			PackageManager pm = ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";

				Long t = System.currentTimeMillis();
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String date = format.format(t);

				errorObj.put("spid", "100001");
				DebugUtil.debug(TAG, "----mobileUid=" + tm.getDeviceId());
				// Falls back to the ANDROID_ID setting when the telephony device id is null.
				if (tm.getDeviceId() == null) {
					String id = android.provider.Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
					errorObj.put("mobileUid", id);
				} else {
					errorObj.put("mobileUid", tm.getDeviceId());
				}
				errorObj.put("time", date);
				errorObj.put("app_name", mContext.getString(R.string.app_name));
				errorObj.put("appVersion", versionName); // appVersion
			}
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package skips only spid, mobileUid, time, app_name and appVersion; the
			// fields below are still added.
			DebugUtil.error(TAG, "an error occured when collect package info", e);
		}
		String md5sString = Utils.getMD5(mContext);
		errorObj.put("md5", md5sString); // md5
		errorObj.put("username", Constants.userName); // username

		errorObj.put("sdk_version", android.os.Build.VERSION.SDK); // sdk_version
		errorObj.put("os_version", android.os.Build.VERSION.RELEASE); // os_version
	}

	/**
	 * 收集错误信息
	 * 
	 * @param ex
	 * @throws JSONException
	 */
	private void collectErrors(Throwable ex) throws JSONException {
		StringBuffer sb = new StringBuffer();
		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		// After ex's own trace, the loop appends the full trace of each cause in turn until
		// getCause returns null.
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		try {
			writer.close();
		} catch (IOException e) {
			DebugUtil.debug(TAG, e.getMessage());
		}
		sb.append(result);

		// May be null; org.json drops a key put with a null value, so title is then absent.
		String errorTitle = ex.getLocalizedMessage();

		errorObj.put("title", errorTitle);
		errorObj.put("content", sb.toString());

		DebugUtil.error(TAG, errorTitle);
		DebugUtil.error(TAG, sb.toString());
	}

}
