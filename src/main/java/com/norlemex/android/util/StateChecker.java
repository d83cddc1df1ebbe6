/*
 * Gatekeeping checks decide whether the user may trade or should see a popup, reading flags from
 * the session the BaseActivity holds. Each check redirects to login when there is no session. When
 * a condition fails, it returns false after showing a dialog or status message whose button leads
 * to the page that resolves it, such as device binding, the auth pages or location settings.
 * refreshAuthStatus and checkDredgeMachine fetch server state and write the session flags that
 * checkTradeAuth, shouldShowD0Popup, isDeviceBound and isNaamMoneyEnabled read, so those checks
 * see current data only after a refresh has completed. loadVipInfo caches member info in the same
 * session.
 */
package com.norlemex.android.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.swiper.BindDeviceSelectActivity;
import com.norlemex.android.swiper.IndexOfPosActivity;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.T1AuthMainActivity;
import com.norlemex.android.swiper.T1AuthProcessActivity;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.connection.ConnectHandlerFactory;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.device2.DeviceManager;
import com.network.http.client.HttpClient.ResponseCallback;

/**
 * 帮助检查各种状态
 */
public class StateChecker {

	/**
	 * Source of the session and of navigation, status and message display; the activity field is
	 * used instead as the dialog context and as the component Intents start from.
	 */
	private BaseActivity ui;
	private Activity activity;
	/**
	 * loadVipInfo tolerates null here, but checkDredgeMachine calls it directly, so that method
	 * needs a non-null dialog.
	 */
	private LoadingDialog loadingDialog;
	/**
	 * Taken from MainApp once at construction; its numeric state codes drive checkLocationReady
	 * and checkDeviceIdle.
	 */
	private final DeviceManager deviceManager;

	public StateChecker(BaseActivity activity,
			Activity wrapActivity, LoadingDialog loadingDialog) {
		ui = activity;
		this.activity = wrapActivity;
		this.loadingDialog = loadingDialog;
		deviceManager = MainApp.getDeviceManager();
	}

	// 检查POS绑定、设备绑定、移动商户及签到状态
	public boolean checkMobileMerchant() {
		// Checks run in a fixed order and stop at the first failure: POS binding, device binding,
		// mobile-merchant flag, then sign-in. Only the last can make the result true; a missing
		// sign-in starts signin and still returns false, so the caller has to check again
		// afterwards.
		boolean result = false;
		Session2 session = ui.getSession();
		if (session == null) {
			ui.redirectToLogin();
		} else {
			if (checkPosBound()) {
				if(!isDeviceBound()){
					showDeviceUnboundDialog();
					return false;
				}
				// 未绑定移动商户时提示绑定
				AppLog.info("StateCheck", "Http.SESSION_IS_MOBILE_MERCHANT" +
						session.getBoolean("isMobileMerchant", false));
				if (!session.getBoolean("isMobileMerchant", false)) {
					showBindDeviceDialog();
				} else if (checkDeviceSigned()) {
					result = true;
				}
			}
		}
		return result;
	}

	// D0弹层
	public boolean shouldShowD0Popup() {
		boolean result = false;
		Session2 session = ui.getSession();
		if (session == null) {
			ui.redirectToLogin();
		} else {
			// isMerchantD0 is stored by refreshAuthStatus and only counts once t1AllPassed is set,
			// so a merchant not yet fully passed never gets the popup.
			if (session.getBoolean("t1AllPassed")) {
				AppLog.info("devuser", "authstatus  是否要弹窗: ISMERCHANTD0 :" +
						session.getBoolean("isMerchantD0"));
				result = session.getBoolean("isMerchantD0", false);
			}
		}
		return result;
	}

