/*
 * Verifies a login number with an image code and an SMS code, then returns that number to the
 * caller. On start it posts a click on the image area, so the first image code is fetched once
 * layout is done. The three server calls (image code, SMS send and final check) share
 * responseListener and are told apart by request ids equal to the ids of the views that triggered
 * them. The server's image code is kept in imageCode, and the SMS request is sent only when the
 * typed code matches it. A successful final check waits 500 ms, then finishes with the number
 * under "userName"; onDestroy stops the countdown and that timer.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.SmsCodeButton;
import com.norlemex.android.util.TextInputValidator;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.AmountEditText;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.views.VerifyCode;
import com.network.http.client.HttpClient;

import java.util.Timer;
import java.util.TimerTask;

public class HighLoginVerifyActivity extends UIBaseActivity implements View.OnClickListener {
    private View imageVerifyLayout;
    private VerifyCode verifyView;
    private AmountEditText numEdit, imageCodeEdit, msgEdit;
    private String imageCode;
    private Button getCodeButton, submitButton;
    private SmsCodeButton countdownHelper;
    private LoadingDialog loadingDialog;
    private Timer submitTimer;
    String loginNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayoutWithSubmit(R.layout.activity_high_login_verify);
        layer.setTitle(getString(R.string.identification_title));
        initViews();
        bindListeners();
        // Posted so the click runs after the view is attached, fetching an image code at once and
        // focusing the image-code field.
        imageVerifyLayout.post(new Runnable() {
            @Override
            public void run() {
                imageVerifyLayout.performClick();
                AppUtils.focusEditTextAtEnd(imageCodeEdit, layer);
            }
        });
    }

    private void initViews() {
        imageVerifyLayout = findViewById(R.id.img_verify_lay);
        verifyView = (VerifyCode) findViewById(R.id.high_login_verifyView);
        numEdit = (AmountEditText) findViewById(R.id.high_num_edit);
        // The login number comes from the starting intent and is pre-filled; the returned
        // "userName" is this intent value, not the field's text at submit time.
        loginNum=getIntent().getStringExtra("loginNum");
        numEdit.setText(loginNum);
        imageCodeEdit = (AmountEditText) findViewById(R.id.high_img_code_edt);
        msgEdit = (AmountEditText) findViewById(R.id.high_msg_edt);
        getCodeButton = (Button) findViewById(R.id.btn_get_verification_code);
        countdownHelper = new SmsCodeButton(getCodeButton);
        submitButton = layer.getSubmitButton();
        submitButton.setText(R.string.button_submit);
        loadingDialog = new LoadingDialog(this);
        // Two validators share inputs: the get-code button is tied to the number and image code,
        // and the submit button to all three fields.
        new TextInputValidator().bindInput(numEdit).bindInput(imageCodeEdit).setSubmitButton(getCodeButton);
        new TextInputValidator().bindInput(numEdit).bindInput(imageCodeEdit).bindInput(msgEdit).setSubmitButton(submitButton);
    }

    private void bindListeners() {
        imageVerifyLayout.setOnClickListener(this);
        imageCodeEdit.setOnClickListener(this);
        getCodeButton.setOnClickListener(this);
        layer.getSubmitButton().setOnClickListener(this);
        layer.getBackButton().setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // All three fields are read and trimmed on every click, including the back button, so each
        // request sends the current text.
        String num = numEdit.getText().toString().trim();
        String imgCode = imageCodeEdit.getText().toString().trim();
        String msgCode = msgEdit.getText().toString().trim();
        switch (v.getId()) {
            case R.id.title_action_back:
                onBackPressed();
                break;
            case R.id.img_verify_lay:
                // Each tap asks for a new image code for the entered number; the reply replaces
                // imageCode and the drawn code.
                new RequestBuilder().setUrl("/getImageCode.action").addParam("mobile", num)
                        .setRequestId(R.id.img_verify_lay).usePost().build().execute(responseListener);
                break;
            case R.id.btn_get_verification_code:
                // Compared case-insensitively with the last server code, so "ab3d" matches "AB3D";
                // before any image code arrives imageCode is null, equalsIgnoreCase returns false,
                // and the toast shows.
                if (!imgCode.equalsIgnoreCase(imageCode)) {
                    layer.showToastRes(R.string.image_code_not_correct);
                    return;
                }
                AppUtils.focusEditTextAtEnd(msgEdit, layer);
                // The countdown starts before the request; the listener starts the timer on
                // success and resets the button on a failed or rejected send.
                countdownHelper.startCountdown();
                new RequestBuilder().setUrl("/sendMobileMessage.action").usePost()
                        .setRequestId(R.id.btn_get_verification_code)
                        .addParam("imageCode", imgCode).addParam("type", "imageCode").addParam("mobile", num)
                        .build().execute(responseListener);
                break;
            case R.id.primary_submit:
                // The loading dialog shown here is dismissed by the listener in every outcome; the
                // server checks both codes in one call.
                loadingDialog.showLoading();
                new RequestBuilder().setUrl("/checkImageCodeAndPhoneMessage.action").usePost()
                        .setRequestId(R.id.primary_submit)
                        .addParam("mobile", num).addParam("imageCode", imgCode).addParam("verificateCode", msgCode)
                        .build().execute(responseListener);
                break;
        }
    }

    /**
     * requestId selects the branch; a response with success false shows its message, dismisses
     * loading and, for the SMS request only, resets the countdown button.
     */
    private HttpClient.ResponseCallback<ApiResponse> responseListener = new HttpClient.ResponseCallback<ApiResponse>() {
        @Override
        public void onSuccess(int requestId, final ApiResponse response, Object... tag) {
            if (response.success) {
                if (requestId == R.id.img_verify_lay) {
                    imageCode = response.data.getString("imageCode");
                    verifyView.setCode(imageCode);
                } else if (requestId == R.id.btn_get_verification_code) {
                    countdownHelper.startTimer();
                    layer.showToast(response.respMsg);
                } else if (requestId == R.id.primary_submit) {
                    //延时0.5秒加载结果页面
                    if (submitTimer != null) submitTimer.cancel();
                    submitTimer = new Timer();
                    submitTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            // A TimerTask runs on the Timer's background thread, so the toast, the
                            // dialog and the finish are moved to the UI thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    layer.showToast(response.respMsg);
                                    loadingDialog.dismissLoading();
                                    Intent intent= new Intent();
                                    intent.putExtra("userName",loginNum);
                                    layer.finishWithResult(intent);
                                }
                            });
                        }
                    }, 500);
                }
            } else {
                layer.showToast(response.respMsg);
                if (loadingDialog != null) {
                    loadingDialog.dismissLoading();
                }
                if (requestId == R.id.btn_get_verification_code) {
                    countdownHelper.resetButton();
                }
            }
        }

        @Override
        public void onFailure(int requestId, String errorMessage, int errorCode, Object... tag) {
            // On a network failure only the SMS request resets the countdown button, but every
            // request dismisses loading and shows the error.
            if (requestId == R.id.btn_get_verification_code) {
                countdownHelper.resetButton();
            }
            if (loadingDialog != null) {
                loadingDialog.dismissLoading();
            }
            layer.showToast(errorMessage);
        }
    };

    @Override
    protected void onDestroy() {
        // Both timers are stopped so neither fires after the activity is gone.
        if (countdownHelper != null) countdownHelper.stopTimer();
        if (submitTimer != null) submitTimer.cancel();
        super.onDestroy();
    }
}
