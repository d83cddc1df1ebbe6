/*
 * Shows the KSN of a newly bound replacement device and offers a re-sign-in button, keeping the
 * user on this screen until the session reports a sign-in. onCreate writes false to the session
 * entry "isSigned". onBackPressed reads that entry and, while it is false, shows a prompt whose OK
 * button runs the same startSignIn as the main button. A successful sign-in calls onBackPressed
 * again, so it leaves only if "isSigned" has since become true, since this class itself only ever
 * writes false there. A missing session at any step sends the user to login.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.SigninHelper;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.config.DeviceType;

/**
 * 设备重新签到成功展示
 */
public class ReplaceDevSuccessActivity extends UIBaseActivity implements View.OnClickListener {
	/**
	 * Overwritten in onCreate by the KSN read from the session named BindDeviceActivity, before it
	 * is displayed.
	 */
	private String ksn = "000000000000";
	private TextView ksnView;
	/**
	 * Created only after the session check in onCreate passes, and handed to SigninHelper by
	 * startSignIn.
	 */
	private LoadingDialog loadingDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentLayoutWithButton(R.layout.activity_replace_dev_success);
		layer.setTitle("设备更换");
		
		Session2 session2 = layer.getSession();
		// Without a live session nothing here can work, so setup stops after redirecting to login
		// and loadingDialog stays null.
		if (session2 == null) {
			layer.showToast(R.string.login_timeout);
			layer.returnToLogin();
			return;
		}
		loadingDialog = new LoadingDialog(this);
		// Starts as not signed, so a back press shows the sign-in prompt instead of leaving.
		session2.put("isSigned",false);
		Button submitButton = layer.getPrimaryButton();
		ksnView = (TextView) findViewById(R.id.tv_replace_success_ksn);
		
		ksn = SessionManager.get("BindDeviceActivity").getString("ksn");
		
		 // 设备对象
      DeviceType device = DeviceType.fromType(session2.getInt("deviceType", 0));
      if(device != null){
          device.setFirstFlag(true);
          device.setSecondFlag(true);
      }
      submitButton.setText("重新签到");
      submitButton.setOnClickListener(this);
      
      ksnView.setText(ksn);
	}
	
	@Override
	public void onBackPressed() {
		NorlemexLog.debug("ReplaceDevSuccessActivity", "onBackPressed");
		Session2 session2 = layer.getSession();
		if (session2 == null) {
			layer.showToast(R.string.login_timeout);
			layer.returnToLogin();
			return;
		}
		// Decides whether leaving is allowed: false leads to the prompt, true to the normal back
		// behaviour.
		boolean isSigned = session2.getBoolean("isSigned");
		// Cleared on every back press and before every sign-in, then logged for tracing.
		session2.put("isNaamMoney",false);
		NorlemexLog.info("DevLog", "设备替换成功0元购机接口调用情况： isNaamMoney" + session2.getBoolean("isNaamMoney"));
		if (!isSigned) {
			showNotSignedDialog();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 显示未签到对话框
	 */
	private void showNotSignedDialog() {
		// The dialog is not cancelable, so the user must choose: OK starts sign-in, Cancel just
		// closes it and stays here.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("设备未签到，请先签到...");
		builder.setTitle("提示");
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startSignIn();
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.primary_submit:
			startSignIn();
			break;
		}
	}

	private void startSignIn(){
		// Checked again because the session may have expired since onCreate.
		Session2 session2 = layer.getSession();
		if(session2 == null){
			layer.showToast(R.string.login_timeout);
			layer.returnToLogin();
			return;
		}
		
		session2.put("isNaamMoney",false);
		NorlemexLog.info("DevLog", "设备替换成功0元购机接口调用情况： isNaamMoney" + session2.getBoolean("isNaamMoney"));
    	// On success it shows a toast and re-enters onBackPressed, which leaves only if "isSigned"
    	// is now true. On failure the user is sent to login.
    	new SigninHelper().startSignin(this, loadingDialog, new SigninHelper.SigninCallback(){

			@Override
			public void onSuccess() {
				layer.showToast("签到成功...");
				onBackPressed();
			}

			@Override
			public void onFailure() {
				layer.showToast("签到错误，请重新登录...");
				layer.returnToLogin();
			}
		},layer);
	}
}
