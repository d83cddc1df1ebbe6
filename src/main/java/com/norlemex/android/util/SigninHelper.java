/*
 * Runs a sign-in that needs the device location: it shows a non-cancelable loading dialog, uses
 * the last known location if LocationHelper has one, and otherwise requests one and waits for
 * LocationReceiver. Once a location is known, submitSignin posts it to the server and reports the
 * outcome through SigninCallback, dismissing the dialog on each success or failure path. The
 * activity, dialog, callback and message view are kept in fields that the receiver and the request
 * callbacks read later, so one helper instance should run one sign-in at a time.
 */
package com.norlemex.android.util;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.widget.Toast;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

/**
 * 处理签到逻辑
 */
public class SigninHelper {

    public void startSignin(Activity activity, LoadingDialog loadingView, SigninCallback callback, BaseActivity messageView) {
        this.activity = activity;
        this.loadingView = loadingView;
        this.callback = callback;
        this.messageView = messageView;

        loadingView.show();
        loadingView.setCancelable(false);
        // 获取已有的定位信息
        Location loc = LocationHelper.getInstance().getLastLocation();
        NorlemexLog.info("SigninUtil", "location:" + loc);
        if (loc == null) {
            // 如果没有定位信息
            locationListener = new LocationReceiver();
            // The receiver is kept in a field because its onStart passes the same object to
            // startUpdates, so updates arrive back at onLocation.
            LocationHelper.getInstance().requestLocation(activity, PermissionUtils.LOCATION_PERMISSIONS, locationListener);
        } else {
            NorlemexLog.info("SigninUtil", "本来就有 位置信息--- 去签到");
            submitSignin(loc, activity);
        }
    }

    private Activity activity;
    private LocationHelper.LocationCallback locationListener;
    private LoadingDialog loadingView;
    private SigninCallback callback;
    private BaseActivity messageView;

    public interface SigninCallback {
        void onSuccess();

        void onFailure();
    }

    private class LocationReceiver implements LocationHelper.LocationCallback {

        @Override
        public void onLocation(Location location) {
            NorlemexLog.info("SigninUtil", "位置信息获取成功--- 去签到");
            submitSignin(location, activity);
        }

        @Override
        public void onError(int errorCode, String errorInfo) {
            // Location errors show a toast, while permission denial below ends without one; both
            // close the dialog and report failure.
            Toast.makeText(activity, "位置信息获取失败...", Toast.LENGTH_SHORT).show();
            loadingView.dismiss();
            if (callback != null)
                callback.onFailure();
        }

        @Override
        public void onPermissionDenied(String[] permissions, boolean onceMore) {
            loadingView.dismiss();
            if (callback != null)
                callback.onFailure();
        }

        @Override
        public void onStart() {
            loadingView.setMessage("正在获取位置信息...");
            LocationHelper.getInstance().startUpdates(locationListener, LocationHelper.DEFAULT_PRIORITY);
        }
    }

    private void submitSignin(Location location, final Context context) {
        loadingView.setMessage("签到中，请勿退出...");
        // 显示提示 签到中
        HttpRequest req = new HttpRequest("/signin.action", true);
        // Longitude comes first, e.g. longitude 116.4 and latitude 39.9 give "116.4,39.9".
        req.addParam("position", location.getLongitude() + "," + location.getLatitude());
        req.setCancelable(false);
        // The request's own loading indicator is off because this helper's dialog is already
        // showing.
        req.setShowLoading(false);
        req.addCommonParams(context);
        req.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse data, Object... extra) {
                loadingView.dismiss();
                if (data.success) {
                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (callback != null)
                                callback.onSuccess();
                        }
                    };
                    // If handleSignResult returns false, r runs here, so callback.onSuccess is
                    // called right away; otherwise r is passed on to SessionHelper. The
                    // application context must be a MainApp for this cast.
                    if (!SessionHelper.handleSignResult(data, (MainApp) activity.getApplicationContext(), messageView, r, null)) {
                        r.run();
                    }
                } else {
                    messageView.showMessage(data.respMsg);
                    if (callback != null)
                        callback.onFailure();
                }
            }

            @Override
            public void onFailure(int statusCode, String response, int code, Object... extra) {
                loadingView.dismiss();
                messageView.showMessage(response);
                if (callback != null)
                    callback.onFailure();
            }
        });
    }
}
