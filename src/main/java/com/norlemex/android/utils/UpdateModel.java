/*
 * Checks a server manifest for this app's package and, when the installed version is older,
 * prompts the user to install a matching local APK or to download a new one. startVersionCheck
 * runs the HTTP request on a worker thread. update and handleResp parse the manifest, isNewVersion
 * compares versions through VersionRule and sets mustUpdate, and promptNotice chooses between an
 * install prompt and a download prompt. Downloads go to DownloadUpdateService, which is both
 * started and bound; for a mandatory update the binding shows a progress dialog and then an
 * install dialog. The static fields checkResult and fileOfAPK carry state between these steps and
 * across instances.
 */
package com.norlemex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.norlemex.android.http.Http;
import com.norlemex.android.swiper.LoginActivity;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.service.DownloadUpdateService;
import com.norlemex.android.lifecycle.ActivityStack;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.UpdateChecker;
import com.squareup.okhttp.Response;
import com.galterix.android.http.Request;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Date;

/**
 * 检测服务端是否有新的版本，如果有新版本，则提示用户下载
 */
public final class UpdateModel {
    /**
     * Splits a dot-separated version string. The first segment is kept as text and must match
     * (ignoring case); the next three are read as major, minor and patch. For "1.2.3" the prefix
     * is "1", major 2, minor 3 and patch 0.
     */
    private static final class VersionRule {
        public VersionRule(String version) {
            split = version.split("\\.");
            prefix = split[0];
            len = split.length;
            major = parseAt(1);
            minor = parseAt(2);
            patch = parseAt(3);
        }

        /**
         * 当前版本比较目标版本，后者即为目标版本号
         *
         * @param try2update 目标版本
         * @return <li>1  -->  当前版本较高
         * <li>0  -->  无差异
         * <li>-1 -->  当前版本较低
         * <li>-2 -->  前缀不相同
         */
        public int compare(VersionRule try2update) {
            // Major is compared first, then minor; patch decides only when both are equal. For
            // "v.1.2.5" against "v.1.3.0" the majors are equal and minor 2 is below 3, so the
            // result is -1.
            int result = 0;
            if (prefix.equalsIgnoreCase(try2update.prefix)) {
                if (this.major > try2update.major
                        || (this.major == try2update.major && this.minor > try2update.minor)) {
                    result = 1;
                } else if (this.major == try2update.major && this.minor == try2update.minor) {
                    if (this.patch > try2update.patch) {
                        result = 1;
                    } else if (this.patch == try2update.patch) {
                        result = 0;
                    } else {
                        result = -1;
                    }
                } else {
                    result = -1;
                }
            } else {
                // Callers that test for a result of at least 0 treat a prefix mismatch the same as
                // a lower version.
                result = -2;
            }
            return result;
        }

        /**
         * A missing segment counts as 0. A non-numeric segment throws NumberFormatException out of
         * the constructor.
         */
        private int parseAt(int i) {
            if (len > i) {
                return Integer.parseInt(split[i]);
            }
            return 0;
        }

        String[] split;
        private int major;
        private int minor;
        private int patch;
        private String prefix;
        private int len;
    }

    protected static final String TAG = "UpdateModel";
    /**
     * Set only by isNewVersion. When true, the prompts get no cancel button, and the service
     * connection and showInstallDialog act only in this case.
     */
    private boolean mustUpdate = false;
    /**
     * When set, isNewVersion runs this instead of letting a prompt appear.
     */
    private Runnable mRunnable;
    /**
     * Holds the most recently constructed instance.
     */
    public static UpdateModel updateModel;
    /**
     * Intent extra keys that startDownload uses to hand the URL and target file to
     * DownloadUpdateService.
     */
    public static String FILE_OF_APK = UpdateChecker.EXTRA_APK_FILE;
    public static String urlKey = UpdateChecker.EXTRA_DOWNLOAD_URL;
    /**
     * Written by promptNotice before any download prompt appears, then read by startDownload;
     * shared by all instances.
     */
    public static File fileOfAPK;

    public boolean isMustUpdate() {
        return mustUpdate;
    }

    private void setMustUpdate(boolean mustUpdate) {
        this.mustUpdate = mustUpdate;
    }