	// 代签到弹层
	public boolean shouldShowAgencyPopup() {
		boolean result = false;
		Session2 session = ui.getSession();
		if (session == null) {
			ui.redirectToLogin();
		} else {
			AppLog.info("devuser", "签到  是否要弹窗: agencyTrade " + session.getBoolean("agencyTrade"));
			if(session.getBoolean("agencyTrade")){
				// Both statuses SessionHelper reports for (0,4) and (1,4) must be VERIFIED; any
				// other combination, or agencyTrade unset, yields false.
				if(
				SessionHelper.getAuthStatusAt(0,4,ui) == SessionHelper.AuthStatus.VERIFIED &&
				SessionHelper.getAuthStatusAt(1,4, ui) == SessionHelper.AuthStatus.VERIFIED
				){
					result =  true;
				}else {
					result = false;
				}
			}else {
				result = false;
			}
		}
		return result;
	}

	public boolean checkTradeAuth(boolean showConnectionDialog) {
		// Stricter than checkMobileMerchant: device binding is tested before POS binding, and
		// after sign-in the auth flags must also pass. The first failing check shows its own
		// dialog and returns false.
		boolean result = false;
		Session2 session = ui.getSession();
		if (session == null) {
			ui.redirectToLogin();
		} else if (!isDeviceBound()) {
			showDeviceUnboundDialog();
			return false;
		} else {
			if (isDeviceBound()) {
				if (!checkPosBound()) {
					return false;
				}
				// 未绑定移动商户时提示绑定
				AppLog.info("StateCheck", "Http.SESSION_IS_MOBILE_MERCHANT" +
						session.getBoolean("isMobileMerchant", false));
				if (!session.getBoolean("isMobileMerchant", false)) {
					showBindDeviceDialog();
					return false;
				} else if (!checkDeviceSigned()) {
					return false;
				}
				// t1Reviewing defaults to true, so a session that never stored it is treated as
				// under review. The reviewing case is tested first, so a merchant with one step
				// reviewing and another unsubmitted sees the reviewing dialog rather than the
				// open-service one.
				if (session.getBoolean("t1Reviewing", true) || session.getBoolean("t1HaveOneReviewing", false)) {
					showReviewingDialog();
					return false;
				} else if (session.getBoolean("t1HaveOneUnSubmit", false)) {
					showActionDialog("该功能需要先开通收款", "去开通");
					return false;
				} else if (!session.getBoolean("t1AllPassed", false)) {
					showActionDialog("您的资质认证未通过", "重新填写");
					return false;
				}
			}
			// The connection flow is only started after every check passed; true is returned
			// without waiting for the device to connect.
			if (showConnectionDialog) {
				ConnectHandlerFactory.startWithActivity(activity);
			}
			result = true;
		}
		return result;
	}

	public boolean isDeviceBound() {
		Session2 session = ui.getSession();
		if (session == null) {
			ui.redirectToLogin();
			return false;
		} else {
			// An opType of 2 is the only value reported as unbound; a missing key reads as 0 and
			// counts as bound.
			if (session.getInt(IntentKeys.opTypeKey, 0) == 2)
			return false;
		}
		return true;
	}

