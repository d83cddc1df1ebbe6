/*
 * Shows a 版本更新 prompt for a newer version; on 立即更新 it starts the download service by class name
 * and passes the download URL. Nothing is shown if the screen is finishing, the URL is empty, or
 * the version is not newer than the installed one.
 */
package com.norlemex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

/**
 * 版本更新: tells of a newer version and, on 立即更新, has the download service fetch it.
 */
public class UpdateDialog {

    private static final String DOWNLOAD_SERVICE = "com.norlemex.android.swiper.service.DownloadUpdateService";

    private final Activity activity;
    private boolean autoPrompt;

    public UpdateDialog(Activity activity) {
        this.activity = activity;
    }

    /** Shown without the user asking (from a check the app started itself). */
    public void setAutoPrompt(boolean autoPrompt) {
        this.autoPrompt = autoPrompt;
    }

    public void showUpdate(String latestVersion, final String downloadUrl, String tip) {
        // This check repeats the version comparison, so callers other than UpdateChecker cannot
        // offer an older or equal version. latestVersion must not be null.
        if (activity.isFinishing() || TextUtils.isEmpty(downloadUrl)
                || UpdateChecker.compareVersion(latestVersion, AppUtils.getVersionName(activity)) <= 0) {
            return;
        }
        String message = "发现新版本 " + latestVersion + (TextUtils.isEmpty(tip) ? "" : "\n" + tip);
        // When autoPrompt is set, the dialog cannot be dismissed with back or an outside tap; the
        // user has to pick one of the two buttons.
        new AlertDialog.Builder(activity)
                .setTitle("版本更新")
                .setMessage(message)
                .setCancelable(!autoPrompt)
                .setNegativeButton("以后再说", null)
                .setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // Only the download URL goes into the intent; the service is addressed by
                        // its class name inside this app.
                        intent.setClassName(activity, DOWNLOAD_SERVICE);
                        intent.putExtra(UpdateChecker.EXTRA_DOWNLOAD_URL, downloadUrl);
                        activity.startService(intent);
                    }
                }).show();
    }
}
