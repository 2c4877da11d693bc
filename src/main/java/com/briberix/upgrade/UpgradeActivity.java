/*
 * Shows the pending update from UpgradeInfo.get(). When the confirm button is pressed, it
 * downloads the APK on a background thread, checks the APK's signing certificates against the
 * running app, and opens the system package installer. The worker thread reports only through
 * updateHandler messages: DOWN_UPDATE carries the percent for the progress dialog, DOWN_OK
 * dismisses the dialog and calls install(), and DOWN_ERROR or any other code shows a toast and
 * finishes. App.apk_load carries state from one launch to the next: a failure sets it to 1 and a
 * success sets it back to 0.
 */
package com.briberix.upgrade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.briberix.speed.App;
import com.briberix.speed.R;
import com.briberix.speed.activity.MainFragmentActivity;
import com.briberix.speed.utils.Parameters;
import com.briberix.util.HttpUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * 版本更新界面activity
 */
public class UpgradeActivity extends Activity {
	/**
	 * Update metadata, read once in onCreate. When it is null, initViewData attaches no click
	 * listeners, so neither button reacts.
	 */
	private UpgradeInfo ugi;
    private TextView tv_name;//文件名称
    private TextView tv_date;//上传日期
    private TextView tv_size;//文件大小
    private TextView tv_content;//内容
    private TextView ct;//更新提示
    private Button btn_ok;//立即更新
    private Button btn_cancel;//取消
	
    /**
     * Used for both the connect and read timeouts of the download connection, in milliseconds.
     */
    protected static final int TIMEOUT = 5000;//超时
    /**
     * Message codes for updateHandler; DOWN_OK and DOWN_UPDATE are declared further down.
     */
    protected static final int DOWN_ERROR = 101;
    private static final String TAG = UpgradeActivity.class.getSimpleName();

    //通知栏
    private View contentView;
    private TextView tv_title;
    private TextView tv_progress;
    private ProgressBar progressBar;
    private AlertDialog dialog;

