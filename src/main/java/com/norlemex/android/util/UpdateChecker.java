package com.norlemex.android.util;

import android.app.Activity;

/**
 * A screen's handle on the version check: checkUpdate asks the shared checker
 * (http.UpdateChecker), which shows UpdateDialog on the screen in front when the server's version
 * file names a newer version.
 */
public class UpdateChecker {

    /** Extras of the download service's intent. */
    public static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
    public static final String EXTRA_APK_FILE = "apkFile";

    private Activity activity;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void checkUpdate(boolean force, Activity activity, boolean silent) {
        this.activity = activity;
        com.norlemex.android.http.UpdateChecker.getInstance().requestUpdate();
    }

    public void release(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
