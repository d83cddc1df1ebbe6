/*
 * Runs the first step of password recovery: it validates a phone number, requests an SMS code for
 * it, and checks that code before moving on to SetNewPasswordActivity. The get-code button posts
 * the number with type "forget"; on success it disables itself while a 60-second CountDownTimer
 * shows the remaining seconds. The next button posts the number and code, then passes the number,
 * the trimmed code and the server's isMerchant flag to the next page. Both requests are stored in
 * the shared request field, so cancelling the loading dialog cancels the most recent one. A text
 * watcher on the phone field toggles the clear icon and empties the code field whenever the number
 * changes.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

/**
 * 忘记密码界面
 */

public class ForgetPasswordActivity extends UIBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener {

	private final static String TAG = ForgetPasswordActivity.class
			.getSimpleName();

	private EditText phoneEdit;
	private EditText codeEdit;
	private Button nextButton;
	private HttpRequest request;
	private LoadingDialog loadingDialog;
	private String phoneNumber;
	private Button getCodeButton;
	private CountDownTimer countDownTimer;
	private ImageView deleteIcon;

	/**
	 * For each edit beforeTextChanged runs before onTextChanged, so lastText and wasEmpty describe
	 * the text as it was just before the change.
	 */
	TextWatcher phoneWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

			// The clear icon appears when text arrives in a field that was empty before the edit.
			if (s.length() > 0 && wasEmpty) {
				deleteIcon.setVisibility(View.VISIBLE);
			}