    //下载包安装路径
    private File updateFile;
    private int tag = 0;
    /**
     * Checked on every read of the download loop; once it is false, the copy stops early and
     * leaves a partial file.
     */
    private boolean allow_down = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_upgrade);
        App.dialogActivity = this;

        ugi = UpgradeInfo.get();
        findView();
        initViewData();
    }

    private void findView() {
        tv_name = (TextView) findViewById(R.id.tv_upgrade_name);
        tv_date = (TextView) findViewById(R.id.tv_upgrade_time);
        tv_size = (TextView) findViewById(R.id.tv_upgrade_size);
        tv_content = (TextView) findViewById(R.id.tv_upgrade_content);
        ct = (TextView) findViewById(R.id.ct);
        btn_ok = (Button) findViewById(R.id.btn_upgrade_ok);
        btn_cancel = (Button) findViewById(R.id.btn_upgrade_cancel);
    }
	
    private void initViewData() {
        if (ugi != null) {
            tv_name.setText(ugi.getName());
            tv_date.setText(ugi.getDate());
            tv_size.setText(ugi.getSize());
            // An apk_load of 1 means the previous attempt failed. In that case the screen shows a
            // red notice and a retry label instead of the release notes, and downloadUpdateFile
            // fetches a different APK address.
            if(App.apk_load == 1){
                ct.setText("下载失败");
                ct.setTextColor(Color.RED);
                tv_content.setText("请选中下方按钮重新下载，或登录http://www.downloads.example/download下载");
                btn_ok.setText("重新下载");
            }else{
                tv_content.setText(ugi.getContent());
            }

            // Gives the confirm button focus so that key-based navigation starts on it.
            btn_ok.setFocusable(true);
            btn_ok.requestFocus();
            btn_ok.setOnClickListener(onClick);
            btn_cancel.setOnClickListener(onClick);
        }
    }
    /**
     * Confirm starts the download. Cancel, or any other view id, first sends what 10 to
     * App.mHandler if it exists, then closes the screen.
     */
    private View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_upgrade_ok://立即更新
                    startUpgrade();
                    break;
                case R.id.btn_upgrade_cancel:
                default:
                    if (App.mHandler != null){
                        App.mHandler.sendEmptyMessage(10);
                    }
                    finish();
            }
        }
    };

    /**
     * Consumes the back key, so the screen can only be left through its buttons or the finish
     * calls in updateHandler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void startUpgrade() {
        // Builds the file name from the app name plus the version code; for example, version code
        // 42 gives the app name followed by "42.apk" inside Parameters.HOME_PATH.
        String app_name = getResources().getString(R.string.app_name)+ugi.getVersionCode();
        String filePath = Parameters.HOME_PATH;
        String fileName = app_name + ".apk";
        updateFile = new File(filePath, fileName);
        // Removes a leftover file from an earlier attempt at the same version.
        if (updateFile.exists()) {
            updateFile.delete();
        }
        // Creates the download directory before the worker opens its output stream; that stream
        // cannot be created inside a directory that does not exist.
        createFile(filePath);
        // 生成通知栏
        createNotification();
        // 开启线程
        createThread();
    }

    // 创建通知栏
    public void createNotification() {
        // The inflated views are the ones DOWN_UPDATE later writes to. The bar runs from 0 to 100
        // so that it takes the handler's percent value directly.
        View contentView = LayoutInflater.from(this).inflate(R.layout.notification_item, null);
        tv_title = (TextView) contentView.findViewById(R.id.notificationTitle);
        tv_progress = (TextView) contentView.findViewById(R.id.notificationPercent);
        progressBar = (ProgressBar) contentView.findViewById(R.id.notificationProgress);
        
        tv_title.setText("Downloading...");
        tv_progress.setText("0%");
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setClickable(false);
		
        dialog = new AlertDialog.Builder(this).create();
        dialog.setView(contentView, 0, 0, 0, 0);
        // Not cancelable, so the user cannot dismiss the dialog while the worker is still writing
        // to it.
        dialog.setCancelable(false);
        dialog.show();
        // 设置对话框大小
        android.view.WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        // Applies a fixed 400 by 180 pixel size to the window of the dialog that is already
        // showing.
        params.width = 400;
        params.height = 180;
        dialog.getWindow().setAttributes(params);
    }

    // 创建下载文件夹
    public void createFile(String app_name) {
        // Creates the directory and any missing parents; a path that already exists is left as it
        // is.
        File file = new File(app_name);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
    // 实现安装功能
    private void install() {
        // A file URI with the APK MIME type makes the package installer handle the intent. This
        // screen then finishes so that it does not stay behind the installer.
        Uri uri = Uri.fromFile(updateFile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivity(intent);
        finish();
    }
    // 线程开启
    public void createThread() {
        // Runs the download off the UI thread; results come back only as handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    long downloadSize = downloadUpdateFile(ugi.getApkUrl(), updateFile.toString());
                    // Success requires both a positive byte count and matching signing
                    // certificates. Any other outcome, including an exception, becomes DOWN_ERROR.
                    if (downloadSize > 0 && hasSameSignatureAsApp(updateFile)) {
                        // 下载成功
                        updateHandler.sendEmptyMessage(DOWN_OK);
                    } else {
                        updateHandler.sendEmptyMessage(DOWN_ERROR);
                    }
                } catch (Exception e) {
                    updateHandler.sendEmptyMessage(DOWN_ERROR);
                }
            }
        }).start();
    }

    protected static final int DOWN_OK = 100;
    protected static final int DOWN_UPDATE = 102;

    /**
     * Returns false when the archive cannot be parsed, carries no signatures, or the app's own
     * package is not found. Arrays.equals compares certificates element by element in order, so
     * the same set in a different order does not match.
     */
    private boolean hasSameSignatureAsApp(File apk) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo own = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return own.signatures != null && Arrays.equals(own.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Returns the number of bytes written. Returns -1 when the server reports no positive
     * Content-Length or answers with a status other than 200.
     */
    public long downloadUpdateFile(String down_url, String file) throws Exception {
        int down_step = 1;
        int totalSize;
        int downloadCount = 0;
        int updateCount = 0;
        URL url;
        // In retry mode, posts mac and spid to "versionbackup", parses the reply into the shared
        // UpgradeInfo, and downloads from the refreshed URL instead of down_url.
        if(App.apk_load == 1){
            Map<String, String> params = new HashMap<String, String>();
            params.put("mac", MainFragmentActivity.macAddress);
            params.put("spid", "100001");
            String result = HttpUtils.sendPostRequest("versionbackup", params);
            UpgradeInfo.parse(result);
            UpgradeInfo backugi =  UpgradeInfo.get();
            url = new URL(backugi.getApkUrl());
        }else{
            url = new URL(down_url);
        }

        HttpURLConnection httpURLConnection = (HttpURLConnection) url
                .openConnection();
        httpURLConnection.setConnectTimeout(TIMEOUT);
        httpURLConnection.setReadTimeout(TIMEOUT);

        // 获取下载文件的size
        totalSize = httpURLConnection.getContentLength();
        // getContentLength returns -1 when the length is unknown, so such responses are rejected
        // before any bytes are read.
        if (totalSize <= 0) {
            return -1;
        }
        if (httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            // 获取返回文件
            InputStream inputStream = httpURLConnection.getInputStream();
            // Opens in truncate mode, so a file that already exists is overwritten.
            OutputStream outputStream = new FileOutputStream(file, false);// 文件存在则覆盖掉
            byte buffer[] = new byte[1024];
            int readsize = 0;
            while ((readsize = inputStream.read(buffer)) != -1 && allow_down) {
                outputStream.write(buffer, 0, readsize);
                downloadCount += readsize;// 时时获取下载到的大小
                /** 每增长1%更新一次进度**/
                if (updateCount == 0 || (downloadCount * 100L / totalSize - down_step) >= updateCount) {
                    updateCount += down_step;
                    // 改变通知栏
                    Message msg = updateHandler.obtainMessage();
                    msg.what = DOWN_UPDATE;
                    // Both arguments carry the same percent: arg1 feeds the text and arg2 feeds
                    // the bar.
                    msg.arg1 = updateCount;
                    msg.arg2 = updateCount;
                    updateHandler.sendMessage(msg);
                }
            }
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

            inputStream.close();
            outputStream.close();
            return downloadCount;
        }
        return -1;
    }

    /**
     * Created while the activity instance is constructed on the main thread, so its messages run
     * on the UI thread and may touch views.
     */
    final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWN_OK:
                    // 下载完成，安装
                    dialog.dismiss();
                    // Resetting the flag makes the next launch show the normal release notes and
                    // use the normal URL.
                    App.apk_load = 0;
                    install();
                    break;
                case DOWN_ERROR:
                    Toast.makeText(UpgradeActivity.this,
                            getResources().getString(R.string.error_download), Toast.LENGTH_LONG).show();
                    dialog.dismiss();
                    // Setting the flag makes the next launch show the retry notice and take the
                    // alternative download path.
                    App.apk_load = 1;
                    finish();
                    break;
                case DOWN_UPDATE:
                    tv_progress.setText(msg.arg1 + "%");
                    progressBar.setProgress(msg.arg2);
                    break;
                // Any unrecognised code is treated like a failure, except that the dialog is not
                // dismissed here.
                default:
                    Toast.makeText(UpgradeActivity.this,
                            getResources().getString(R.string.error_download), Toast.LENGTH_LONG).show();
                    App.apk_load = 1;
                    finish();
                    break;
            }
        };
    };
}
