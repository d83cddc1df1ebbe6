/*
 * Gates card-reader, POS and settlement features behind checks on the login session and the device
 * manager, and shows Android dialogs or toasts when a check fails. Each session check reads flags
 * from the session returned by the UILayer; in most of them a null session triggers signoff and
 * the check returns false. The checks chain: checkD0State relies on
 * checkBindDeviceSignedSiShenState, which calls checkDeviceUnbundling, checkPOSMerchant and
 * checkDeviceSigninState. The dialogs' positive buttons start follow-up activities through the
 * same UILayer, so a true result means every condition passed with nothing left pending.
 */
package com.norlemex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.norlemex.android.http.Http;
import com.norlemex.android.swiper.BindDeviceSelectActivity;
import com.norlemex.android.swiper.IndexOfPosActivity;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.T1AuthMainActivity;
import com.norlemex.android.swiper.T1AuthProcessActivity;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.Session2;
import com.norlemex.android.utils.background.BackgroudConnectFactory;
import com.norlemex.android.views.ProgressDialogBuilder;
import com.norlemex.device2.DeviceManager;

public class StateCheck {
	
	/**
	 * Fetched from MainApp once at construction; only checkDeviceState reads it.
	 */
	private final DeviceManager devManager;
	private UILayer ui;
	private Activity activity;
	/**
	 * Handed to SigninUtil whenever a sign-in is started, so the sign-in can drive the same
	 * loading dialog.
	 */
	private ProgressDialogBuilder pd_loading;
	
	public StateCheck(UILayer ui, Activity activity,ProgressDialogBuilder pd_loading){
		this.ui = ui;
		this.activity = activity;
		this.pd_loading = pd_loading;
		devManager = MainApp.getDeviceManager();
	}
	
