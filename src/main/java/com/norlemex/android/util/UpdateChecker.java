/*
 * Checks whether a newer app version exists and stores downloaded APKs. checkUpdate only records
 * the screen and hands the request to the shared http.UpdateChecker instance. check fetches the
 * version data on a worker thread and posts the result back to the main thread. There onFetched
 * turns it into an UpdateResult, shows UpdateDialog for a newer version, and calls the callback.
 * The activity and callback fields are shared between check, onFetched and release. A screen that
 * releases before the fetch returns gets no dialog and no callback.
 */
package com.norlemex.android.util;

import android.app.Activity;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.norlemex.android.swiper.MainApp;

import java.io.File;

/**
 * A screen's handle on the version check: checkUpdate asks the shared checker
 * (http.UpdateChecker), which shows UpdateDialog on the screen in front when the server's version
 * file names a newer version; check reads the version file itself and tells its callback the result.
 */
public class UpdateChecker {

    /** Extras of the download service's intent. */
    public static final String EXTRA_DOWNLOAD_URL = "downloadUrl";
    public static final String EXTRA_APK_FILE = "apkFile";

    public enum UpdateResult {
        HAS_UPDATE, ALREADY_LATEST, UNCHECKED, REQUEST_ERROR
    }

    public interface UpdateCallback {
        void onResult(UpdateResult updateResult);
    }

    /** Where downloaded APKs go. */
    public static class FileManager {
        /**
         * Returns null when the app's external downloads directory is unavailable. The file name
         * is the URL's last path segment with any query string cut off: a URL ending in
         * /v2.apk?t=5 gives v2.apk. A URL ending in a slash gives an empty name, so the file falls
         * back to update.apk. With deleteOld, an existing file of that name is removed first so a
         * download starts from an empty file.
         */
        public File getApkFile(String url, boolean deleteOld) {
            File dir = MainApp.getInstance().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dir == null) {
                return null;
            }
            dir.mkdirs();
            String name = url.substring(url.lastIndexOf('/') + 1);
            int query = name.indexOf('?');
            if (query >= 0) {
                name = name.substring(0, query);
            }
            File apk = new File(dir, TextUtils.isEmpty(name) ? "update.apk" : name);
            if (deleteOld && apk.exists()) {
                apk.delete();
            }
            return apk;
        }
    }

    public static final FileManager fileManager = new FileManager();

    private Activity activity;
    private UpdateCallback callback;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Records this screen as the current one, so a later release(activity) from it clears the
     * registration.
     */
    public void checkUpdate(boolean force, Activity activity, boolean silent) {
        this.activity = activity;
        com.norlemex.android.http.UpdateChecker.getInstance().requestUpdate();
    }

    /**
     * Reads the version file in the background; a newer version is offered in UpdateDialog.
     */
    public void check(boolean force, Activity activity, boolean silent, UpdateCallback callback) {
        // The last call wins: a second check replaces the activity and callback, so only the
        // newest caller hears the result.
        this.activity = activity;
        this.callback = callback;
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread("update-check") {
            @Override
            public void run() {
                // The fetch runs off the main thread. The result is posted to the main looper,
                // because onFetched shows a dialog and calls the callback, and both must happen on
                // the UI thread.
                final com.norlemex.android.http.UpdateChecker.UpdateResult result =
                        com.norlemex.android.http.UpdateChecker.fetch();
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onFetched(result);
                    }
                });
            }
        }.start();
    }

    private void onFetched(com.norlemex.android.http.UpdateChecker.UpdateResult result) {
        // Copies the fields first; if release cleared either of them while the fetch was running,
        // the result is dropped silently.
        Activity current = activity;
        UpdateCallback cb = callback;
        if (current == null || cb == null) {
            return;
        }
        UpdateResult updateResult;
        // A null fetch result means the request failed. An empty latest version means the server
        // named none, so the check counts as unchecked rather than up to date.
        if (result == null) {
            updateResult = UpdateResult.REQUEST_ERROR;
        } else if (TextUtils.isEmpty(result.getLatestVersion())) {
            updateResult = UpdateResult.UNCHECKED;
        } else if (compareVersion(result.getLatestVersion(), AppUtils.getVersionName(current)) > 0) {
            updateResult = UpdateResult.HAS_UPDATE;
            new UpdateDialog(current).showUpdate(result.getLatestVersion(), result.getDownloadUrl(),
                    result.getUpdateTip());
        } else {
            updateResult = UpdateResult.ALREADY_LATEST;
        }
        cb.onResult(updateResult);
    }

    /**
     * Compares dot-separated versions part by part as numbers, padding the shorter one with zeros.
     * Example: 1.10.2 against 1.9 gives equal first parts, then 10 > 9, so 1. Also 2.0 equals 2. A
     * null b is read as an empty version, which parses to 0; a must not be null.
     */
    static int compareVersion(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = (b == null ? "" : b.trim()).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0;
            int q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return p < q ? -1 : 1;
            }
        }
        return 0;
    }

    /**
     * Keeps only the digits, so 3-beta reads as 3. A part with no digits, or with more digits than
     * fit in an int, throws NumberFormatException and counts as 0.
     */
    private static int parse(String part) {
        try {
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void detach(Activity activity) {
        release(activity);
    }

    public void release(Activity activity) {
        // Clears only if the given screen is the one registered, so a screen that has already been
        // replaced cannot erase a newer screen's check.
        if (this.activity == activity) {
            this.activity = null;
            this.callback = null;
        }
    }
}
