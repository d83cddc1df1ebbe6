/*
 * Lets the user enter a new password after a reset request and sends it to /forgetPassword.action,
 * together with the mobile number and idCode taken from the launching intent. onCreate reads the
 * intent extras and wires the password field to a custom SHKeyboard through a SampleHandler. The
 * title bar's primary button leads to submitPassword, which validates the text, posts the request
 * and, on success, opens ResetPasswordSuccessfullyActivity. For merchants an extra ID number row
 * is shown, and its value is sent through AesCipher.encrypt. The back key first closes the custom
 * keyboard if it is showing.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.Lorrarix.SampleHandler;
import com.Lantavel.SHKeyboard;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.KeyboardUtils;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class SetNewPasswordActivity extends UIBaseActivity implements
        View.OnClickListener, SHKeyboard.OnTouchingLetterChangedListenerkeyboard {
    private Button nextButton;
    private EditText passwordEt;
    private EditText idNumberEt;
    private RelativeLayout idNumberLayout;
    private String idCode;
    private LoadingDialog loadingDialog;
    private HttpRequest request;
    private View rootView;
    private SHKeyboard keyboard;
    private SampleHandler sampleHandler;
    private String password;
    private boolean isMerchant;
    private String mobile;
    /**
     * Caps the password at 20 characters. When an edit makes it longer, the text is cut back to
     * its first 20 characters, a notice dialog is shown and the cursor moves to the end. The
     * setText call fires this watcher again, but that pass sees length 20 and does nothing.
     * Example: pasting 25 characters leaves the first 20.
     */
    TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            int length = s.length();
            if (length > 20) {
                passwordEt.setText(s.subSequence(0, 20));
                AppUtils.showMessageDialog(asContext(), getResources().getString(R.string.notice), "密码长度不能超过20！");
                passwordEt.setSelection(passwordEt.getText().length());
            }
        }
    };
    private boolean submitted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setTitleBarContentLayout(R.layout.activity_setnewpasswd);
        // nextButton is the only view given this activity as its click listener here, and onClick
        // acts only on the id primary_submit.
        nextButton =layer.getPrimaryButton();
        layer.getBackButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        nextButton.setText(getResources().getString(R.string.next));
        nextButton.setOnClickListener(this);
        idNumberLayout = (RelativeLayout) findViewById(R.id.id_number_rl);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setNoticeText(getResources().getString(R.string.notice));
        idNumberEt = (EditText) findViewById(R.id.id_number);
        passwordEt = (EditText) findViewById(R.id.set_new_password_et);
        passwordEt.setTypeface(Typeface.SANS_SERIF);
        passwordEt.addTextChangedListener(passwordWatcher);
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the intent has no extras, so the launching activity must
        // put at least one extra. idCode and mobile are forwarded unchanged in the request.
        idCode = extras.getString("idCode");
        isMerchant = getIntent().getBooleanExtra("isMerchant", false);
        mobile = getIntent().getStringExtra("mobile");
        // The ID number row is visible only for merchants, matching the idNumber parameter that
        // submitPassword adds only in that case.
        if (isMerchant)
            idNumberLayout.setVisibility(View.VISIBLE);
        else
            idNumberLayout.setVisibility(View.GONE);
        rootView = findViewById(R.id.set_new_password_rootview);
        // SampleHandler is tied to passwordEt and SHKeyboard is attached to the root view, so
        // password entry goes through the custom keyboard that KeyboardUtils.bindKeyboard
        // connects.
        sampleHandler = new SampleHandler(passwordEt, this, false);
        keyboard = new SHKeyboard(this, getApplicationContext(), rootView,
                sampleHandler);
        KeyboardUtils.bindKeyboard(keyboard, sampleHandler, passwordEt, this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.primary_submit:
                submitPassword();
                break;
            default:
                break;
        }

    }

    /**
     * 提交密码
     */
    private void submitPassword() {
        // The current field text is copied into password before validation. If getPasswordError
        // returns a non-empty message, it is toasted and nothing is sent.
        String newPassword = passwordEt.getText().toString();
        String error = AppUtils.getPasswordError(newPassword);
        password = newPassword;
        if (!TextUtils.isEmpty(error)) {
            layer.showToast(error);
            return;
        }

        // The activity's own LoadingDialog is shown and the request's built-in loading is turned
        // off, so one indicator appears. Both callbacks hide it again.
        loadingDialog.showLoading();
        request = new HttpRequest("/forgetPassword.action", false, false);
        request.setCancelable2(false);
        request.setShowLoading(false);
        // Only the ID number goes through AesCipher.encrypt; password, mobile and idCode are added
        // as they are.
        if (isMerchant)
            request.addParam("idNumber",
                    AesCipher.encrypt(idNumberEt.getText().toString()));
        request.addParam("password", password);
        request.addParam("mobile", mobile);
        request.addParam("idCode", idCode);
        request.setTag(this);
        // On success the server message is toasted and the success screen opens with type 1 and
        // the mobile number. On a rejected response or a transport failure, the password field is
        // reset via KeyboardUtils.setupEditText and the message is toasted, leaving the user here
        // to retry.
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse responseObject, Object... userData) {
                loadingDialog.hideLoading();
                if (responseObject.success) {
                    layer.showToast(responseObject.respMsg);
                    Intent intent = new Intent(SetNewPasswordActivity.this,
                            ResetPasswordSuccessfullyActivity.class);
                    intent.putExtra("type", 1);
                    intent.putExtra("mobile", mobile);
                    NorlemexLog.error("trace", SetNewPasswordActivity.this.getClass().getSimpleName() + "   mobile：" + mobile);
                    layer.startNextActivity(intent);
                } else {
                    KeyboardUtils.setupEditText(passwordEt);
                    layer.showToast(responseObject.respMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, String responseString, int nErrType, Object... userData) {
                layer.showToast(responseString);
                KeyboardUtils.setupEditText(passwordEt);
                loadingDialog.hideLoading();
            }
        });

    }

    /**
     * Called by SHKeyboard with a string, which is stored in password. submitPassword replaces
     * that value with the field text before sending.
     */
    @Override
    public void onTouchingLetterChangedkeyboard(String s) {
        password = s;
    }

    /**
     * Consumes a first back press while the custom keyboard is showing: the keyboard is hidden and
     * the key is not passed to the superclass, so the activity stays open. Repeated key events,
     * and presses made while the keyboard is hidden, fall through to default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            // 先响应keyboard的事件
            if (keyboard.isShowing()) {
                keyboard.SHhiddenKeyboard();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

}