	/*******************************************更换 设备状态*************************************/
	public static final String TAG = "StateCheck";
	/**
	 * 检验 状态 更换设备
	 * @return
	 */
	public boolean checkReplaceDeviceState(){
		// Returns true only when the session exists, the POS passes checkPOSMerchant, the op type
		// is not 2, the user is a mobile merchant and the device is already signed in; each
		// earlier failure shows its own dialog and stops the chain.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if(session == null){
			ui.signoff();
		}
		else if (!checkPOSMerchant()) {
		}else if(!checkDeviceUnbundling()){
			//停用
			popBindDeviceSwiperDialog();
		}else{
			Logger.i(TAG,"Http.SESSION_IS_MOBILE_MERCHANT" + session.getBoolean("isMobileMerchant", false));
			//没有刷卡 签到
			if(!session.getBoolean("isMobileMerchant", false)){
				popBindDeviceAlertDialog(); 
			}else if(checkDeviceSigninState()){
				result = true;
			}
		}
		return result;
	}
	
	public boolean checkD0State(){
		// Builds on the full device check with connecting enabled, then additionally requires the
		// agencyTrade flag, toasting a message when it is missing.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if(session == null){
			ui.signoff();
		}
		//先检查刷卡 设备状态
		else if (!checkBindDeviceSignedSiShenState(true)) {
			Logger.i(TAG,"!checkBindDeviceSignedSiShenState");
		}else if (!session.getBoolean("agencyTrade", false)){
			ui.toast(R.string.receipt_d0_agencytrade_false);
		}else{
			result = true;
		}
		return result;
	}
	
	public boolean checkJSFState(){
		// Only reports isMerchantD0 when t1AllPassed reads true; otherwise, or with no session,
		// the result stays false and nothing is shown to the user.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if(session == null) ui.signoff();
		else {
			//是否可用 D0
			if (session.getBoolean("t1AllPassed")) {
				Logger.i("wjl", "authstatus  是否要弹窗: ISMERCHANTD0 :" +session.getBoolean("isMerchantD0"));
				result = session.getBoolean("isMerchantD0", false);
			}
		}
		return result;
	}
	/**
	 * D0状态 和 lvpos 状态
	 * @return
	 */
	public boolean checkJSFStateTep2(){
		// Both the agencyTrade flag and a VERIFIED status at two positions are required; no dialog
		// or toast is shown when any of them fails.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if(session == null) ui.signoff();
		else{
			Logger.i("wjl", "签到  是否要弹窗: agencyTrade " + session.getBoolean("agencyTrade"));
			//是否可用 D0
			if (session.getBoolean("agencyTrade")) {
				//0是介质第一关 ，4是选择的 lvpos设备
				if (POS.Status.VERIFIED==POS.fetchStatusAccordingToPossition(0,4,ui)&&POS.Status.VERIFIED==POS.fetchStatusAccordingToPossition(1,4,ui)) {
					result = true;
				}
			}
		}
		return result;
	}
	/**
	 * 根据服务器时间判断是否 合理
	 * @return
	 */
	private boolean isAllowD0(){
		// startTime and endTime are read as Long objects, so a missing or differently typed value
		// throws inside the try and leaves the result false.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if (session == null) {
			ui.toast("您已掉线，请重新登录");
			ui.signoff();
		}else{
			Logger.i(TAG, "session :" + session);
			try {
				long currTime = System.currentTimeMillis();
				boolean isHoliday = session.getBoolean("isHoliday");
				Logger.i(TAG, "startTime:" + session.get("startTime"));
				long startTime = (Long) session.get("startTime");
				long endTime = (Long) session.get("endTime");
				/**
				 * 不是节假日 且 当前时间 大于 startTime 小于 endTime
				 */
				result = !isHoliday && (currTime > startTime) && (currTime < endTime);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	/**
	 * 弹出框
	 */
	private void popInViewDialogForJSF() {
		new AlertDialog.Builder(activity)
		.setMessage("您还未完成资质审核,去查看当前的审核状态")
		.setTitle(R.string.notice)
		.setNegativeButton(android.R.string.cancel, null)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
	}
	/**
	 * 刷卡设备 没有绑定 去绑定
	 */
	private void bindDeviceAlertDialog(){
		new AlertDialog.Builder(activity)
		.setTitle(R.string.notice)
		.setMessage(R.string.vcpos_unbound_device)
		.setPositiveButton("绑定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, BindDeviceSelectActivity.class);
				ui.startCallbackActivity(intent);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}

	/**
	 * 检查签到状态
	 */
	private boolean checkSignin(){
		// A user who is not a mobile merchant always gets false; one who is but is not yet signed
		// in gets false while the loading dialog is shown and a sign-in is started with no
		// callback.
		Session2 session = ui.getLoginSession();
		boolean sign = false;
		if(session == null){
			ui.signoff();
		}else{
			sign = session.getBoolean("isSigned");
			boolean enable = session.getBoolean("isMobileMerchant");
			//POS 碰卡成功 或者 AccSDK 碰卡成功
			if(!enable){
				sign = false;
			}else if(!sign){
				pd_loading.show();
				final SigninUtil signin = new SigninUtil();
				signin.signin(activity, pd_loading, null,ui);
			}
		}
		return sign;
	}


	/**
	 * 检查刷卡POS是否已绑定并且四审通过
	 * 这个写成 先检查设备再检查 sign
	 * @param needConnectDevice 为 true 时 设备已解绑则提示重新绑定, 检查通过后发起设备连接
	 * @return
	 */
	public boolean checkBindDeviceSignedSiShenState(boolean needConnectDevice){
		// With needConnectDevice true, an op type of 2 shows the rebind dialog; with it false that
		// device check is skipped and the method returns true after the else branch, without
		// starting a connection.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if (session == null) {
			ui.signoff();
		}else if (checkDeviceUnbundling() || !needConnectDevice) {
			if (checkDeviceUnbundling()) {
				if (!checkPOSMerchant()) {
				}else{
					Logger.i(TAG,"Http.SESSION_IS_MOBILE_MERCHANT" + session.getBoolean("isMobileMerchant", false));
					//没有刷卡 签到
					if(!session.getBoolean("isMobileMerchant", false)){
						popBindDeviceAlertDialog(); 
					}else if(checkDeviceSigninState()){
						// Once the device is signed in, the review flags are checked in order: any
						// review in progress first, then an unsubmitted item, then not all passed;
						// the first match shows its dialog and returns false.
						if (session.getBoolean("t1Reviewing", true)
								|| session.getBoolean("t1HaveOneReviewing", false)) {
							//资质审核中 弹框提示
							popInViewDialog();
							return result;
						}else if(session.getBoolean("t1HaveOneUnSubmit", false)){
							//去开通收款功能
							popT1Dialog("该功能需要先开通收款", "去开通");
							return result;
						}else if(!session.getBoolean("t1AllPassed", false)){
							//四审失败
							popT1Dialog("您的资质认证未通过", "重新填写");
							return result;
						}
						// Reached only when every review has passed; the background connect then
						// runs only when the caller asked for a connection.
						result = true;
							//连接刷卡设备
							if(needConnectDevice){
								//设备未连接连接一次
								BackgroudConnectFactory.startNow();
							}
					}else{
						result = false;
					}
				}
			}else{
				if(needConnectDevice){
					//设备未连接连接一次
					BackgroudConnectFactory.startNow();
				}
				result = true;
			}
		}else{
			popBindDeviceSwiperDialog();
		}
		return result;
	} 
	
	/**
	 * 查询设备是否 停用
	 * @return
	 */
	public boolean checkDeviceUnbundling(){
		// True means the op type is anything other than 2, including the default 0 when the key is
		// absent; callers treat false as a device that must be rebound.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if (session == null) {
			ui.signoff();
		}else if (session.getInt(Http.SESSION_OP_TYPE, 0) != 2){
			result = true;
		}
		return result;
	}
	
	/**
	 * 检查设备签到状态, 未签到时发起签到
	 * @return
	 */
	private boolean checkDeviceSigninState(){
		// Returns true only if isSigned is already set. When it is not, a sign-in is started and
		// the result stays false even if that sign-in later succeeds, so the user has to retry the
		// action afterwards.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if (session == null) {
			ui.signoff();
		}else{
			if(!session.getBoolean("isSigned", false)){
				SigninUtil signin = new SigninUtil();
				signin.signin(activity, pd_loading, new SigninUtil.OnCallback() {
					@Override
					public void onSuccess() {
						ui.toast("设备初始化完成...");
					}
					
					@Override
					public void onFail() {
					}
				},ui);
			}else{
				result = true;
			}
		}
		return result;
	}

	/**
	 * 对POS是否可用进行校验
	 * 资质认证未全部通过时, POS未实名认证、未绑定的状态下，不能使用POS的功能
	 * @return
	 */
	public boolean checkPOSMerchant(){
		
		// Unlike the other checks, a null session only toasts here and does not sign off.
		boolean result = false;
		Session2 session = ui.getLoginSession();
		if (session == null) {
			ui.toast(R.string.login_timeout);
		}else{
			int posStatus = session.getInt("posStatus", -1);
			session.getBoolean("isPosMerchant", false);
			boolean isT1AllPass  = session.getBoolean("t1AllPassed",false);
			
			// posStatus matters only while the reviews have not all passed: 2 opens the real-name
			// dialog, 1 toasts, and any other value, including the default -1, falls through to
			// true.
			if (!isT1AllPass) {
				if (posStatus == 2) {
					//POS未实名 (身份证验证过安全)
					checkPOSNotRealNameDialog();
					return result;
				} if (posStatus == 1) {
					ui.toast("POS还未绑定成功...");
					return result;
				}
			}
				result = true;
		}
		return result;
	}
	

	/**
	 * 检验设备状态
	 * @return
	 */
	public boolean checkDeviceState(){
		// States are tested in the order 1, 2, 4, 16, 32; the first match toasts and returns
		// false, and only state 1 also starts a background connect. Any other state returns true.
		boolean result = false;
		if (devManager.isCurrentStateOf(1)){
			ui.toast("设备未连接,发起扫描...");
			BackgroudConnectFactory.startNow();
		}else if(devManager.isCurrentStateOf(2)){
			ui.toast("扫描中，请稍后");
		}else if(devManager.isCurrentStateOf(4)){
			ui.toast("设备正在连接,请稍后...");
		}else if(devManager.isCurrentStateOf(16)){
			ui.toast("设备断开中...");
		}else if(devManager.isCurrentStateOf(32)){
			ui.toast("设备繁忙，请稍后...");
		}else{
			result = true;
		}
		return result;
	}
	
	/**
	 * PU绑定身份证后  D0未过 提示状态及处理 业务
	 */
	private void startT1Auth(){
		// The t1AllUnsubmit flag defaults to true, so a session without it opens the submission
		// flow with type -1 instead of the review status screen.
		Session2 session_D0 = ui.getLoginSession();
		if(session_D0 == null){
			ui.toast(R.string.login_timeout);
			ui.signoff();
		}else if (session_D0.getBoolean("t1AllUnsubmit", true)) {
			//你还没有提交资质认证,去提交
			Intent intent = new Intent(activity, T1AuthProcessActivity.class);
			intent.putExtra("type", -1);
			ui.startCallbackActivity(intent);
		}else {
			//资质认证四审中
			Intent intent = new Intent(activity, T1AuthMainActivity.class);
			ui.startCallbackActivity(intent);
		}
	}
	//资质 审核中
	private void popInViewDialog() {
		// Shown when a review is in progress; its positive button leads into startT1Auth.
		new AlertDialog.Builder(activity)
		.setMessage("资质审核中，请耐心等候")
		.setTitle("提示")
		.setNegativeButton("取消", null)
		.setPositiveButton("去查看", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startT1Auth();
			}
		})
		.show();
	}
	/**
	 * 刷卡器 没有绑定 
	 */
	private void popBindDeviceAlertDialog(){
		new AlertDialog.Builder(activity)
		.setTitle(R.string.notice)
		.setMessage(R.string.vcpos_unbound_device)
		.setPositiveButton("绑定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, BindDeviceSelectActivity.class);
				ui.startCallbackActivity(intent);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	/**
	 * 资质认证 状态机 四审失败  未提交
	 * @param msg
	 * @param posText
	 */
	private void popT1Dialog(String msg,String posText) {
		// Shared by the unsubmitted and failed-review cases, which differ only in message and
		// button text; both buttons lead to startT1Auth.
		final AlertDialog.Builder build = new AlertDialog.Builder(activity);
		build.setMessage(msg).setTitle(R.string.notice)
		.setNegativeButton("取消",null)
		.setPositiveButton(posText, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				startT1Auth();
			}
		}).show();
	}
	//POS未实名认证
	private void checkPOSNotRealNameDialog() {
		new AlertDialog.Builder(activity)
		.setTitle(R.string.notice)
		.setMessage("POS还未实名认证")
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				//实名认证
				String mhtInfoUrl = "/appMerchant/appUserInfoValidate.htm";
				// Casts ui to BaseActivity, so this click requires the UILayer passed to the
				// constructor to be a BaseActivity, otherwise a ClassCastException is thrown.
				IndexOfPosActivity.openPosPage(activity, (BaseActivity) ui, mhtInfoUrl);
			}
		})
		.setNegativeButton(android.R.string.cancel, null)
		.show();
	}
	/**
	 * 刷卡设备 已被停用
	 */
	private void popBindDeviceSwiperDialog(){
		new AlertDialog.Builder(activity)
		.setTitle(R.string.notice)
		.setMessage("刷卡设备已解绑，请重新绑定设备吧！")
		.setPositiveButton("重新绑定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(activity, BindDeviceSelectActivity.class);
				// The swiperTerminal extra is what sets this rebind request apart from the plain
				// bind dialog, which opens the same activity without it.
				intent.putExtra("swiperTerminal", true);
				ui.startCallbackActivity(intent);
			}
		})
		.setNegativeButton("以后再说", null)
		.show();
	}
}