	private boolean checkDeviceSigned() {
		boolean result = false;
		Session2 session = ui.getSession();
		if (session == null) {
			ui.redirectToLogin();
		} else if (!session.getBoolean("isSigned", false)) {
			new SigninHelper().startSignin(activity, loadingDialog,
					new SigninHelper.SigninCallback() {

						@Override
						public void onSuccess() {
							ui.showStatus("设备初始化完成...");
						}

						@Override
						public void onFailure() {

						}
					}, ui);
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * 交易中心 POS绑定检查
	 *
	 * @return true为成功绑定,false为未绑定
	 */
	public boolean checkPosBound() {
		boolean result = false;
		Session2 session = ui.getSession();
		// Unlike the other checks, a missing session here shows the login-timeout message and does
		// not redirect.
		if (session == null) {
			ui.showMessage(R.string.login_timeout);
		} else {
			int posStatus = session.getInt("posStatus", -1);

			session.getBoolean("isPosMerchant", false);
			// Once t1AllPassed is set, posStatus is ignored. Otherwise status 2 shows the
			// not-verified dialog and status 1 shows a pending message. Any other value, including
			// the -1 default for a missing key, counts as bound.
			if (!session.getBoolean("t1AllPassed", false)) {
				// 判断pos是否已绑定成功
				if (posStatus == 2) {
					showPosNotVerifiedDialog();
					return false;
				} else if (posStatus == 1) {
					ui.showStatus("POS还未绑定成功...");
					return false;
				}
			}
			result = true;
		}

		return result;
	}

	/**
	 * 跳出系统设置窗口
	 */
	public void showLocationServiceDialog(final Context context) {
		new AlertDialog.Builder(context).setTitle("手机未开启位置服务")
				.setMessage("请在 设置-系统安全-位置信息 将位置服务打开")
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				})
				.setPositiveButton("去设置", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Intent intent = new Intent();
						intent.setAction("android.settings.LOCATION_SOURCE_SETTINGS");
						// The parameter is a plain Context rather than an Activity, so the
						// new-task flag is set to allow starting an activity from it.
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						try {
							context.startActivity(intent);
							dialogInterface.dismiss();
						} catch (ActivityNotFoundException e){
							// Falls back to the general settings screen when nothing handles the
							// location settings action; the dialog is dismissed only when the
							// first attempt succeeds.
							intent.setAction("android.settings.SETTINGS");
							try {
								context.startActivity(intent);
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
				})
				.show();
	}

	/**
	 *
	 * @return true 定位打开
	 */
	public boolean checkLocationReady(){
		// While the device manager reports state 40, the location check is skipped and the result
		// is true.
		if(!deviceManager.isCurrentStateOf(40)){
			if(!LocationHelper.isLocationEnabled(activity)){
				showLocationServiceDialog(activity);
				return false;
			}
		}
		return true;
	}

	public boolean checkDeviceIdle() {
		boolean result = false;
		if(checkLocationReady()){
			// States are tested in this order, and each listed one leaves the result false after a
			// status message; state 1 also starts the connection flow. Any other state counts as
			// idle.
			if(deviceManager.isCurrentStateOf(1)){
				ui.showStatus("设备未连接,发起扫描...");
				ConnectHandlerFactory.startWithActivity(activity);
			}else if(deviceManager.isCurrentStateOf(2)){
				ui.showStatus("扫描中，请稍后");
			}else if(deviceManager.isCurrentStateOf(4)){
				ui.showStatus("设备正在连接,请稍后...");
			}else if(deviceManager.isCurrentStateOf(16)){
				ui.showStatus("设备断开中...");
			}else if(deviceManager.isCurrentStateOf(32)){
				ui.showStatus("设备繁忙，请稍后...");
			}else{
				result = true;
			}
		}
		return result;
	}

	private void goToAuthPage() {
		Session2 session = ui.getSession();
		if (session == null) {
			ui.showMessage(R.string.login_timeout);
			ui.redirectToLogin();
		} else {
			// t1AllUnsubmit defaults to true, so without the flag the user goes to
			// T1AuthProcessActivity with type -1; otherwise to T1AuthMainActivity.
			if (session.getBoolean("t1AllUnsubmit", true)) {
				Intent intent = new Intent(activity,
						T1AuthProcessActivity.class);
				intent.putExtra("type", -1);
				ui.startPage(intent);
			} else {
				Intent intent = new Intent(activity, T1AuthMainActivity.class);
				ui.startPage(intent);
			}
		}
	}

	private void showReviewingDialog() {
		new AlertDialog.Builder(activity).setMessage("资质审核中，请耐心等候")
				.setTitle("提示").setNegativeButton("取消", null)
				.setPositiveButton("去查看", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						goToAuthPage();
					}
				}).show();
	}

	private void showBindDeviceDialog() {
		new AlertDialog.Builder(activity).setTitle(R.string.notice)
				.setMessage(R.string.vcpos_unbound_device)
				.setPositiveButton("绑定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity,
								BindDeviceSelectActivity.class);
						ui.startPage(intent);
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/**
	 * Shared by the unsubmitted and not-passed cases of checkTradeAuth; only the texts differ, and
	 * the positive button always opens the auth page.
	 */
	private void showActionDialog(String message, String positiveButtonText) {
		new AlertDialog.Builder(activity).setMessage(message)
				.setTitle(R.string.notice)
				.setNegativeButton("取消", null)
				.setPositiveButton(positiveButtonText,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								goToAuthPage();
							}
						}).show();
	}

	private void showPosNotVerifiedDialog() {
		new AlertDialog.Builder(activity).setTitle(R.string.notice)
				.setMessage("POS还未实名认证")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						IndexOfPosActivity.openPosPage(activity, ui,
								"/appMerchant/appUserInfoValidate.htm");
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void showDeviceUnboundDialog() {
		new AlertDialog.Builder(activity).setTitle(R.string.notice)
				.setMessage("刷卡设备已解绑，请重新绑定设备吧！")
				.setPositiveButton("重新绑定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(activity,
								BindDeviceSelectActivity.class);
						// Unlike showBindDeviceDialog, this marks the bind page request with
						// swiperTerminal set to true.
						intent.putExtra("swiperTerminal", true);
						ui.startPage(intent);
					}
				}).setNegativeButton("以后再说", null).show();
	}

	public boolean isNaamMoneyEnabled() {

		Session2 session = ui.getSession();
		if (session == null) {
			ui.redirectToLogin();
			return false;
		} else {
			// After checkDredgeMachine has run while t1AllPassed is unset, this reads the false it
			// stored.
			return session.getBoolean("isNaamMoney");
		}
	}
	
	public void loadVipInfo(boolean force,final boolean showLoading, final ResponseCallback<VipBean> callback) {
		// A non-forced call answers from the session cache synchronously with request id 0 and
		// sends no request; the session must exist on this path.
		if (!force) {
			Session2 session = ui.getSession();
			if (session.getAttribute(IntentKeys.pivKey) != null) {
				if (callback != null) {
					callback.onSuccess(0,
							(VipBean) session.getAttribute(IntentKeys.pivKey));
				}
				return;
			}
		}
		// The loading dialog is only touched when it exists and showLoading is true; both
		// callbacks dismiss it after the caller's callback has run.
		if (loadingDialog != null && showLoading) {
			loadingDialog.show();
		}
		new RequestBuilder().useGet()
				.setUrl("/getLeaguerInfo.action").build()
				.execute(new ResponseCallback<VipBean>() {

					@Override
					public void onSuccess(int requestId, VipBean response,
							Object... extras) {
						// Only successful responses are cached, and only while logged in (a reply
						// may come after a logout). A failed response still reaches the callback,
						// and the next non-forced call fetches again.
						Session2 session = ui.getSession();
						if(response.isSuccess && session != null){
							session.setAttribute(IntentKeys.pivKey,
									response);
						}
						if (callback != null) {
							callback.onSuccess(requestId, response, extras);
						}
						if (loadingDialog != null && showLoading) {
							loadingDialog.dismiss();
						}
					}

					@Override
					public void onFailure(int requestId, String rawData,
							int statusCode, Object... extras) {
						if (callback != null) {
							callback.onFailure(requestId, rawData, statusCode,
									extras);
						}
						if (loadingDialog != null && showLoading) {
							loadingDialog.dismiss();
						}
					}
				});
	}
	
	/**
	 * Shorthand for a non-forced load that may be answered from the cache.
	 */
	public void loadVipInfo(final boolean showLoading, final ResponseCallback<VipBean> callback) {
		loadVipInfo(false, showLoading, callback);
	}

	public void refreshAuthStatus(final ResponseCallback<ApiResponse> callback) {
		final Session2 session =  ui.getSession();
		if(session == null){
			ui.redirectToLogin();
		}else{
			// The request id is the hash of the path, so callbacks can tell this response apart
			// from others.
			new RequestBuilder().setUrl("/authStatus.action")
					.useGet().setRequestId("/authStatus.action".hashCode())
					.build().execute(new ResponseCallback<ApiResponse>() {
						@Override
						public void onSuccess(int requestId, ApiResponse response, Object... extras) {
							// Writes go to the session captured before the request; when
							// response.success is false, nothing is stored, but the callback still
							// receives the response.
							if(response.success){
								SessionHelper.saveAuthStatus(ui, response.data.getString("status"));
								// t1HaveOneReviewing is cleared when everything has already passed
								// or the status string contains a 0 or a 2, and set otherwise;
								// t1HaveOneUnSubmit is set exactly when it contains a 0. For
								// example, with t1AllPassed unset, a status of 1313 contains
								// neither digit, so t1HaveOneReviewing becomes true,
								// t1HaveOneUnSubmit false, and checkTradeAuth then shows the
								// reviewing dialog.
								if(session.getBoolean("t1AllPassed",false) || response.data.getString("status").contains("0") || response.data.getString("status").contains("2")){
									session.setAttribute("t1HaveOneReviewing", false);
								}else {
									AppLog.info("devuser", "四审  有审核中的");
									session.setAttribute("t1HaveOneReviewing", true);
								}
								if(response.data.getString("status").contains("0")){
									session.setAttribute("t1HaveOneUnSubmit", true);
								}else {
									session.setAttribute("t1HaveOneUnSubmit", false);
								}
								session.setAttribute("merchantReason", response.data.getString("merchantReason"));
								session.setAttribute("realReason", response.data.getString("realReason"));
								session.setAttribute("accountReason", response.data.getString("accountReason"));
								session.setAttribute("signatureReason", response.data.getString("signatureReason"));
								session.setAttribute("isMerchantD0", response.data.getBoolean("isMerchantD0"));
								// The opType stored here is the value isDeviceBound compares with
								// 2.
								session.setAttribute(IntentKeys.opTypeKey, response.data.getInt(IntentKeys.opTypeKey));
							}
							if (callback != null) {
								callback.onSuccess(requestId, response, extras);
							}
						}
						@Override
						public void onFailure(int requestId, String rawData, int statusCode, Object... extras) {
							if (callback != null) {
								callback.onFailure(requestId, rawData, statusCode,
										extras);
							}
						}
					});
		}
	}

	public void checkDredgeMachine(final ResponseCallback<ApiResponse> callback) {
		final Session2 session =  ui.getSession();
		if(session == null){
			ui.redirectToLogin();
		}else{
			loadingDialog.setMessage("查询活动信息中，请稍候...");
			loadingDialog.show();
			new RequestBuilder().setUrl("/checkIsDredgeMachine.action")
					.useGet().setRequestId("/checkIsDredgeMachine.action".hashCode())
					.build().execute(new ResponseCallback<ApiResponse>() {
				@Override
				public void onSuccess(int requestId, ApiResponse response, Object... extras) {
					if(response.success){
						SessionHelper.saveCampaignInfo(ui,response);
						// Runs after saveCampaignInfo, so for a merchant without t1AllPassed the
						// false written here is the final isNaamMoney value.
						if(!session.getBoolean("t1AllPassed",false)){
							session.setAttribute("isNaamMoney", false);
						}
					}
					// The callback receives every delivered reply, including ones with success
					// false that stored nothing.
					if (callback != null) {
						callback.onSuccess(requestId, response, extras);
					}
				}
				@Override
				public void onFailure(int requestId, String rawData, int statusCode, Object... extras) {
					if (callback != null) {
						callback.onFailure(requestId, rawData, statusCode,
								extras);
					}
				}
			});
		}
	}

}
