/*
 * Signs in by sending the device position to the server. signin stores its arguments in fields,
 * shows a non-cancelable progress dialog and gets a location. A fix that is already known goes
 * straight to the request. Without one, a disabled location service leads to a settings alert and
 * onFail, while an enabled one starts a location request whose listener continues the flow. The
 * asynchronous callbacks read the fields, so overlapping signin calls on one instance overwrite
 * each other's activity, dialog and callback.
 */
package com.norlemex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.provider.Settings;
import android.widget.Toast;

import com.norlemex.android.http.Http;
import com.norlemex.android.http.Resp;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.views.ProgressDialogBuilder;
import com.galterix.android.http.Request;

public class SigninUtil {
	private static final String TAG = "SigninUtil";

	private Activity activity;
	private ProgressDialogBuilder pd_loading;
	private OnCallback callback;
	private UILayer ui;

	public SigninUtil() {

	}

	public void signin(Activity activity, ProgressDialogBuilder pd_loading, OnCallback callback, UILayer ui) {

		this.activity = activity;
		this.pd_loading = pd_loading;
		this.callback = callback;
		this.ui = ui;

		pd_loading.show();
		pd_loading.setCancelable(false);
		Location location = LocationUtils.getInstance().fetchCurrLocation();
		Logger.i(TAG, "location:" + location);

		// A null fix with the service enabled only means none is known yet, so it waits for a
		// fresh one rather than failing.
		if(null ==location){
			if(!LocationUtils.getInstance().isEnable()){
				pd_loading.dismiss();
				consumeFailureAlert(activity, "位置服务设置有误，请检查！");
				if(callback!=null){
					callback.onFail();
				}
			}else{
				pd_loading.setMessage("正在获取位置信息...");
				LocationUtils.OnLocationListener listener = new MyLocationListener();
				LocationUtils.getInstance().startLocation(listener, LocationUtils.TIMEOUT_LONG);
			}
		}else{
			doRequestForSigin(location, activity);
		}
	}

	private void doRequestForSigin(Location location, Context ctx) {
		pd_loading.setMessage("签到中，请勿退出...");
		Http http = new Http("/signin.action", true);
		// The position is sent as longitude then latitude, e.g. longitude 116.4 and latitude 39.9
		// give "116.4,39.9".
		http.setParam("position", location.getLongitude() + "," + location.getLatitude());
		http.setDebug(false);
		http.setManagerDebug(false);
		http.autoCompleteParam(ctx);
		http.asyncRequest(new Request.ResponseListener<Resp>() {

			@Override
			public void onResp(int id, Resp resp, Object... obj) {
				pd_loading.dismiss();
				if (resp.success) {
					Runnable mustRun = new Runnable() {
						@Override
						public void run() {
							if(callback!=null){
								callback.onSuccess();
							}
						}
					};
					// When parserForSign returns false, mustRun is run here to report success;
					// when it returns true, onSuccess depends on what parserForSign does with
					// mustRun.
					boolean supportPerfectBill = POS.parserForSign(resp, (MainApp) activity.getApplicationContext(), ui,mustRun,null);
					if(!supportPerfectBill){
						mustRun.run();
					}
				} else {
					ui.toast(resp.respMsg);
					if(callback != null){
						callback.onFail();
					}
				}
			}

			@Override
			public void onErr(int id, String err, int httpCode, Object... obj) {
				pd_loading.dismiss();
				ui.toast(err);
				if(callback != null){
					callback.onFail();
				}
			}
		});
	}


	/**
	 * Continues signin after an asynchronous fix, using the activity stored by the last signin
	 * call as the request context.
	 */
	private class MyLocationListener implements LocationUtils.OnLocationListener {

		@Override
		public void onLocationSuccess(Location location) {
			doRequestForSigin(location, activity);
		}

		@Override
		public void onLocationFail(int code, String msg) {
			Toast.makeText(activity, "位置信息获取失败...", Toast.LENGTH_SHORT).show();
			pd_loading.dismiss();
			if(callback !=null){
				callback.onFail();
			}
		}

	}


	/**
	 * The button checks the service again at click time and opens the location settings screen
	 * only if it is still disabled; because the dialog cannot be cancelled, the user must press
	 * the button.
	 */
	private void consumeFailureAlert(final Activity activity, String error){
		// 转到手机设置界面，用户设置GPS
		new AlertDialog.Builder(activity).setTitle("提示").setMessage(error).setPositiveButton("检查设置", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (!LocationUtils.getInstance().isEnable()) {
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(intent);
				}
			}
		}).setCancelable(false).show();
	}

	/**
	 * Either method may be skipped, since callback may be null and each call site checks for that.
	 */
	public interface OnCallback {
		void onSuccess();
		void onFail();
	}
}
