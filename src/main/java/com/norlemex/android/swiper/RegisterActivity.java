/*
 * Registers a new account with a phone number, an SMS code and a password. Getting a code
 * validates the phone, starts the button countdown and calls the SMS endpoint; only a successful
 * reply sets codeSent, which the TextInputValidator uses as its own check for the submit button.
 * Submitting checks phone, code, password and the agreement box in that order. It then posts the
 * registration and, on success, opens the login screen with the phone as userName. Editing the
 * phone clears the code and password fields, and the back key first closes the custom SHKeyboard
 * bound to the password field.
 */
package com.norlemex.android.swiper;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.Lorrarix.SampleHandler;
import com.Lantavel.SHKeyboard;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.login.LoginActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.KeyboardUtils;
import com.norlemex.android.util.SmsCodeButton;
import com.norlemex.android.util.TextInputValidator;
import com.norlemex.android.views.AmountEditText;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class RegisterActivity extends UIBaseActivity implements DialogInterface.OnCancelListener, View.OnClickListener,
        SHKeyboard.OnTouchingLetterChangedListenerkeyboard {

    private LoadingDialog loadingDialog;
    private View rootView;

    private Button submitButton;
    private Button getCodeButton;
    private EditText phoneInput;
    private AmountEditText passwordInput;
    private EditText codeInput;
    private CheckBox agreeCheckBox;
    private TextView agreeProtocolLink;
    private TextView privacyLink;
    private ImageView deleteIcon;

    private SHKeyboard keyboard;
    private SampleHandler sampleHandler;

    /**
     * Holds the latest request, SMS or registration, so onCancel cancels whichever one was started
     * last.
     */
    private HttpRequest request;
    private String phone;
    private String idCode;
    private String password;
    /**
     * Wraps the code button; finish stops its timer when the screen closes.
     */
    private SmsCodeButton countdown;

    private static String confirmLabel = "确定";
    /**
     * Becomes true the first time the phone field is seen empty and then stays true, since no code
     * here sets it back to false.
     */
    private boolean phoneWasEmpty = false;
    private String previousPhoneText;
    private String previousPassword;

    Handler handler = new Handler();

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_register);
        layer.setTitleText(R.string.register);

        this.layer.getBackView().setOnClickListener(this);
        rootView = findViewById(R.id.register_root_view);
        submitButton = (Button) findViewById(R.id.register_submit);
        submitButton.setOnClickListener(this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setMessageRes(R.string.register_pd_contactingserver);
        loadingDialog.setCancelListener(this);

        phoneInput = (EditText) findViewById(R.id.et_phone_number);
        phoneInput.addTextChangedListener(phoneWatcher);

        codeInput = (EditText) findViewById(R.id.sms_verification_code);
        agreeCheckBox = (CheckBox) findViewById(R.id.agreeonprotocol);

        passwordInput = (AmountEditText) findViewById(R.id.input_password_et_password);
        passwordInput.setTypeface(Typeface.SANS_SERIF);
        passwordInput.addTextChangedListener(passwordWatcher);

        agreeProtocolLink = (TextView) findViewById(R.id.tv_agreeprotocol);
        agreeProtocolLink.setOnClickListener(this);

        privacyLink = (TextView) findViewById(R.id.tv_privacy_agreement_url_link);
        privacyLink.setOnClickListener(this);

        getCodeButton = (Button) findViewById(R.id.btn_get_verification_code);
        getCodeButton.setOnClickListener(this);
        countdown = new SmsCodeButton(getCodeButton);

        deleteIcon = (ImageView) findViewById(R.id.delete_iv);
        // The delete icon starts hidden for an empty phone field and is then toggled by
        // phoneWatcher.
        deleteIcon.setVisibility(TextUtils.isEmpty(phoneInput.getText()) ? View.GONE : View.VISIBLE);
        deleteIcon.setOnClickListener(this);

        // The validator's own check returns codeSent, so it stays false until an SMS code has been
        // sent successfully. How that is combined with the three bound inputs to drive
        // submitButton is decided inside TextInputValidator.
        inputChecker = new TextInputValidator() {
            @Override public boolean isValid() {
                return codeSent;
            }
        };
        inputChecker.bindInput(phoneInput).bindInput(codeInput).bindInput(passwordInput).setSubmitButton(submitButton);

        // The custom keyboard is attached to the password field, and this activity receives its
        // input through onTouchingLetterChangedkeyboard.
        sampleHandler = new SampleHandler(passwordInput, this, false);
        keyboard = new SHKeyboard(this, getApplicationContext(), rootView, sampleHandler);
        KeyboardUtils.bindKeyboard(keyboard, sampleHandler, passwordInput, this);
    }

    /**
     * Although declared after onCreate, this field is initialized when the object is constructed,
     * so the validator created in onCreate reads a defined value.
     */
    private boolean codeSent = false;
    private TextInputValidator inputChecker;

    /**
     * Stops at the first failed check, shows its message and focuses the failing field. After all
     * checks pass, submit stays disabled and the dialog stays up until a callback or onCancel
     * re-enables it.
     */
    private void submitRegistration() {
        if (!validatePhone()) {
            return;
        }
        idCode = codeInput.getText().toString();
        if (TextUtils.isEmpty(idCode)) {
            AppUtils.showMessageDialog(asContext(), this.getResources().getString(R.string.notice), "验证码不能为空");
            AppUtils.focusEditTextAtEnd(codeInput, layer);
            return;
        }

        String pwd = passwordInput.getText().toString().trim();
        // 验证密码
        String error = AppUtils.getPasswordError(pwd);
        // The trimmed text stored in password is the value sent below; a non-empty error string
        // from getPasswordError stops the submit.
        password = pwd;
        if (!TextUtils.isEmpty(error)) {
            AppUtils.focusEditTextAtEnd(passwordInput, layer);
            layer.showToast(error);
            return;
        }

        boolean isAgree = agreeCheckBox.isChecked();
        if (!isAgree) {
            layer.showToast("请勾选阅读并同意《中汇掌富通用户协议》");
            return;
        }

        submitButton.setEnabled(false);
        loadingDialog.showLoading();

        request = new HttpRequest("/register.action", false);
        request.addParam("mobile", phone);
        request.addParam("password", password);
        request.addParam("idCode", idCode);
        request.setCancelable2(false);
        request.setTag(this);

        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {

            // On success the login screen is started with the phone as userName and the server
            // message is toasted. On a refusal the password field is reset through setupEditText
            // and the message is shown in a dialog. Either way submit is re-enabled and the dialog
            // hidden.
            @Override public void onSuccess(int code, ApiResponse response, Object... args) {
                if (response.success) {
                    // After a successful registration this screen closes and hands the phone number
                    // back to the login screen as userName.
                    Intent intent = new Intent(RegisterActivity.this, LoginActivity.class);
                    intent.putExtra("userName", RegisterActivity.this.phone);
                    if (intent != null) {
                        layer.startResponseActivity(intent);
                    }
                    layer.showToast(response.respMsg);

                } else {
                    KeyboardUtils.setupEditText(passwordInput);
                    AppUtils.showMessageDialog(asContext(), RegisterActivity.this.getResources().getString(R.string.notice),
                            response.respMsg);
                }
                submitButton.setEnabled(true);
                loadingDialog.hideLoading();
            }

            // A transport failure gets the same cleanup as a refusal, but the message is shown as
            // a toast.
            @Override public void onFailure(int state, String message, int errorCode, Object... args) {
                NorlemexLog.error("RegisterActivity", "注册失败 错误码：" + errorCode + "    错误信息：" + message);
                KeyboardUtils.setupEditText(passwordInput);
                layer.showToast(message);

                submitButton.setEnabled(true);
                loadingDialog.hideLoading();
            }
        });

    }

    /**
     * Stores the field text in phone, which both requests send. Per the messages, code 1 means
     * invalid and 2 means empty; any other code passes.
     */
    private boolean validatePhone() {
        phone = phoneInput.getText().toString();
        switch (AppUtils.getPhoneError(phone)) {
        case 1:
            AppUtils.showMessageDialog(asContext(), this.getResources().getString(R.string.notice), "手机号码非法");
            AppUtils.focusEditTextAtEnd(phoneInput, layer);
            return false;

        case 2:
            AppUtils.showMessageDialog(asContext(), this.getResources().getString(R.string.notice), "手机号码不能为空");
            AppUtils.focusEditTextAtEnd(phoneInput, layer);
            return false;

        default:
            return true;
        }
    }

    /**
     * Stops the countdown and plays the exit transition and release on whatever path closes the
     * screen.
     */
    @Override public void finish() {
        super.finish();
        if (countdown != null) {
            countdown.stopTimer();
        }

        layer.playExitTransition();
        layer.release();

    }

    @Override public void onClick(View v) {
        switch (v.getId()) {

        case R.id.register_submit:
            submitRegistration();
            break;

        // startCountdown runs before the request is sent. A refusal or a failure calls
        // resetButton, and only a successful send calls startTimer and sets codeSent.
        case R.id.btn_get_verification_code:
            if (validatePhone()) {
                countdown.startCountdown();
                AppUtils.focusEditTextAtEnd(codeInput, layer);

                request = new HttpRequest("/sendMobileMessage.action",false);
                request.addParam("mobile", phone);
                request.setCancelable2(false);
                request.addParam("type", "registe");
                request.setTag(this);

                request.execute(new HttpClient.ResponseCallback<ApiResponse>() {

                    @Override public void onSuccess(int code, ApiResponse response, Object... args) {
                        if (response.success) {
                            layer.showToast(response.respMsg);
                            countdown.startTimer();
                            codeSent = true;

                        } else {
                            countdown.resetButton();
                            AppUtils.focusEditTextAtEnd(phoneInput, layer);

                            layer.showToast(response.respMsg);
                            codeSent = false;
                        }
                    }

                    // A transport failure leaves codeSent as it was, so an earlier successful send
                    // still counts.
                    @Override public void onFailure(int state, String message, int errorCode, Object... args) {
                        NorlemexLog.error("RegisterActivity", "登陆失败 错误码：" + errorCode + "    错误信息：" + message);
                        layer.showToast(message);
                        countdown.resetButton();
                    }
                });
            }
            break;

        case R.id.tv_agreeprotocol:
            layer.openWebPage("协议声明", "register-agreement.html");
            break;

        case R.id.tv_privacy_agreement_url_link:
            layer.openWebPage("隐私协议", "privacy-agreement.html");
            break;

        case R.id.title_action_back:
            onBackPressed();
            break;

        // Clearing the phone text triggers phoneWatcher, which also empties the code and password
        // fields.
        case R.id.delete_iv: {
            phoneInput.setText("");
            AppUtils.focusEditTextAtEnd(phoneInput, layer);
            NorlemexLog.error("dev", "delete_iv被点到了");
            break;
        }

        default:
            break;
        }
    }

    /**
     * Cancelling the loading dialog cancels the last request and re-enables the submit button.
     */
    @Override public void onCancel(DialogInterface dialog) {
        NorlemexLog.debug("RegisterActivity", "onCancel");

        if (request != null) {
            request.cancel();
        }
        // 取消
        submitButton.setEnabled(true);
    }

    /**
     * Keyboard input writes password directly; submitRegistration later overwrites it with the
     * trimmed field text.
     */
    @Override public void onTouchingLetterChangedkeyboard(String s) {
        this.password = s;
    }

    /**
     * A first back press while the custom keyboard is showing only hides it and returns false;
     * otherwise the default back handling runs.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {

            if (keyboard.isShowing()) {
                keyboard.SHhiddenKeyboard();

            } else {
                return super.onKeyDown(keyCode, event);
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    TextWatcher phoneWatcher = new TextWatcher() {

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Records the old text for comparison in onTextChanged. For example, typing "1" into
            // an empty field shows the delete icon, and deleting the last digit (length 0, before
            // > 0) hides it again.
            if (s.length() == 0) {
                phoneWasEmpty = true;
            }
            previousPhoneText = s.toString();
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s.length() > 0 && phoneWasEmpty) {
                deleteIcon.setVisibility(View.VISIBLE);
            }
            if (s.length() == 0 && before > 0) {
                deleteIcon.setVisibility(View.GONE);
            }
            // Any real change of the number, such as "138" to "1380", clears the code and password
            // so they are entered again for the new number; setting identical text leaves them.
            if (!s.toString().equals(previousPhoneText)) {
                codeInput.setText("");
                passwordInput.setText("");
            }
        }

        @Override public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Keeps the password to at most 20 characters: a 21-character entry is cut back to its first
     * 20 and a notice dialog is shown.
     */
    TextWatcher passwordWatcher = new TextWatcher() {

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousPassword = s.toString();
        }

        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override public void afterTextChanged(final Editable s) {
            if (s.length() > 20) {
                passwordInput.setText(s.subSequence(0, 20));
                AppUtils.showMessageDialog(asContext(), getResources().getString(R.string.notice), "密码长度不能超过20！");
                return;
            }
            // When the text differs from the text before the edit, it is set again and the cursor
            // is moved to the end.
            if (!s.toString().equals(previousPassword)) {

                passwordInput.setText(s);
                passwordInput.setSelection(passwordInput.getText().length());
            }
        }
    };

}
