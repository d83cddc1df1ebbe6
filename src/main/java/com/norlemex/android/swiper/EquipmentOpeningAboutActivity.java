/*
 * Shows the user's status in a campaign. On create and on every new intent, checkDredgeStatus
 * posts /checkIsDredgeMachine.action and stores the reply in the session with
 * SessionHelper.saveCampaignInfo. refreshStatus then reads cashPledge, awardMoney, isNaamMoney and
 * isActivityEnd from the session to fill the views and show or hide the submit button. Submit
 * opens EquipmentOpeningActivity, and a returned tradeResult of 1 closes this page and marks the
 * session as opened.
 */
package com.norlemex.android.swiper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.receiver.PushHolder;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionHelper;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class EquipmentOpeningAboutActivity extends UIBaseActivity implements  View.OnClickListener {
	private Button submitButton;
	/**
	 * Assigned only in refreshStatus, and onActivityResult later writes to it.
	 */
	private Session2 userInfo;
	private TextView cashPledgeView;
	private TextView openStatusView;
	private TextView rewardMoneyView;
	private TextView rewardStatusView;
	private TextView overStatusView;
	private LoadingDialog loadingDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		layer.setSimpleLayout(R.layout.activity_equipment_opening_about);
		layer.setTitle(getString(R.string.equipment_opening_about_title));
		layer.getLeftButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		submitButton=(Button) findViewById(R.id.eqio_open_about_submit_btn);
		submitButton.setOnClickListener(this);
		cashPledgeView=(TextView) findViewById(R.id.eqio_open_about_money);
		openStatusView=(TextView) findViewById(R.id.equi_open_about_tv_open_status);
		rewardMoneyView=(TextView) findViewById(R.id.eqio_open_reward_money);
		rewardStatusView=(TextView) findViewById(R.id.equi_open_about_tv_reward_status);
		overStatusView=(TextView) findViewById(R.id.equi_open_about_tv_over_status);
		loadingDialog=new LoadingDialog(this);
		checkDredgeStatus();

	}

	private void refreshStatus() {
		userInfo=layer.getSession();
		if (userInfo == null) {
			layer.gotoLogin();
			return;
		}
		//刷新状态
		DecimalFormat df = new DecimalFormat("#0.00");
		// The session strings are parsed with BigDecimal and divided by 100 with two decimals, so
		// "12345" shows as 123.45.
		float cashPledge = new BigDecimal(userInfo.getString("cashPledge")).floatValue();
		float awardMoney = new BigDecimal(userInfo.getString("awardMoney")).floatValue();
		cashPledgeView.setText(""+df.format(cashPledge / 100));
		rewardMoneyView.setText(""+df.format(awardMoney / 100));
		// An award of exactly zero shows 未获得, and any other value shows 已获得.
		if (awardMoney==0) {
			rewardStatusView.setText("未获得");
		}else {
			rewardStatusView.setText("已获得");
		}
		if (userInfo.getBoolean("isNaamMoney")) {//已开通
			submitButton.setVisibility(View.INVISIBLE);
			openStatusView.setText("已开通");
		}else {
			submitButton.setVisibility(View.VISIBLE);
			openStatusView.setText("未开通");
		}
		// This block runs after the isNaamMoney branch and sets the button's visibility again. An
		// ended campaign hides the button whether or not it is opened.
		if (userInfo.getBoolean("isActivityEnd")) {
			overStatusView.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.INVISIBLE);
		}else {
			if (userInfo.getBoolean("isNaamMoney")) {
				overStatusView.setVisibility(View.INVISIBLE);
				submitButton.setVisibility(View.INVISIBLE);
			}else {
				overStatusView.setVisibility(View.INVISIBLE);
				submitButton.setVisibility(View.VISIBLE);
			}
		}

	}

	private void checkDredgeStatus() {

		loadingDialog.setMessage("状态查询中，请稍候...");
		loadingDialog.show();
		final HttpRequest request = new HttpRequest("/checkIsDredgeMachine.action", true,true);
		request.setCancelable2(false);
		request.setShowLoading(false);
		request.setTag(asContext());
		request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
			@Override
			public void onSuccess(int responseCode, ApiResponse response, Object... tags) {
				// A reply with success false only closes the dialog, so it neither refreshes the
				// views nor shows a message.
				if (response.success) {
					SessionHelper.saveCampaignInfo(layer, response);
					NorlemexLog.info("wjl", "0元购机接口调用  checkIsDredgeMachine");
					refreshStatus();
					// Push data is cleared only after a successful status refresh.
					PushHolder.clearPushBean();
				}
				loadingDialog.dismiss();
			}
			@Override
			public void onFailure(int errcode, String errmsg, int httpcode, Object... tags) {
				loadingDialog.dismiss();
				layer.showToast(errmsg);
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		layer.finishPage();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.eqio_open_about_submit_btn:{
			Intent intent=new Intent(EquipmentOpeningAboutActivity.this,EquipmentOpeningActivity.class);
			layer.startActivity(intent);

			break;
		}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only REQUEST_CODE_CALLBACK with RESULT_OK and tradeResult 1 is consumed here. That closes the
		// page and sets isNaamMoney. Everything else goes to super.
		if (requestCode == UILayer.REQUEST_CODE_CALLBACK && resultCode == Activity.RESULT_OK) {
			// A missing extra reads as 0, which falls through to super.
			int tradeResult=data.getIntExtra("tradeResult", 0);
			switch (tradeResult) {
			case 1:
				onBackPressed();
				// The flag is set in the session after the page is closed.
				userInfo.setAttribute("isNaamMoney", true);
				return;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Each new intent re-queries the status so the page reflects the latest campaign state.
		checkDredgeStatus();
	}
}
