/*
 * Confirm screen for replacing a device. It shows the session's KSN and, after the user confirms,
 * hands over to BindDeviceSelectActivity. Confirming checks appComponent: state 32 gives a busy
 * toast, state 1 opens selection at once, and any other state shows a blocking loading dialog
 * while the device is interrupted and disconnected. connectListener, active from onStart to
 * onStop, then opens selection when state 1 is reported after confirmation. openBindDeviceSelect
 * resets the device type and clears its flags, stops the connection handler and leaves "isReplace"
 * and "type" in a new session for the next page.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.connection.ConnectHandlerFactory;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.norlemex.config.DeviceType;

/**
 * 设备替换选择页
 */
public class ReplaceDevTipsActivityOld extends UIBaseActivity implements View.OnClickListener {
	private Button submitButton;
	private TextView ksnView;
	private String ksnNo;
	
	/**
	 * Becomes true on confirmation and is not cleared here. The listener ignores state 1 until it
	 * is set.
	 */
	private boolean connecting;
	private LoadingDialog progressDialog;
    private DeviceStateListener connectListener = new DeviceStateListenerAdapter(){
    	@Override
    	public void onChangeState(int percent, int state) {
    		// 用户已确认更换且设备已连接时，关闭对话框并打开设备选择页
    		if(connecting && appComponent.isCurrentStateOf(1)){
    			progressDialog.dismissLoading();
    			openBindDeviceSelect();
    		}
    	}
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentLayoutWithButtonAndBack(R.layout.activity_replace_dev_tips);
		layer.setTitle("更换设备");
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReplaceDevTipsActivityOld.this.onBackPressed();
            }
        });
        
        Session2 session2 = layer.getSession();
		if(session2 != null){
			// With no session, ksnNo is left null and the KSN label shows nothing.
			ksnNo = session2.getString("ksnNo");
		}
		
		progressDialog = new LoadingDialog(this);
		submitButton = layer.getPrimaryButton();
		ksnView = (TextView) findViewById(R.id.tv_replace_ksn);
		// The dialog text is fixed here; the dialog appears only when confirming needs a
		// disconnect.
		progressDialog.setTitleText("提示");
		progressDialog.setMessageText("正在断开设备...");
		progressDialog.setDialogCancelable(false);
	  	submitButton.setOnClickListener(this);
		ksnView.setText(ksnNo);
		submitButton.setText("更换设备");
	}
	
	/**
	 * 展示可替换设备对话框
	 */
	private void showConfirmDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("设备更换后，旧设备将不能二次绑定，请确认更换。");
		builder.setTitle("温馨提示");
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Set ahead of the checks, so the listener stays armed even when the busy
						// toast returns early.
						connecting = true;
						NorlemexLog.debug("ReplaceDevTipsActivity", "startTime connect device activity...");
						if(appComponent.isCurrentStateOf(32)){
							layer.showToast("设备忙，请稍后...");
							return;
						}
						if(appComponent.isCurrentStateOf(1)){
							openBindDeviceSelect();
							return;
						}
						// Dismissed by connectListener once state 1 arrives. interrupt runs on
						// both sides of disconnect.
						progressDialog.showLoading();
						appComponent.interrupt();
						appComponent.disconnect();
						appComponent.interrupt();
					}
				});
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.setCancelable(false);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * 打开设备选择页面
	 */
	private void openBindDeviceSelect() {
		NorlemexLog.info("ReplaceDevTipsActivity", "startConnDevActivity");
		Session2 session2 = layer.getSession();
		// Always created, and always given "isReplace". The device type is copied into it only
		// when a session exists.
		Session2 session = SessionManager.create("ReplaceDevTipsActivity",3000L);
		if(session2 != null){
			 // A missing deviceType reads as 0. The type's state is reset and both flags are
			 // cleared before binding starts.
			 int type = session2.getInt("deviceType", 0); // 根据类型初始化参数
             // 设备对象
             DeviceType device = DeviceType.fromType(type);
             device.reset();
             device.setFirstFlag(false);
             device.setSecondFlag(false);
             session.put("type",type);
		}
		// Stops the active connection handler before the selection page takes over.
		ConnectHandlerFactory.stop();
		session.put("isReplace",true);
		Intent intent = new Intent(this, BindDeviceSelectActivity.class);
		// Finishes this screen as it opens the next one.
		layer.startAndFinish(intent);
	}
	
    @Override
    protected void onStart() {
    	super.onStart();
        // Registration lasts until onStop, so state changes while hidden are not handled.
        appComponent.registerListener(connectListener);
    }

    @Override
    protected void onStop() {
    	super.onStop();
        appComponent.unregisterListener(connectListener);
    }
    
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.primary_submit:
			showConfirmDialog();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		layer.applyBackTransition();
	}
}
