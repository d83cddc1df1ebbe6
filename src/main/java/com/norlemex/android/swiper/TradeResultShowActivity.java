/*
 * Shows the outcome of a card trade handed over in the launching Intent and lets the user send the
 * trade to a phone number. onCreate reads "isSuccess" and fills either the success panel
 * (merchant, amount, terminal, merchant and batch numbers, D0 text) or the failure panel with its
 * reason, and it records tradeResult as 1 or 2. sendTransMessage posts the stored trade fields and
 * the session's last request time and number to the server. A successful send, or a tap on the
 * right title button, passes tradeResult back to the caller through finishWithResult.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

/**
 * 交易结果界面
 */
public class TradeResultShowActivity extends UIBaseActivity {

	/**
	 * Read from the long extra with 0 as default, shown through AppUtils.formatCentsPlain, and
	 * sent unchanged as a decimal string.
	 */
	private long amount;
	private String d0Content;
	/**
	 * Set to 1 on success and 2 on failure in onCreate, and returned to the caller as the
	 * "tradeResult" extra.
	 */
	private int tradeResult;
	private Button sendButton;
	private EditText phoneEdit;
	private String terminalNo;
	private String merchantNo;
	private String batchNo;
	private TextView d0ContentView;
	private View sendMobileLayout;
	private int receiptType;	//收款方式

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentView(R.layout.activity_trade_success);
		layer.setTitle("交易结果");
		Button rightBtn = layer.getRightButton();
		d0ContentView = (TextView) findViewById(R.id.tv_d0content);
		phoneEdit = (EditText) findViewById(R.id.trade_success_edittext_phonenum);
		TextView merchantNameText = (TextView) findViewById(R.id.trade_success_merchant_name);
		TextView amountText = (TextView) findViewById(R.id.trade_success_tv_amount);
		RelativeLayout successLayout = (RelativeLayout) findViewById(R.id.trade_result_success_layout);
		RelativeLayout failLayout = (RelativeLayout) findViewById(R.id.trade_result_fail_layout);
		TextView failReasonText = (TextView) findViewById(R.id.trade_result_fail_tv);
		sendButton = (Button) findViewById(R.id.trade_success_btn_send);
		sendMobileLayout = findViewById(R.id.send_mobile_lay);
		// The dialog is kept in titleBar so sendTransMessage can show it before the request and
		// dismiss it in both callbacks.
		titleBar = new LoadingDialog(this);
		Intent intent = getIntent();
		String merchantName;
		// A missing extra counts as false, so the failure panel is shown.
		boolean isSuccess = intent.getBooleanExtra("isSuccess", false);
		if (isSuccess) {
			tradeResult = 1;
			successLayout.setVisibility(View.VISIBLE);
			failLayout.setVisibility(View.GONE);
			merchantName = intent.getStringExtra("merchant");
			amount = intent.getLongExtra("amount", 0);
			terminalNo = intent.getStringExtra("terminalNo");
			merchantNo = intent.getStringExtra("merchantNo");
			batchNo = intent.getStringExtra("batchNo");
			d0Content = intent.getStringExtra("D0Content");
			receiptType = getIntent().getIntExtra("receiptType", -1);
			merchantNameText.setText("商户名称： " + merchantName);
			amountText.setText(AppUtils.formatCentsPlain(amount) + "元");

			// For option 4 or 3 the phone area is hidden and the send button gets no listener. Any
			// other value, including a missing extra (-1), keeps the area and wires the button to
			// sendTransMessage.
			int tradeOption = getIntent().getIntExtra("tradeOption", -1);
			if (tradeOption == 4) {
				sendMobileLayout.setVisibility(View.INVISIBLE);
				rightBtn.setText("确认");
			} else if (tradeOption == 3) {
				sendMobileLayout.setVisibility(View.INVISIBLE);
				rightBtn.setText("返回首页");
			} else {
				rightBtn.setText("返回首页");
				sendButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sendTransMessage();
					}
				});
			}
			NorlemexLog.info("dev TradeResultShowActivity", "收款方式：" + receiptType);
			// A null or empty D0 text hides its view instead of showing a blank line.
			if (d0Content != null && !d0Content.equals("")) {     //显示d0
				d0ContentView.setVisibility(View.VISIBLE);
				d0ContentView.setText(d0Content);
			} else {
				d0ContentView.setVisibility(View.GONE);

			}
		} else {
			rightBtn.setText("返回首页");
			sendMobileLayout.setVisibility(View.INVISIBLE);
			// On failure the send area is hidden, so the only way out is the right button or back.
			tradeResult = 2;
			failLayout.setVisibility(View.VISIBLE);
			successLayout.setVisibility(View.GONE);
			String failReason = intent.getStringExtra("failReason");
			failReasonText.setText(failReason);
		}

		// The right button returns tradeResult in every branch, whatever its label says.
		rightBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithResult(tradeResult);
			}
		});

		layer.getRightView().setVisibility(View.INVISIBLE);
	}
	/**
	 * Checks the session and the phone number, then posts the send request, blocking the button
	 * until a callback arrives.
	 */
	private void sendTransMessage() {
		Session2 session = layer.getSession();
		// Without a session the request cannot carry the last request time or number, so the user
		// is sent to log in instead.
		if (session == null) {
			layer.showMessage(R.string.login_timeout);
			layer.goToLogin();
			return;
		}
		String phoneNum = phoneEdit.getText().toString();
		// Error code 1 means a bad format and 2 means empty. Any other code falls through and the
		// send goes ahead.
		switch (AppUtils.getPhoneError(phoneNum)) {
			case 1:
				layer.showMessage("手机号码格式不正确...");
				return;
			case 2:
				layer.showMessage("手机号码不能为空...");
				return;
		}
		// The dialog and the disabled button stop a second tap from starting another request, and
		// both callbacks undo them.
		titleBar.show();
		sendButton.setEnabled(false);
		HttpRequest request = new HttpRequest("/transMessage.action", true);
		request.setCancelable2(false);
		NorlemexLog.info("dev TradeResultShowActivity前", "amount" + amount);
		request.addParam("amount", String.valueOf(amount));
		request.addParam("mobile", phoneNum);
		// origReqTime and reqNo come from session attributes, so they describe whatever request
		// was last stored there.
		request.addParam("origReqTime", session.getString("lastReqTime"));
		request.addParam("terminalNo", terminalNo);
		request.addParam("merchantNo", merchantNo);
		request.addParam("batchNo", batchNo);
		request.addParam("reqNo", session.getString("lastReqNo"));
		request.addCommonParams(this);
		request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
			@Override
			public void onSuccess(int status, ApiResponse result, Object... extras) {
				NorlemexLog.info("dev TradeResultShowActivity", "transMessage" + result.toString());
				titleBar.dismiss();
				sendButton.setEnabled(true);
				// Only a successful send closes the screen. A server-side failure shows respMsg
				// and leaves the screen open so the user can retry.
				if (result.success) {
					layer.showMessage("发送成功...");
					finishWithResult(tradeResult);
				} else {
					layer.showMessage(result.respMsg);
				}
			}


			@Override
			public void onFailure(int status, String msg, int phase, Object... extras) {
				titleBar.dismiss();
				sendButton.setEnabled(true);
				layer.showMessage(msg);
			}
		});
	}
	/**
	 * Sets RESULT_OK with the code and then goes through onBackPressed rather than finish, so any
	 * back handling in the base class still runs.
	 */
	private void finishWithResult(int result) {
		Intent intent = new Intent();
		intent.putExtra("tradeResult", result);
		setResult(RESULT_OK, intent);
		onBackPressed();
	}
}
