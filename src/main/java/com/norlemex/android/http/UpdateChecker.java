/*
 * Checks a remote plain-text version file for an entry that matches the app's package name, and
 * shows an update dialog on the current page. A lazily created singleton owns a background
 * HandlerThread. requestUpdate posts MSG_CHECK when no result is cached; that message fetches and
 * parses the file on that thread and stores the result in a static field. When a result is already
 * cached, requestUpdate posts MSG_REFRESH, which reuses it. Either path ends in showUpdateDialog.
 * That method skips pages that are missing, finishing, destroyed, on the forbidden list, or
 * already flagged as having shown the dialog.
 */
package com.norlemex.android.http;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.norlemex.android.http.api.ForbidShowUpdateActivityNames;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.util.UpdateDialog;
import com.norlemex.android.lifecycle.ActivityStack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Date;

import okhttp3.Response;

public class UpdateChecker {
    private static String TAG = UpdateChecker.class.getSimpleName();

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile UpdateChecker instance;

    /**
     * Bound to the background looper, so fetch and the dialog step run one message at a time on
     * that thread, not the caller's.
     */
    private Handler handler;
    /**
     * Static and shared by every message. It stays null until a fetch parses an entry, and
     * requestUpdate picks its message by testing it.
     */
    private static UpdateResult cachedResult;
    private final int MSG_CHECK = 0;
    private final int MSG_REFRESH = 1;

