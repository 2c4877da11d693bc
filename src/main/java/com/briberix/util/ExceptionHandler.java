/*
 * Builds a JSON error report for a VPN error state and uploads it through CrashUploader on a new
 * background thread. handleException resets the shared errorObj. collectDeviceInfo then adds
 * version, device id, time and build fields. collectCharonContent adds a localized title for the
 * state and the text of a log file from the app's files directory. The whole sequence runs
 * synchronized on the instance, so two concurrent reports never fill errorObj at the same time.
 */
package com.briberix.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.briberix.speed.App;
import com.briberix.speed.Constants;
import com.briberix.speed.R;
import com.briberix.util.crash.CrashUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;
import org.strongswan.android.logic.VpnStateService;
import org.strongswan.android.logic.VpnStateService.ErrorState;

/**
 * @ClassName: ExceptionHandler
 * @Description: 异常捕获工具类
 */
public class ExceptionHandler {
    /**
     * Created lazily inside the synchronized getInstance.
     */
    private static ExceptionHandler INSTANCE = null;
    public static final String TAG = "ExceptionHandler";
    private String mLogPath;

    /**
     * Taken from App.context at construction, so App.context must be set before the first
     * getInstance call.
     */
    private Context mContext;

    /**
     * Replaced at the start of each report, so fields from a previous report do not carry over.
     */
    private JSONObject errorObj = new JSONObject();

    private ExceptionHandler() {
        mContext = App.context;
    }

    /**
     * 获取实例 ,单例模式
     *
     * @return ExceptionHandler
     */
    public synchronized static ExceptionHandler getInstance() {
        if (INSTANCE == null)
            INSTANCE = new ExceptionHandler();
        return INSTANCE;
    }

    /**
     * Each call starts its own thread, and a second call waits on the lock until the first upload
     * finishes. A JSONException ends that report before the upload.
     */
    public void handleException(final VpnStateService.ErrorState error) {
        new Thread() {
            public void run() {
                synchronized (ExceptionHandler.this) {
                    errorObj = new JSONObject();
                    try {
                        collectDeviceInfo(mContext);
                        collectCharonContent(error);
                        CrashUploader uploader = new CrashUploader(mContext, errorObj);
                        uploader.uploads();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                super.run();
            }
        }.start();
    }

    /**
     * A NameNotFoundException skips only the package-based fields; md5, username and the two build
     * fields are still added.
     */
    private void collectDeviceInfo(Context ctx) throws JSONException {
        try {
            TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A null versionName is stored as the literal text "null".
                String versionName = pi.versionName == null ? "null"
                    : pi.versionName;
                String versionCode = pi.versionCode + "";
                // The time is formatted in the device's default time zone as, for example,
                // 2020-01-31 13:05:09.
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                errorObj.put("spid", "100001");
                DebugUtil.debug(TAG, "----mobileUid=" + tm.getDeviceId());
                // Uses ANDROID_ID when the telephony manager returns no device id.
                if (tm.getDeviceId() == null) {//不能获取到串号的时候，用androidid
                    String aid = android.provider.Settings.Secure.getString(ctx.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
                    errorObj.put("mobileUid", aid);
                } else {
                    errorObj.put("mobileUid", tm.getDeviceId());
                }
                errorObj.put("time", time);//上报时间
                errorObj.put("app_name", "o2o");//app类型名称
                errorObj.put("appVersion", versionName);//app的版本
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "an error occured when collect package info", e);
        }
        // 获取手机设备信息
        String md5sString = Utils.getMD5(mContext);
        errorObj.put("md5", md5sString);
        errorObj.put("username", Constants.userName);
        // Build.VERSION.SDK is the API level as a string.
        errorObj.put("sdk_version", Build.VERSION.SDK);
        errorObj.put("os_version", Build.VERSION.RELEASE);
    }

    /**
     * Writes the trace of ex and then the trace of each cause in its chain into one text, which
     * becomes "content". The localized message becomes "title"; org.json's put with a null value
     * removes the key instead of storing it.
     */
    private void collectErrors(Throwable ex) throws JSONException {
        StringBuffer sb = new StringBuffer();
        Writer writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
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
            Log.v(TAG, e.getMessage());
        }
        sb.append(result);
        String errorTitle = ex.getLocalizedMessage();
        errorObj.put("title", errorTitle);
        errorObj.put("content", sb.toString());
        Log.e(TAG, errorTitle);
        Log.e(TAG, sb.toString());
    }

    /**
     * If the log file is missing or cannot be read, "content" is left unset and the report goes
     * out with the title only.
     */
    private void collectCharonContent(ErrorState error) throws JSONException {
        String title = getErrorTittle(error);
        errorObj.put("title", title);
        File file = mContext.getFilesDir();
        mLogPath = file.getAbsolutePath() + File.separator + "charon.log";
        File f = new File(mLogPath);
        if (f.exists()) {
            try {
                InputStream in = new FileInputStream(f);
                String info = Utils.readStream(in);
                errorObj.put("content", info);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }
    }

    //获取不同状态的错误提示信息
    private String getErrorTittle(ErrorState error) {
        String msg = null;
        if (error != ErrorState.NO_ERROR) {
            switch (error) {
                case AUTH_FAILED:
                    msg = App.context.getResources().getString(R.string.error_info_auth_failed);
                    break;
                case PEER_AUTH_FAILED:
                    msg = App.context.getResources().getString(R.string.error_info_peer_auth_failed);
                    break;
                case LOOKUP_FAILED:
                    msg = App.context.getResources().getString(R.string.error_info_lookup_failed);
                    break;
                case UNREACHABLE:
                    msg = App.context.getResources().getString(R.string.error_info_unreachable);
                    break;
                case GENERIC_ERROR:
                    msg = App.context.getResources().getString(R.string.error_info_generic_error);
                    break;
                default:
                    msg = App.context.getResources().getString(R.string.error_info_generic_error);
                    break;
            }
        }
        return msg;
    }

}
