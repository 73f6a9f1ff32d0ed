/*
 * Checks for, downloads and installs a newer build of the app from the About screen, and shows the
 * installed version name. Tapping the check item starts a worker thread that asks WalletService
 * about versions, then posts a message to handlermain, which does all UI work on the main thread.
 * version() reads the update fields from SysApp and compares version codes. If the server code is
 * higher, a dialog offers the update, and a second worker streams the APK while posting progress.
 * installApk() then checks the file's package name and signatures before handing it to the system
 * installer.
 */
package com.drarolia.burn.activity.my;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarolia.burn.R;
import com.drarolia.burn.activity.BaseActivity;
import com.drarolia.burn.dialog.NormalDialog;
import com.drarolia.burn.entity.SysApp;
import com.drarolia.burn.service.NativeDataService;
import com.drarolia.burn.service.WalletService;
import com.drarolia.burn.tool.Waiter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class AboutUsActivity extends BaseActivity implements View.OnClickListener {

    LinearLayout topbar_back;
    TextView tv_progress;
    ProgressBar mProgress;
    NormalDialog confirmDialog;
    /**
     * These are filled by version() from SysApp on the main thread; the download thread later
     * reads downloadUrl, so version() must run before showDownloadDialog().
     */
    String versionName = "", desc = "", downloadUrl = "", campaignID = "";
    /**
     * Stays 0 when SysApp has no version code, so any installed code of 0 or more counts as
     * current.
     */
    int newVersionCode = 0;
    /**
     * 0 means the update is optional and gets a second button; any value above 0 makes the cancel
     * callback download as well.
     */
    int force = 0;
    /**
     * Percentage from 0 to 100, written by the download thread and read by the handler when it
     * gets DOWNLOAD.
     */
    int progress = 0;

    /**
     * Message codes for handlermain; what 0 is accepted and ignored.
     */
    private static final int DOWNLOAD = 11;
    private static final int DOWNLOAD_FINISH = 12;
    private static final int DOWNLOAD_NULL = 13;
    private static final int DOWNLOAD_FAIL = 14;
    private static final int DOWNLOAD_VERSION = 15;
    private static final int DOWNLOAD_VERSIONNEW = 16;

    private Dialog mDownloadDialog;
    private String mSavePath;
    /**
     * Set by the download thread before writing, then read by installApk() on the main thread.
     */
    private File apkfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aboutus);
        topbar_back = (LinearLayout) findViewById(R.id.topbar_back);
        TextView tv_check = (TextView) findViewById(R.id.tv_check);
        TextView topbar_title = (TextView) this.findViewById(R.id.topbar_title);// 标题
        topbar_title.setText(getString(R.string.wallet_about));

        TextView tv_version = (TextView) findViewById(R.id.tv_version);
        // 获取packagemanager的实例
        PackageManager packageManager = getApplicationContext().getPackageManager();
        // getPackageName()是当前应用的包名
        PackageInfo packInfo = null;
        // If the package lookup fails, tv_version keeps whatever text the layout gives it.
        try {
            packInfo = packageManager.getPackageInfo(getApplicationContext().getPackageName(), 0);
            tv_version.setText(packInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        topbar_back.setOnClickListener(this);

        tv_check.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.topbar_back:
                finish();
                break;
            case R.id.tv_check:// check version
                Waiter.alertErrorMessage("正在检测新版本...", getApplicationContext());
                // With no network no thread starts, so the "checking" toast above gets no
                // follow-up.
                if (Waiter.netWorkAvailable(AboutUsActivity.this)) {
                    Thread threads = new Thread(checkVersion);
                    threads.start();
                }
                // Runs whatever the network outcome is; results come back with request code 123.
                String[] deniedPermissions = Waiter.checkPermission(this);
                if (deniedPermissions.length > 0) {
                    ActivityCompat.requestPermissions(this, deniedPermissions, 123);
                }
                break;
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * worker threads post here to reach the views.
     */
    public Handler handlermain = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    break;
                case DOWNLOAD:
                    // 设置进度条
                    mProgress.setProgress(progress);
                    tv_progress.setText("已下载：" + progress + "%");
                    break;
                case DOWNLOAD_FINISH:
                    // 隐藏当前下载对话框
                    mDownloadDialog.dismiss();
                    // 安装 APK 文件
                    installApk();
                    break;
                case DOWNLOAD_NULL:
                    mDownloadDialog.dismiss();
                    Waiter.alertErrorMessage("您手机没有SD卡或者SD卡不可写\n可以手动下载更新",AboutUsActivity.this);
                    break;
                case DOWNLOAD_FAIL:
                    mDownloadDialog.dismiss();
                    Waiter.alertErrorMessage("下载失败，请稍后重试", AboutUsActivity.this);
                    break;
                case DOWNLOAD_VERSION:
                    version();
                    break;
                case DOWNLOAD_VERSIONNEW:
                    Waiter.alertErrorMessage("当前是最新版本", AboutUsActivity.this);
                    break;
            }
        }
    };
    /**
     * 安装APK文件
     */
    private void installApk() {
        // 获取当前文件
        if (!apkfile.exists()) {
            return;
        }
        // 校验安装包的包名与签名是否与当前应用一致
        if (!matchesInstalledPackage(apkfile)) {
            // A file with a different package name or signer is removed, and the installer is
            // never launched.
            apkfile.delete();
            return;
        }
        // 跳至文件安装页面
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(AboutUsActivity.this, "com.drarolia.burn.fileprovider", apkfile);// 通过FileProvider创建一个content类型的Uri
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
            // Older versions pass the raw file URI and start the installer in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // 执行意图进行安装
        AboutUsActivity.this.startActivity(intent);
        // Closes this screen once the installer has been launched.
        finish();
    }

    /**
     * Returns true only when the archive parses, its package name equals this app's, and its
     * signature array equals the installed one element by element in the same order. For example,
     * an archive signed by two certificates does not match an installed app signed by one. An
     * unparseable file gives a null archive and therefore false.
     */
    private boolean matchesInstalledPackage(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && archive.signatures != null
                    && archive.signatures.length > 0
                    && Arrays.equals(installed.signatures, archive.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Runs on a worker thread because the service call does network I/O; it only posts a message
     * code and leaves all UI work to the handler.
     */
    Runnable checkVersion = new Runnable() {
        @Override
        public void run() {
            try {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("tid", "burn");

                Integer result = WalletService.getInstance().dogetAppVersion(map, AboutUsActivity.this, null);
                // A result of 0 only leads to version(), which still compares the codes itself; a
                // null or any other result is reported as already up to date.
                if (result != null && result == 0) {// 更新
                    handlermain.sendEmptyMessage(DOWNLOAD_VERSION);
                } else {//当前是最新版本
                    handlermain.sendEmptyMessage(DOWNLOAD_VERSIONNEW);
                }
            } catch (Exception e) {
                // No message is sent here, so the user gets no response after an exception.
                Log.e("IndexActivity",e.getMessage(),e);
            }
        }
    };

    /**
     * Runs on the main thread through DOWNLOAD_VERSION.
     */
    private void version() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = Waiter.getAppPackageInfo(getApplication());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 获取当前应用程序的版本号
        int currentVersionCode = packageInfo != null ? packageInfo.versionCode : 0;

        if (SysApp.getInstance().getVersionName() != null) {
            versionName = SysApp.getInstance().getVersionName();
        }
        if (SysApp.getInstance().getDescription() != null) {
            desc = SysApp.getInstance().getDescription();
        }
        if (SysApp.getInstance().getVersionCode() != null) {
            // Integer.parseInt needs a decimal string; a non-numeric value throws
            // NumberFormatException.
            newVersionCode = Integer.parseInt(SysApp.getInstance().getVersionCode());
        }

        if (SysApp.getInstance().getDownloadUrl() != null) {
            downloadUrl = SysApp.getInstance().getDownloadUrl();
        }

        if (SysApp.getInstance().getForceUpgrade() != null) {
            force = Integer.parseInt(SysApp.getInstance().getForceUpgrade());
        }

        // For example, installed 5 and server 7 show the dialog, while 7 against 7 shows "已经是新版本".
        if (currentVersionCode < newVersionCode) {
            // 显示提示对话框
            ArrayList<String> arrButtonTxt = new ArrayList<String>();
            String title = "检测到新版本" + versionName;
            String message = desc + "\n\n是否下载安装新版本？";

            arrButtonTxt.add("立即更新");
            // Only optional updates get a second button.
            if (force == 0) {
                arrButtonTxt.add("暂不更新");
            }
            confirmDialog = new NormalDialog(AboutUsActivity.this, title, message, arrButtonTxt);
            confirmDialog.show();
            confirmDialog.setClicklistener(new NormalDialog.ClickListenerInterface() {
                @Override
                public void doConfirm() {
                    showDownloadDialog();
                }

                @Override
                public void doCancel() {
                    // For a forced update, cancelling still starts the download.
                    if (force > 0) {
                        showDownloadDialog();
                    } else {
                        // 保存已提示过的版本号
                        NativeDataService.getInstance().saveNativeVersion(AboutUsActivity.this, newVersionCode);
                        AboutUsActivity.this.confirmDialog.dismiss();
                    }
                }
            });
        } else {
            Waiter.alertErrorMessage("已经是新版本", this);
        }
    }

    /**
     * 显示软件下载对话框
     */
    private void showDownloadDialog() {
        // 构造软件下载对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("正在下载,请稍候");
        // 给下载对话框增加进度条
        final LayoutInflater inflater = LayoutInflater.from(this);
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = (ProgressBar) v.findViewById(R.id.update_progress);
        tv_progress = (TextView) v.findViewById(R.id.tv_progress);
        builder.setView(v);
        mDownloadDialog = builder.create();
        // Together with the fixed title, this keeps the progress dialog on screen until the
        // handler dismisses it.
        mDownloadDialog.setCanceledOnTouchOutside(false);
        builder.setCancelable(false);
        mDownloadDialog.show();
        // 下载文件
        downloadApkThread thread = new downloadApkThread();
        thread.start();

    }

    /**
     * Streams downloadUrl into apkfile and reports each step to handlermain: DOWNLOAD per chunk,
     * then DOWNLOAD_FINISH, DOWNLOAD_NULL or DOWNLOAD_FAIL.
     */
    private class downloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                // 判断 SD 卡是否存在，并且是否具有读写权限
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // 获得存储卡的路径
                    String sdpath = Environment.getExternalStorageDirectory() + "/";
                    mSavePath = sdpath + "download";

                    URL url = new URL(downloadUrl);

                    // 创建连接
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    // 获取文件大小
                    int length = conn.getContentLength();
                    // 创建输入流
                    InputStream is = conn.getInputStream();
                    BufferedInputStream bis = new BufferedInputStream(is);
                    File file = new File(mSavePath);
                    // 判断文件目录是否存在
                    if (!file.exists()) {
                        file.mkdir();
                    }
                    // The file goes into the app's own external Downloads folder under a fixed
                    // name, replacing any earlier download.
                    apkfile = new File(getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),"loytoken.apk");
                    FileOutputStream fos = new FileOutputStream(apkfile);
                    int count = 0;
                    byte[] buf = new byte[1024];
                    // 写缓存
                    while (true) {
                        int numRead = bis.read(buf);
                        if (numRead == -1) {
                            break;
                        }
                        fos.write(buf, 0, numRead);
                        count += numRead;
                        // 计算进度条位置
                        progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                        // 更新进度
                        handlermain.sendEmptyMessage(DOWNLOAD);
                    }
                    fos.close();
                    is.close();

                    // The install step is triggered when the last computed percentage is exactly
                    // 100, or when a body without a content length (-1, shown as 0%) has been read
                    // to its end. An exception above sends DOWNLOAD_FAIL.
                    if (progress == 100 || length < 0) {
                        // 下载完成
                        handlermain.sendEmptyMessage(DOWNLOAD_FINISH);
                    }
                } else {
                    handlermain.sendEmptyMessage(DOWNLOAD_NULL);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                handlermain.sendEmptyMessage(DOWNLOAD_FAIL);
            } catch (IOException e) {
                e.printStackTrace();
                handlermain.sendEmptyMessage(DOWNLOAD_FAIL);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the update dialog so its window is not left attached to a destroyed activity.
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
        super.onDestroy();
    }
}