    private UpdateChecker() {
        HandlerThread handlerThread = new HandlerThread("Update_Api_Dispatcher");
        // The thread must be started before getLooper, which waits until the thread's looper is
        // ready.
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper()) {

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                switch (msg.what) {
                    case MSG_CHECK:
                        // A null result leaves the cache null, so the next requestUpdate schedules
                        // another fetch.
                        cachedResult = fetch();
                        if (cachedResult != null) {
                            // Drops MSG_CHECK messages queued by repeated requestUpdate calls
                            // while this fetch ran, so they do not fetch again.
                            removeMessages(MSG_CHECK);
                            showUpdateDialog();
                        }
                        break;

                    case MSG_REFRESH:
                        showUpdateDialog();
                        break;

                    default:
                        break;
                }

            }
        };

    }

    public static UpdateChecker getInstance() {
        if (instance == null) {
            synchronized (UpdateChecker.class) {
                if (instance == null) {
                    instance = new UpdateChecker();
                }
            }
        }
        return instance;
    }

    public void requestUpdate() {
        if (cachedResult == null) {
            handler.sendEmptyMessage(MSG_CHECK);
        } else {
            // A result already exists, so pending fetches are cancelled and only the cached result
            // is shown.
            handler.removeMessages(MSG_CHECK);
            handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    private void showUpdateDialog() {
        // Uses the page on top of ActivityStack. With no page, nothing is shown.
        BaseActivity currentBaseActivity = ActivityStack.getInstance().getCurrentPageUi();
        if (currentBaseActivity == null) {
            return;
        }
        Activity currentActivity = currentBaseActivity.activity;
        if (currentActivity != null) {
            if (currentActivity.isFinishing() || currentActivity.isDestroyed()) {
                return;
            }
            String currActivityName = currentActivity.getClass().getSimpleName();
            // Compares simple class names against the constants of ForbidShowUpdateActivityNames.
            if (isActivityForbidden(currActivityName)) {
                return;
            }
            if (currentBaseActivity.updateDialogShown) {
                return;
            }
            // The flag is set before showing. A later MSG_REFRESH on the same page returns at the
            // check above instead of opening a second dialog.
            currentBaseActivity.updateDialogShown = true;
            UpdateDialog updateDialog = new UpdateDialog(currentActivity);
            updateDialog.setAutoPrompt(true);
            updateDialog.showUpdate(cachedResult.latestVersion, cachedResult.downloadUrl, cachedResult.updateTip);
        }
    }


    /**
     * Reads the version file now (blocking); null when it can't be had.
     */
    public static UpdateResult fetch() {
        // Adds the current time in milliseconds as a timestamp parameter, so each request's query
        // string differs. The call blocks on the caller's thread.
        Response httpResponse = new RequestBuilder()
                .setUrl(HttpRequest.otherBaseUrl)
                .addParam("timestamp", String.valueOf(new Date().getTime()))
                .setTimeout(10000L)
                .useGet()
                .setTag(TAG)
                .build()
                .execute();
        return parseResponse(httpResponse);
    }

    /**
     * Skips lines until one equals the package name, ignoring case, then reads the next four lines
     * in order. Example: "a.other", "com.app", "2.1", "url-line", "ext New features", "2.0" gives
     * version "2.1", tip "New features" and force version "2.0".
     */
    private static UpdateResult parseResponse(Response response) {
        UpdateResult updateResult = null;
        if (response != null && response.isSuccessful()) {
            String localPackageName = MainApp.getInstance().getPackageName();
            InputStream inputStream = response.body().byteStream();
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
                int index = 0;
                String forceVersion = null;
                String latestVersion = null;
                String downloadUrl = null;
                String updateTip = null;
                String packageName = null;

                String line;
                while ((line = reader.readLine()) != null) {
                    // skip lines until the entry of this package is found
                    if (index == 0 && !line.equalsIgnoreCase(localPackageName)) {
                        continue;
                    }
                    try {
                        switch (index++) {
                            case 0:
                                packageName = line;
                                break;

                            case 1:
                                latestVersion = line;
                                break;

                            case 2:
                                downloadUrl = line;
                                break;

                            case 3:
                                updateTip = line;
                                // substring(4) drops "ext" plus one separator character. A tip
                                // line without the prefix yields a null tip.
                                if (line.startsWith("ext")) {
                                    updateTip = line.substring(4);
                                } else {
                                    updateTip = null;
                                }
                                break;

                            case 4:
                                forceVersion = line;
                                break;
                        }
                        // Stops once the package line and its four following lines are consumed.
                        // If the file ends earlier, the unread fields stay null but a result is
                        // still built.
                        if (index == 5) {
                            break;
                        }
                    } catch (Exception e) {
                        // just ignore this wrong info line
                    }
                }
                // A null result means the package entry was never found or the read failed.
                if (packageName != null) {
                    // Size is always passed as "0".
                    updateResult = new UpdateResult(latestVersion, downloadUrl, "0", updateTip, forceVersion);
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // Closing the reader closes the body stream of a successful response.
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        } else if (response != null) {
            // A failed response is closed here because its body is never read.
            response.close();
        }
        return updateResult;
    }

    private boolean isActivityForbidden(String currActivityName) {
        boolean isForbidden = false;
        // Reads each declared field of the interface and compares its value. Because the fields
        // are static, the argument to field.get is ignored.
        Field[] fields = ForbidShowUpdateActivityNames.class.getDeclaredFields();
        for (Field field : fields) {
            String name = field.getName();
            String forbidActivityName = null;
            try {
                forbidActivityName = (String) field.get(name);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            isForbidden = currActivityName.equals(forbidActivityName);
            if (isForbidden) {
                break;
            }
        }
        return isForbidden;
    }

    /**
     * Value holder for one parsed entry, read by showUpdateDialog through the package-visible
     * fields.
     */
    public static class UpdateResult {

        String latestVersion;
        String downloadUrl;
        String size;
        String updateTip;
        String forceVersion;

        /**
         * @param latestVersion 最新版本号
         * @param downloadUrl   下载地址
         * @param size          文件大小
         * @param updateTip     更新信息介绍
         * @param forceVersion  强制更新版本
         */
        public UpdateResult(String latestVersion, String downloadUrl, String size, String updateTip, String forceVersion) {
            super();
            this.latestVersion = latestVersion;
            this.downloadUrl = downloadUrl;
            this.size = size;
            this.updateTip = updateTip;
            this.forceVersion = forceVersion;
        }

        public String getLatestVersion() {
            return latestVersion;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getUpdateTip() {
            return updateTip;
        }

        @Override
        public String toString() {
            return "Result{" +
                    "latestVersion='" + latestVersion + '\'' +
                    ", downloadUrl='" + downloadUrl + '\'' +
                    ", size='" + size + '\'' +
                    ", updateTip='" + updateTip + '\'' +
                    ", forceVersion='" + forceVersion + '\'' +
                    '}';
        }
    }
}
