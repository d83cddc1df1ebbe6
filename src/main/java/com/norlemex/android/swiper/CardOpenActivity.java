/*
 * Collects holder name, ID number, card number and mobile to bind a bank card, in one of two modes
 * chosen by intent extras. For the user's own card, name and ID fields are locked, the plain ID
 * number is fetched from the server into idNumber, and the submit button is gated on four fields.
 * For another person's card, an SMS code must be requested first: requestVerifyCode validates,
 * builds the 60-second timer and sends, and the timer starts only if the server accepts.
 * bindBankCard then posts the form and, on success, flags CardManagerActivity for reload and opens
 * CardOpenSuccessActivity.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.config.WebConstants;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.IdCardUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.MaskUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.TextInputValidator;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class CardOpenActivity extends UIBaseActivity implements View.OnClickListener {

	/**
	 * Intent extra keys; both boolean extras default to true when absent.
	 */
	public static String EXTRA_OPEN_FOR_SELF = "open4Self";
	public static String EXTRA_BANK_CARD = "bankcard";
	public static String EXTRA_SWIPING_CARD = "swipingCard";

	private Button verifyCodeButton;
	private Button submitButton;
	private EditText nameEdit;
	private EditText idNumberEdit;
	private EditText cardNumEdit;
	private EditText mobileEdit;
	private EditText verifyCodeEdit;
	private TextView tipText;
	private HttpRequest httpRequest;
	private LoadingDialog loadingDialog;
	private LoadingDialog progressDialog;
	private CountDownTimer countDownTimer;
	/**
	 * True from the first countdown tick until onFinish or cancelCountdown; read by
	 * fieldValidator.
	 */
	private boolean isCounting;
	private TextInputValidator fieldValidator;
	private LinearLayout verifyLayout;

	/**
	 * Plain ID number: filled by fetchUserInfo in self mode, where the field shows only a masked
	 * copy, or copied from the field in validateInputs otherwise; it is encrypted into each
	 * request.
	 */
	private String idNumber;
	/**
	 * Read from the intent only when isSwipingCard is true.
	 */
	private String presetBankCard;
	private boolean isSelfCard = true;
	private boolean isSwipingCard = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.layer.setContentLayoutWithSubmit(R.layout.activity_cardopen);

		this.initViews();
		this.setupForm();
		this.bindListeners();
	}

	private void initViews() {
		this.nameEdit = (EditText) this.findViewById(R.id.username);
		this.idNumberEdit = (EditText) this.findViewById(R.id.id_num);
		this.cardNumEdit = (EditText) this.findViewById(R.id.cardnum);
		this.mobileEdit = (EditText) this.findViewById(R.id.mobile);
		this.verifyCodeEdit = (EditText) this.findViewById(R.id.mobile_verify_msg_edt);
		this.verifyCodeButton = (Button) this.findViewById(R.id.mobile_verify_count_tv);
		this.verifyLayout = (LinearLayout) this.findViewById(R.id.mobile_verify_layout);
		this.tipText = (TextView) this.findViewById(R.id.card_open_tip);

		this.loadingDialog = new LoadingDialog(this);

		// Non-cancelable dialog for the bind request; loadingDialog covers the other requests.
		this.progressDialog = new LoadingDialog(this);
		this.progressDialog.setCancelable(false);
		this.progressDialog.setCanceledOnTouchOutside(false);

		// For a non-self card this ignores the bound inputs: true when no countdown runs, false
		// during one; for a self card it defers to the base check.
		this.fieldValidator = new TextInputValidator() {
			@Override
			public boolean isValid() {
				return !isSelfCard && !isCounting ? true : (isSelfCard ? super
						.isValid() : false);
			}
		};
	}

	private void setupForm() {
		Intent intent = this.getIntent();
		// With no extras the screen opens for the user's own card with swiping on.
		isSelfCard = intent.getBooleanExtra(EXTRA_OPEN_FOR_SELF, true);
		isSwipingCard = intent.getBooleanExtra(EXTRA_SWIPING_CARD, true);
		if (this.isSwipingCard)
			this.presetBankCard = intent.getStringExtra(EXTRA_BANK_CARD);
		if (!isSelfCard)
			this.tipText.setText(R.string.card_not_binding);

		this.submitButton = this.layer.getSubmitButton();
		this.submitButton.setText(R.string.go_auth);

		TextInputValidator validator = new TextInputValidator();
		if (isSelfCard) {
			this.layer.setTitleRes(R.string.bank_card_increment_4_self);
			this.nameEdit.setEnabled(false);
			this.idNumberEdit.setEnabled(false);
			Session2 session = this.layer.getSession();
			// Without a session, handleNoSession runs and neither fetchUserInfo nor the validator
			// binding happens.
			if (session == null) {
				this.layer.handleNoSession();
			} else {
				this.nameEdit.setText(session.getString("name"));
				this.fetchUserInfo();
				validator.bindInput(this.nameEdit).bindInput(this.idNumberEdit)
				.bindInput(this.cardNumEdit).bindInput(this.mobileEdit)
				.setSubmitButton(submitButton);
			}
		} else {
			this.verifyLayout.setVisibility(View.VISIBLE);
			this.layer.setTitleRes(R.string.bank_card_increment_4_magnetic_stripe);
			// Non-self mode gates the verify button on four fields through fieldValidator, and the
			// submit button on those plus the code field.
			this.fieldValidator.bindInput(this.nameEdit)
			.bindInput(this.idNumberEdit)
			.bindInput(this.cardNumEdit).bindInput(this.mobileEdit).setSubmitButton(this.verifyCodeButton);
			validator.bindInput(this.nameEdit)
			.bindInput(this.idNumberEdit)
			.bindInput(this.cardNumEdit).bindInput(this.mobileEdit)
			.bindInput(this.verifyCodeEdit).setSubmitButton(submitButton);
			// A swiped card number comes from the intent and cannot be edited.
			if (this.isSwipingCard) {
				this.cardNumEdit.setText(this.presetBankCard);
				this.cardNumEdit.setEnabled(false);
			}
		}
	}

	private void bindListeners() {
		this.layer.getBackView().setOnClickListener(this);
		this.submitButton.setOnClickListener(this);
		this.verifyCodeButton.setOnClickListener(this);
	}

	/**
	 * Returns true only when every check passes, showing a toast for the first failure; verified
	 * is true when called before requesting a code, which skips the code checks.
	 */
	private boolean validateInputs(boolean verified) {
		boolean valid = false;
		String username = this.nameEdit.getText().toString().trim();
		String cardnum = this.cardNumEdit.getText().toString().trim();
		String mobile = this.mobileEdit.getText().toString().trim();
		String verifyCode = this.verifyCodeEdit.getText().toString().trim();
		// In self mode idNumber keeps the fetched value because the field holds only the masked
		// text.
		if (!isSelfCard) {
			idNumber = idNumberEdit.getText().toString().trim();
		}

		// If the self-mode fetch has not finished, idNumber is null, which TextUtils.isEmpty
		// treats as empty, so the form is reported incomplete.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(idNumber)
				&& !TextUtils.isEmpty(cardnum) && !TextUtils.isEmpty(mobile)) {
			if (!isSelfCard && !verified) {
				if (TextUtils.isEmpty(verifyCode)) {
					layer.showToastRes(R.string.input_msg_not_complete);
					return valid;
				}
				// The code must be exactly 4 characters; its content is not checked.
				if (verifyCode.length() != 4) {
					layer.showToastRes(R.string.verify_msg_wrong);
					return valid;
				}
			}
			// Letters or CJK, an optional middle dot or bullet, then letters, digits or CJK, so at
			// least two characters; "A" fails and "Ann·Lee" passes.
			if (!username
					.matches("^[a-zA-Z\\u4e00-\\u9fa5]+[\u00b7\u2022]?[a-zA-Z0-9\\u4e00-\\u9fa5]+$")) {
				this.layer.showToastRes(R.string.match_fail_name);
			} else if (!IdCardUtils.isValid(idNumber)) {
				this.layer.showToastRes(R.string.match_fail_id);
			} else if (!cardnum
					.matches("^[0-9]{12,24}$")) {
				this.layer.showToastRes(R.string.match_fail_bank_card_no);
			} else if (!mobile.matches("^1\\d{10}$")) {
				this.layer.showToastRes(R.string.match_fail_phone_num);
			} else
				valid = true;
		} else {
			this.layer.showToastRes(R.string.input_msg_not_complete);
		}
		return valid;
	}

	/**
	 * On refusal or network failure the activity finishes, since self mode cannot proceed without
	 * the ID number.
	 */
	private void fetchUserInfo() {
		this.loadingDialog.setMessage("正在获取用户信息");
		this.loadingDialog.show();

		this.httpRequest = new HttpRequest("/realNameAuthStatus.action", true, true);
		this.httpRequest.setShowProgress(false);
		this.httpRequest.setCacheable(false);
		this.httpRequest.setContext(this);
		this.httpRequest.send(new HttpClient.ResponseCallback<ApiResponse>() {
			@Override
			public void onSuccess(int tag, ApiResponse result, Object... extras) {
				NorlemexLog.info("devRequest4IDNum", result.toString());
				if (result.success) {
					// Keeps the plain value for requests and shows only the masked form.
					idNumber = AesCipher.decrypt(result.data.getString("idNumber"));
					idNumberEdit.setText(MaskUtils.maskCenter(idNumber));
					NorlemexLog.info("devIdNumber:", MaskUtils.maskCenter(idNumber));
				} else {
					layer.showToast(result.respMsg);
					CardOpenActivity.this.finish();
				}

				loadingDialog.dismiss();
			}

			@Override
			public void onFailure(int tag, String message, int statusCode,
					Object... extras) {
				layer.showToast(message);
				loadingDialog.dismiss();
				CardOpenActivity.this.finish();
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_action_back:
			this.onBackPressed();
			break;

		case R.id.mobile_verify_count_tv:
			this.requestVerifyCode();
			break;

		case R.id.primary_submit:
			this.bindBankCard();
			break;
		}
	}
	
	private void requestVerifyCode() {
		// The timer is built before the request but started only in sendVerifyCode's success
		// branch.
		if (this.validateInputs(true)) {
			this.startCountdown();
			this.sendVerifyCode();
		}
	}

	private void startCountdown() {
		this.verifyCodeButton.setEnabled(false);
		AppUtils.focusEditTextAtEnd(this.verifyCodeEdit, this.layer);
		// 60 s in 1 s ticks; the label shows whole seconds, so 59999 ms remaining displays 59.
		this.countDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				isCounting = true;
				verifyCodeButton.setText(millisUntilFinished / 1000 + "秒后重试");
			}

			@Override
			public void onFinish() {
				isCounting = false;
				// When the countdown ends the button is re-enabled only if the fields still
				// validate; validateInputs shows a toast if one does not.
				if (validateInputs(true)) {
					setVerifyButton(true, R.string.reobtain_verify_msg_hint);
				} else {
					setVerifyButton(false, R.string.reobtain_verify_msg_hint);
				}
			}
		};
	}

	public void setVerifyButton(boolean state, int stringId) {
		this.verifyCodeButton.setEnabled(state);
		this.verifyCodeButton.setText(stringId);
	}

	/**
	 * Name and mobile go in plain; the ID number and card number pass through AesCipher.encrypt.
	 */
	private void sendVerifyCode() {
		this.loadingDialog.setMessage("请求已发出，请耐心等待……");
		this.loadingDialog.show();

		String username = this.nameEdit.getText().toString().trim();
		String mobile = this.mobileEdit.getText().toString().trim();
		String cardnum = this.cardNumEdit.getText().toString().trim();
		this.httpRequest = new HttpRequest("/sendCustomerMessage.action", true,
				false);
		this.httpRequest.addParam("mobile", mobile);
		this.httpRequest.addParam("accountName", username);
		this.httpRequest.addParam("idNumber", AesCipher.encrypt(this.idNumber));
		this.httpRequest.addParam("bankCard", AesCipher.encrypt(cardnum));
		this.httpRequest.setShowProgress(false);
		this.httpRequest.setContext(this);
		this.httpRequest.send(new HttpClient.ResponseCallback<ApiResponse>() {
			@Override
			public void onSuccess(int tag, ApiResponse result, Object... extras) {
				NorlemexLog.info("devSendCustomerMessage", result.toString());

				if (result.success) {
					CardOpenActivity.this.layer.showToast(result.respMsg);
					// On acceptance the button stays disabled while the countdown runs; on refusal
					// it is re-enabled at once with focus on the code field.
					CardOpenActivity.this.setVerifyButton(false, R.string.after_60_sec_reconnect);
					countDownTimer.start();
				} else {
					CardOpenActivity.this.setVerifyButton(true, R.string.reobtain_verify_msg_hint);
					AppUtils.focusEditTextAtEnd(CardOpenActivity.this.verifyCodeEdit, CardOpenActivity.this.layer);
					CardOpenActivity.this.layer.showToast(result.respMsg);
				}

				CardOpenActivity.this.loadingDialog.dismiss();
			}

			@Override
			public void onFailure(int tag, String message, int statusCode,
					Object... extras) {
				NorlemexLog.error("UIBaseActivity", "登陆失败 错误码：" + statusCode
						+ "    错误信息：" + message);

				CardOpenActivity.this.layer.showToast(message);
				CardOpenActivity.this.loadingDialog.dismiss();
				CardOpenActivity.this.setVerifyButton(true, R.string.reobtain_verify_msg_hint);
			}
		});
	}

	private void bindBankCard() {
		if (this.validateInputs(false)) {
			this.progressDialog.setMessage("请求已发出，请耐心等待");
			this.progressDialog.show();
			this.httpRequest = new HttpRequest("/bindBankCard.action", true,
					false);
			this.httpRequest.setShowProgress(false);
			this.httpRequest.addParam("isDelete", "false");
			// idCode is the code field's text, which is empty in self mode where the field stays
			// hidden.
			this.httpRequest.addParam("isSelf", isSelfCard ? "true" : "false");
			this.httpRequest.addParam("accountName", this.nameEdit.getText().toString().trim());
			this.httpRequest.addParam("idNumber", AesCipher.encrypt(this.idNumber));
			this.httpRequest.addParam("bankCard", AesCipher.encrypt(this.cardNumEdit.getText().toString().trim()));
			this.httpRequest.addParam("mobile", this.mobileEdit.getText().toString().trim());
			this.httpRequest.addParam("idCode", this.verifyCodeEdit.getText().toString().trim());
			this.httpRequest.setCacheable(false);
			this.httpRequest.setContext(this);
			this.httpRequest.send(new HttpClient.ResponseCallback<ApiResponse>() {
				@Override
				public void onSuccess(int tag, ApiResponse result,
						Object... extras) {
					NorlemexLog.info("devBindBankCard ", result.toString());

					if (result.success) {
						if (isSelfCard) {
							// Only a self-card bind sets the session's credit-card status
							// attribute.
							layer.getSession().setAttribute(WebConstants.creditCardStatusKey, true);
						}
						CardOpenActivity.this.layer.showToast(result.respMsg);
						// Makes CardManagerActivity reload when it resumes.
						CardManagerActivity.shouldReload = true;
						// Stops any running countdown so its onFinish does not run after this
						// screen closes.
						cancelCountdown();
						Intent intent = new Intent(CardOpenActivity.this, CardOpenSuccessActivity.class);
						// The extra key is the success screen's simple class name, which it reads
						// with the same expression.
						intent.putExtra(CardOpenSuccessActivity.class.getSimpleName(), isSelfCard);
						CardOpenActivity.this.layer.openActivity(intent);
						// Finishing here means leaving the success screen returns past this form.
						CardOpenActivity.this.finish();
					} else {
						CardOpenActivity.this.layer.showToast(result.respMsg);
					}

					CardOpenActivity.this.progressDialog.dismiss();
				}

				@Override
				public void onFailure(int tag, String message, int statusCode,
						Object... extras) {
					CardOpenActivity.this.layer.showToast(message);
					CardOpenActivity.this.progressDialog.dismiss();
				}
			});
		}
	}

	/**
	 * Only a running countdown is cancelled and its button reset.
	 */
	private void cancelCountdown() {
		if (isCounting) {
			countDownTimer.cancel();
			isCounting = false;
			setVerifyButton(true, R.string.register_btn_hint);
		}
	}

	@Override
	protected void onDestroy() {
		// countDownTimer is null when no code was ever requested.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		super.onDestroy();
	}

}