			// Hidden only when the edit removed characters and left the field empty, for example
			// deleting the last digit.
			if (s.length() == 0 && before > 0) {
				deleteIcon.setVisibility(View.GONE);
			}
			// 当用户改变手机号时，清空验证码信息
			if (!s.toString().equals(lastText))
				codeEdit.setText("");
		}

		private boolean wasEmpty;
		private String lastText;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			if (s.length() == 0) {
				wasEmpty = true;
			}

			lastText = s.toString();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	};
	/**
	 * Only what == 10 is handled, showing msg.obj as the code with a five-minute validity note;
	 * any other message is ignored.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 10:
					layer.showToast("验证码：" + msg.obj + "，请于5分钟内完成验证");
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		layer.setContentLayoutWithSubmit(R.layout.activity_forgetpasswd);
		layer.setTitle("找回密码");
		nextButton = layer.getSubmitButton();
		loadingDialog = new LoadingDialog(this);
		nextButton.setText("下一步");
		loadingDialog.setLoadingText("正在验证手机号...");
		loadingDialog.setCancelListener(this);
		phoneEdit = (EditText) findViewById(R.id.et_phone_number);
		phoneEdit.addTextChangedListener(phoneWatcher);
		codeEdit = (EditText) findViewById(R.id.sms_verification_code);
		getCodeButton = (Button) findViewById(R.id.btn_get_verification_code);
		deleteIcon = (ImageView) findViewById(R.id.delete_iv);
		// Sets the icon's first state from any text already in the field, because the watcher
		// reacts only to later edits.
		deleteIcon.setVisibility(TextUtils.isEmpty(phoneEdit.getText()) ? View.GONE : View.VISIBLE);
		deleteIcon.setOnClickListener(this);

		getCodeButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);
		layer.getBackButton().setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		// Ticks every 1000 ms over 60000 ms; integer division truncates, so 45500 ms remaining
		// shows "45秒后重试". Only onFinish re-enables the button that the success path disabled.
		countDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				getCodeButton.setText((millisUntilFinished / 1000) + "秒后重试");
			}

			@Override
			public void onFinish() {
				getCodeButton.setEnabled(true);
				getCodeButton.setText(R.string.register_btn_hint);
			}
		};
	}

	@Override
	public void finish() {
		super.finish();
		layer.onPageLeave();
		layer.onPageFinish();
	}

	@Override
	protected void onDestroy() {
		// Stops the countdown so it no longer updates getCodeButton after the activity is
		// destroyed; the timer is created in onCreate, so it is set here.
		countDownTimer.cancel();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_get_verification_code:
				// validatePhone also stores phoneNumber, which the request below sends as
				// "mobile".
				if (validatePhone()) {
					loadingDialog.setLoadingText("请求已发出，请耐心等待……");
					loadingDialog.showLoading();
					request = new HttpRequest("/sendMobileMessage.action", false);
					request.addParam("mobile", phoneNumber);
					request.setCancelable2(false);
					request.addParam("type", "forget");
					request.setTag(this);
					request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
						@Override
						public void onSuccess(int requestId, ApiResponse response, Object... args) {
							loadingDialog.dismissLoading();
							// The server message is shown either way; only success disables the
							// button and starts the countdown, so a rejected request leaves the
							// button usable at once.
							if (response.success) {
								layer.showToast(response.respMsg);
								getCodeButton.setEnabled(false);
								countDownTimer.start();
							} else {
								layer.showToast(response.respMsg);
							}
						}

						@Override
						public void onFailure(int requestId, String errorMessage, int errorCode, Object... args) {
							NorlemexLog.error(TAG, "登陆失败 错误码：" + errorCode + "    错误信息：" + errorMessage);
							loadingDialog.dismissLoading();
							layer.showToast(errorMessage);
						}
					});
				}
				break;
			case R.id.delete_iv:
				phoneEdit.setText("");
				AppUtils.focusEditTextAtEnd(phoneEdit, layer);
				break;
			case R.id.primary_submit:
				// Submitting needs a valid number and a non-empty code; an empty code shows a long
				// toast and sends nothing.
				if (validatePhone()) {
					if(TextUtils.isEmpty(codeEdit.getText().toString())){
						Toast.makeText(this, "请填写验证码", Toast.LENGTH_LONG).show();
						return;
					}
					loadingDialog.showLoading();
					request = new HttpRequest("/forgetPassword.action", false, false);
					request.setCancelable2(false);
					request.addParam("mobile", phoneNumber);
					request.addParam("idCode", codeEdit.getText().toString());
					request.setShowLoading(false);
					request.setTag(this);
					request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
						@Override
						public void onSuccess(int requestId, ApiResponse response, Object... args) {
							loadingDialog.dismissLoading();
							if (response.success) {
								layer.showToast(response.respMsg);
								// isMerchant is read from the response data and passed on to
								// SetNewPasswordActivity with the number and trimmed code.
								boolean isMerchant = response.data.getBoolean("isMerchant");
								Intent intent = new Intent(ForgetPasswordActivity.this, SetNewPasswordActivity.class);
								intent.putExtra("mobile", phoneNumber);
								intent.putExtra("idCode", codeEdit.getText().toString().trim());
								intent.putExtra("isMerchant", isMerchant);
								NorlemexLog.error("dev",ForgetPasswordActivity.this.getClass().getSimpleName()+"   mobile："+phoneNumber);
								layer.startPage(intent);
							} else {
								layer.showToast(response.respMsg);
							}
						}

						@Override
						public void onFailure(int requestId, String errorMessage, int errorCode, Object... args) {
							layer.showToast(errorMessage);
							loadingDialog.dismissLoading();
						}
					});
				}
				break;
		}
	}

	/**
	 * 验证手机号码的合法性
	 */
	private boolean validatePhone() {
		// Stores the field text in phoneNumber as a side effect, then maps
		// AppUtils.getPhoneError's code: 1 and 2 show an alert and refocus the field, and any
		// other code passes.
		boolean passPoint = false;
		phoneNumber = phoneEdit.getText().toString();

		switch (AppUtils.getPhoneError(phoneNumber)) {
			default:
				passPoint = true;
				break;

			case 1:
				showAlertDialog("手机号码非法");
				AppUtils.focusEditTextAtEnd(phoneEdit, layer);
				break;

			case 2:
				showAlertDialog("手机号码不能为空");
				AppUtils.focusEditTextAtEnd(phoneEdit, layer);
				break;
		}
		return passPoint;
	}

	/**
	 * A single OK button whose handler does nothing; the dialog only informs the user.
	 */
	private void showAlertDialog(String message) {
		new AlertDialog.Builder(asContext())
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(
									DialogInterface dialog, int which) {
							}
						}).show();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		NorlemexLog.debug(TAG, "onCancel");
		if (request != null)
			request.cancel();
		nextButton.setEnabled(true);
	}
}