    public void setRunnable(Runnable runnable) {
        this.mRunnable = runnable;
    }

    public UpdateModel(Activity mActivity) {
        // Held weakly, so every later get() may return null once the activity is gone.
        this.activity = new WeakReference<Activity>(mActivity);
        updateModel = this;
    }

    /**
     * Static, so any stored result other than UNCHECKED makes later non-forced checks in the
     * process return at once.
     */
    private static UpdateResult checkResult = UpdateResult.UNCHECKED;

    /**
     * Check update result listener
     */
    public static UpdateCheckListener myUpdateCheckListener = new UpdateCheckListener() {

        @Override
        public void onCheckedOver(UpdateResult result) {
            switch (result) {
                // Besides a network failure, UNCHECKED also arrives when the manifest had no line
                // matching the package, so this toast shows in that case as well.
                case UNCHECKED:
                    ActivityStack.getInstance().getCurrentPageUi()
                            .toast("更新检测失败，请检查网络");
                    break;
                case REQUEST_ERROR:
                case ALREADY_LATEST:
                case HAS_NEW_VERSION:
                default:
                    break;
            }
        }
    };

    public void startVersionCheck(boolean forceCheck, final Activity activity, boolean useMyCallback,
                                  final UpdateCheckListener...uls) {
        if (!forceCheck && checkResult != UpdateResult.UNCHECKED) {
            // no need to startTime thread : has updated before
            Logger.v(TAG, "No need to startTime thread, checkResult: "
                    + checkResult);
            return;
        }
        // The handler is bound to the main looper, so the listener runs on the UI thread even
        // though the check runs on the worker.
        final Handler h = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                UpdateModel um = UpdateModel.this;
                checkResult = um.update(activity.getPackageName(), Http.UPDATE_URL);
                Logger.v(TAG, "checking result: " + checkResult);
                UpdateCheckListener listener = null;
                // The first vararg listener wins. The built-in listener is used only if none is
                // given (or it is null) and useMyCallback is true; otherwise nobody is notified.
                if (uls.length >= 1) {
                    listener = uls[0];
                }
                if (listener == null && useMyCallback) {
                    listener = myUpdateCheckListener;
                }
                if (listener != null) {
                    final UpdateCheckListener notifier = listener;
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            notifier.onCheckedOver(checkResult);
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Runs a synchronous request on the caller's thread, which is the worker thread from
     * startVersionCheck. A null or unsuccessful response, or an IOException while parsing, gives
     * REQUEST_ERROR.
     */
    private UpdateResult update(String pkgname, String urlget) {
        Logger.v(TAG, "prepare to update detection" + "   urlget:" + urlget);
        UpdateResult result = UpdateResult.UNCHECKED;
        Request<InputStream> request =
                new Request<InputStream>(urlget, true);
        request.setParam("timestamp", "" + new Date().getTime());
        request.setDebug(false);
        request.setManagerDebug(false);
        Response resp = request.synchRequest();
        if (resp != null && resp.isSuccessful()) {
            Logger.i(TAG, "http code: " + resp.code());
            try {
                result = handleResp(resp.body().byteStream(), pkgname);
            } catch (IOException e) {
                result = UpdateResult.REQUEST_ERROR;
                e.printStackTrace();
            }
        } else {
            result = UpdateResult.REQUEST_ERROR;
            Logger.e(TAG, "访问更新接口失败！");
        }
        return result;
    }

    private UpdateResult handleResp(InputStream in, String pkgname)
            throws UnsupportedEncodingException, IllegalStateException,
            IOException {
        // The manifest is read line by line: a line equal to the package name (ignoring case),
        // then version, download URL, an "ext" description line and the minimum version, stored in
        // arr[0] to arr[4].
        UpdateResult result = UpdateResult.UNCHECKED;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
        try {
            String[] arr = new String[5];
            String temp = null;
            int i = 0;
            Logger.v(TAG, "pkgname = " + pkgname);
            while ((temp = reader.readLine()) != null) {
                try {
                    Logger.e(TAG, "requestUpdate" + " readLine:" + temp);
                    // Lines before the package line are skipped. Once a line has been captured, i
                    // is above 0 and every following line is taken in order.
                    if (i == 0 && !temp.equalsIgnoreCase(pkgname)) {
                        continue;
                    }
                    arr[i++] = temp;

                    if (i == 4) {
                        // The fourth captured line keeps its text after the first four characters.
                        // "ext: a|b" becomes " a|b"; a line not starting with "ext" is stored as
                        // null.
                        if (arr[i - 1].startsWith("ext")) {
                            arr[i - 1] = arr[i - 1].substring(4);
                        } else {
                            arr[i - 1] = null;
                        }
                    }

                    // Stops after five lines. With fewer lines the remaining slots stay null.
                    if (i == 5) {
                        break;
                    }
                } catch (Exception e) {
                    // 忽略无法处理的行
                }
            }

            Logger.v(TAG, "pkg = " + arr[0]);
            Logger.v(TAG, "ver = " + arr[1]);
            Logger.v(TAG, "src= " + arr[2]);
            Logger.v(TAG, "ext = " + arr[3]);
            Logger.v(TAG, "minVer = " + arr[4]);

            // If the package line was never found, arr[0] is null, the comparison is false and the
            // result stays UNCHECKED.
            if (pkgname.equalsIgnoreCase(arr[0])) {
                if (isNewVersion(arr[1], arr[4])) {
                    Logger.i(TAG, "需要更新...");
                    promptNotice(arr[1], arr[2], arr[3]);
                    result = UpdateResult.HAS_NEW_VERSION;
                } else {
                    result = UpdateResult.ALREADY_LATEST;
                }
            }

        } finally {
            reader.close();
            Logger.v(TAG, "DONE Handle Http Resp");
        }
        return result;
    }

    /**
     * Returns true only when a prompt should be shown. It also sets mustUpdate: mandatory when the
     * current version is below minVer, optional when it is between minVer and serverVer.
     */
    private boolean isNewVersion(String serverVer, String minVer) {
        try {
            String curver = AppUtils.getVersionName(MainApp.getInstance());
            Logger.v(TAG, "current version = " + curver);
            // An exact text match skips parsing. All three rules are built before any comparison,
            // so a null or non-numeric minVer throws even when the current version is the latest.
            if (curver.equals(serverVer)) {
                return false;
            }
            VersionRule uplimit = new VersionRule(serverVer);
            VersionRule downlimit = new VersionRule(minVer);
            VersionRule tstVersion = new VersionRule(curver);
            if (tstVersion.compare(uplimit) >= 0) {
                return false;
            } else if (tstVersion.compare(downlimit) >= 0) {
                setMustUpdate(false);
                Logger.v(TAG, "cur activity:" + activity.get().getClass().getSimpleName());
                if (activity.get() instanceof LoginActivity) {
                    return false;
                }
            } else {
                // Below the minimum, or a prefix mismatch with both limits, counts as mandatory.
                setMustUpdate(true);
            }

            // Reached for both optional and mandatory updates; with a runnable set, no prompt is
            // shown and the result is ALREADY_LATEST.
            if (mRunnable != null) {
                mRunnable.run();
                return false;
            }
        } catch (Exception e) {
            // Any exception, such as a non-numeric segment or a null minVer, falls through to
            // return true.
            e.printStackTrace();
        }
        return true;
    }

    private WeakReference<Activity> activity;
    private File dirPath;
    /**
     * When this is empty, getFileOfAPK returns null, so no local APK is checked and the download
     * prompt is shown directly.
     */
    static final String rootPath = Utils.getSDPath();
    public static final String downloadFolder = "/norlemexDownload";

    /**
     * 提示用户更新：本地已存在与服务器大小一致的apk时提示安装，否则提示下载
     *
     * @param serverApkVer 服务器上最新的APK版本名
     * @param src          APK下载地址
     * @param ext          更新说明
     */
    private void promptNotice(final String serverApkVer, final String src, String ext) {
        // Runs on the worker thread from startVersionCheck. If the activity is gone or finishing,
        // nothing is shown.
        final Activity activity = this.activity.get();
        Logger.i(TAG, "activity:" + activity);
        if (activity == null
                || activity.isFinishing()) {
            return;
        }
        // ext is null when the fourth manifest line did not start with "ext", so such a manifest
        // produces no prompt.
        if (TextUtils.isEmpty(serverApkVer)
                || TextUtils.isEmpty(src)
                || TextUtils.isEmpty(ext)) {
            Logger.e(TAG, "Server Configuration Error");
            return;
        }
        // Only the second whitespace-separated token is used, with "|" turned into line breaks. "
        // a|b" splits into "" and "a|b", giving "a" and "b" on two lines.
        String res[] = ext.split("\\s+");
        String promptContent = "";
        if (res != null && res.length >= 2) {
            String[] sz = res[1].split("\\|");
            for (int i = 0; i < sz.length; i++) {
                String szTmp = sz[i];
                Logger.e(TAG, "item:" + szTmp);
                if (i == sz.length - 1) {
                    promptContent = promptContent + szTmp;
                } else {
                    promptContent = promptContent + szTmp + "\n";
                }
            }
        }

        /***************
         * 查找本地是否已有对应的apk，大小与服务器一致则提示安装，否则删除并提示更新
         ********/
        fileOfAPK = getFileOfAPK(src, false);

        // Passing false to getFileOfAPK keeps any existing file, so its size can be compared with
        // the server copy.
        if (fileOfAPK != null && fileOfAPK.exists()) {

            final long sizeOfLocalAPK = fileOfAPK
                    .length();
            final String nameOfLocalAPK = fileOfAPK.getName();
            Logger.e(TAG, ("fileOfAPK   nameOfLocalAPK:"
                            + nameOfLocalAPK
                            + "   sizeOfLocalAPK:" + sizeOfLocalAPK)
            );

            Logger.e(TAG,
                    "fileOfAPK 存在，是重名文件:" + fileOfAPK.getAbsolutePath());

            // A second synchronous request, made on the same worker thread.
            final long sizeOfRemoteAPK = getRemoteFileSize(src);
            Logger.e("ApkSize", "sizeOfLocalAPK:" + sizeOfLocalAPK + "   sizeOfRemoteAPK:" + sizeOfRemoteAPK);
            // A failed size lookup returns -1, which never equals a file length, so the local file
            // is deleted and a fresh download is offered.
            if (sizeOfLocalAPK == sizeOfRemoteAPK) {
                Utils.showUpdateAlertDialog(activity,
                        "更新提示","文件已更新，点击安装。",
                        new Runnable() {
                            @Override
                            public void run() {
                                Logger.i(TAG, "startInstall");
                                showInstallDialog(fileOfAPK);
                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.VIEW");
                                Uri uri = Uri.fromFile(fileOfAPK);
                                intent.setDataAndType(uri,
                                        "application/vnd.android.package-archive");
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                UpdateModel.this.activity.get()
                                        .startActivity(intent);
                            }
                        }, mustUpdate ? null : new Runnable() {

                            // Cancelling the install prompt deletes the whole download folder, not
                            // just this APK.
                            @Override
                            public void run() {
                                if (!TextUtils.isEmpty(rootPath)) {
                                    if (dirPath == null) {
                                        dirPath = new File(rootPath + downloadFolder);
                                    }
                                    Utils.delFolder(dirPath);
                                }
                            }
                        });
                return;
            } else {
                fileOfAPK.delete();
            }
        }
        promptUploadNotice(promptContent, src, activity);
    }

    private long getRemoteFileSize(String src) {
        // Stays -1 when the request fails or the response has no Content-Length header.
        long totleLen = -1;
        Request<InputStream> request = new Request<InputStream>(src,
                true);
        Response resp = request.synchRequest();
        if (resp != null && resp.isSuccessful()) {
            String contentLength = resp.header("Content-Length");
            if (contentLength != null) {
                totleLen = Long.valueOf(contentLength);
            }
        }
        return totleLen;
    }

    /**************
     * 根据src的文件名创建新的文件在手机上
     ********/
    @NonNull
    public File getFileOfAPK(final String src, boolean isDelReNameFiles) {
        // Returns null when rootPath is empty.
        File fileOfAPK = null;
        if (!TextUtils.isEmpty(rootPath)) {
            final String fileName = src
                    .substring(src.lastIndexOf("/"), src.length());

            // Also overwrites the dirPath field that the cancel action in promptNotice deletes.
            dirPath = new File(rootPath + downloadFolder);
            if (!dirPath.exists()) {
                dirPath.mkdirs();
            }

            fileOfAPK = new File(dirPath.getAbsolutePath(), fileName);
            if (fileOfAPK.exists() && isDelReNameFiles) {
                fileOfAPK.delete();
            }

        }
        return fileOfAPK;
    }

    /**
     * Confirming starts the download service and binds to it. For an optional update the cancel
     * action does nothing.
     */
    private void promptUploadNotice(final String promptContent, final String src, final Activity activity) {
        Utils.showUpdateAlertDialog(activity, "更新提示",
                promptContent, new Runnable() {
                    @Override
                    public void run() {
                        Logger.i(TAG, "点击确定");
                        startDownload(activity, src);
                        bindDownloadService(activity);
                    }
                }, mustUpdate ? null
                        : new Runnable() {
                    @Override
                    public void run() {
                    }
                });
    }

    /**
     * Sends the static fileOfAPK, so it carries whatever file promptNotice last chose, or null if
     * none was chosen.
     */
    public static void startDownload(Context context, String url) {
        Logger.i(TAG, "startDownload");
        Intent intent = new Intent(context, DownloadUpdateService.class);
        intent.putExtra(urlKey, url);
        intent.putExtra(FILE_OF_APK, fileOfAPK);
        context.startService(intent);
    }

    /**
     * The service is started before binding, so it keeps running after an unbind until it stops
     * itself.
     */
    private void bindDownloadService(Context context) {
        Intent intent = new Intent(context, DownloadUpdateService.class);
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    public void unbindDownloadService(Context context) {
        // unbindService throws IllegalArgumentException when this connection is not bound; that
        // case is only logged.
        try {
            context.unbindService(conn);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private ServiceConnection conn = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Only a mandatory update attaches the progress callback. An optional download runs
            // with no dialog from this class.
            if (mustUpdate) {
                final ProgressDialog dialog = getProgressDialog(activity.get());
                dialog.show();
                // Assumes the binder is DownloadUpdateService's DownloadBinder; any other binder
                // makes the cast throw.
                DownloadUpdateService.DownloadBinder bind = (DownloadUpdateService.DownloadBinder) service;
                bind.getService().setCallback(new DownloadUpdateService.DownloadCallback2() {

                    @Override
                    public void onProgress(int progress, float curLength, long totleLength) {
                        // The dialog is not cancelable, so it stays up until onFinished closes it.
                        dialog.setProgress(progress);

                    }

                    @Override
                    public void onFinished(File file) {
                        if (dialog.isShowing()) {
                            dialog.cancel();
                        }
                        showInstallDialog(file);
                    }

                });
            }
        }

    };

    /**
     * A horizontal progress bar that cannot be dismissed by the user.
     */
    private ProgressDialog getProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle("下载更新");
        dialog.setCancelable(false);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        return dialog;
    }

    /**
     * Shows nothing for optional updates. The confirm action in promptNotice also starts the
     * install intent itself, so a mandatory update gets both the dialog and the intent.
     */
    private void showInstallDialog(final File file) {
        if (mustUpdate) {
            new AlertDialog.Builder(activity.get())
                    .setTitle("下载更新")
                    .setMessage("文件已更新，点击安装。")
                    .setNegativeButton("安装", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // The mShowing field is looked up on the dialog's superclass. If
                                // that fails, the error is printed and the install still starts.
                                Field field = dialog.getClass().getSuperclass()
                                        .getDeclaredField("mShowing");
                                field.setAccessible(true);
                                // 将mShowing变量设为false，使对话框点击按钮后不被关闭
                                field.set(dialog, false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Intent intent = Utils.getInstallIntent(file);
                            activity.get().startActivity(intent);
                        }

                    })
                    .setCancelable(false).create().show();
        }
    }


    /**
     * UNCHECKED covers both the state before any check and a manifest without the package.
     * REQUEST_ERROR covers a failed or unreadable response.
     */
    public enum UpdateResult {
        UNCHECKED,
        ALREADY_LATEST,
        HAS_NEW_VERSION,
        REQUEST_ERROR
    }

    /**
     * Called on the main thread once a check finishes, with the stored checkResult.
     */
    public interface UpdateCheckListener {
        public void onCheckedOver(UpdateResult result);
    }

}
