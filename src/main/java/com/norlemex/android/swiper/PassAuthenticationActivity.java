/*
 * Asks the signed-in user to re-enter the account password, then sends it as a POST to the
 * gesture-change endpoint together with the encoded user name. On a successful reply it carries
 * out the action named by the "option" intent extra: turning gesture or fingerprint unlock off,
 * opening gesture setup, or showing the fingerprint enrolment dialog. onCreate reads the session
 * user name and binds a custom soft keyboard to the password field. verifyPassword sends the
 * request and branches on option, and saveAndOpen writes the setting to the local user table
 * before navigating. Cancelling the loading dialog cancels the pending request through a tag that
 * both places share.
 */
package com.norlemex.android.swiper;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.Lorrarix.SampleHandler;
import com.Lantavel.SHKeyboard;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.fingerPrint.TouchManagerActivity;
import com.norlemex.android.swiper.fingerPrint.TouchSetFragment;
import com.norlemex.android.swiper.gesture.GestureManagerActivity;
import com.norlemex.android.swiper.gesture.GestureSetActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.CryptoUtils;
import com.norlemex.android.util.KeyboardUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.UserDbHelper;
import com.network.http.client.HttpClient;
import com.mitenex.softkey.lib.ShaHaiSoftkey;

public class PassAuthenticationActivity extends UIBaseActivity implements DialogInterface.OnCancelListener,
        View.OnClickListener, SHKeyboard.OnTouchingLetterChangedListenerkeyboard {

    //指纹
    TouchSetFragment fingerprintFragment;
    /**
     * Receives results from the fingerprint enrolment dialog opened for "touch_open"; both running
     * out of attempts and success navigate to the fingerprint management screen, so enrolment
     * never ends back on this page.
     */
    private final TouchSetFragment.SetResultListener touchCallback = new TouchSetFragment.SetResultListener() {
        @Override
        public void onRemainingChanged(int remaining) {
            // Zero remaining attempts ends enrolment as a failure; any other count only shows a
            // retry tip in the dialog, which stays open.
            if(remaining == 0){
                layer.showMessage("指纹验证失败");

                Intent touchIntent = new Intent(PassAuthenticationActivity.this,TouchManagerActivity.class);
                layer.navigateTo(touchIntent,TouchManagerActivity.class);
            }else {
                if(fingerprintFragment!=null&&remaining!= 0){
                    fingerprintFragment.showTip(R.string.touch_try_again);
                }
            }
        }
        @Override
        public void onSuccess() {
            layer.showToast(R.string.touch_set_success);
            Intent touchIntent = new Intent(PassAuthenticationActivity.this,TouchManagerActivity.class);
            layer.navigateTo(touchIntent,TouchManagerActivity.class);
        }
    };

    private Button submitButton;
    private EditText passwordEdit;
    /**
     * Read from the session key "userloaclname"; it is sent encoded as the mobile parameter and
     * passed to the fingerprint dialog as "username".
     */
    private String userName;
    /**
     * Set from the "option" extra; gesture_close, gesture_open, gesture_reset, gesture_forget,
     * touch_open and touch_close each pick a branch after a successful check, and any other value
     * only hides the loading dialog.
     */
    private String option;
    protected LoadingDialog loadingDialog;
    /**
     * Overwritten with the trimmed field text before each request; the keyboard callback also
     * writes it.
     */
    private String password;
    private SHKeyboard keyboard;
    private SampleHandler sampleHandler;
    private View rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_authentication);
        layer.setTitleText(R.string.auth_title);

        Session2 session = layer.getSession();
        // Without a session there is no user name to verify, so the user is logged out and the
        // rest of setup is skipped, leaving the button without a listener.
        if (session == null) {
            layer.logout();
            layer.showMessage(getResources().getString(R.string.login_timeout));
            return;
        }
        userName = session.getString("userloaclname");
        option = getIntent().getStringExtra("option");
        submitButton = (Button) findViewById(R.id.authentic_button);
        submitButton.setOnClickListener(this);

        passwordEdit = (EditText) findViewById(R.id.authentic_edit);
        rootView = findViewById(R.id.ll_root_view);

        layer.getBackView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        ShaHaiSoftkey.setNotCutScreen(this);
        // The handler, keyboard and binding tie the custom keyboard to passwordEdit; onKeyDown
        // also reads keyboard to hide it on Back.
        sampleHandler = new SampleHandler(passwordEdit,this,false);
        keyboard = new SHKeyboard(this, getApplicationContext(), rootView, sampleHandler);
        KeyboardUtils.bindKeyboard(keyboard, sampleHandler, passwordEdit,this);

        loadingDialog = new LoadingDialog(this);
        loadingDialog.setDialogTitle(getResources().getString(R.string.notice));
        // Cancelling the loading dialog calls onCancel, which drops the pending request.
        loadingDialog.setCancelListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.authentic_button:
                //校验密码
                verifyPassword();
                break;
        }
    }

    /**
     * 保存用户设置到本地，并跳转到指定界面
     */
    private void saveAndOpen(String key, Object value, Class targetClass) {
        // The session is read again here, so a session lost after onCreate leads to logout instead
        // of a save.
        Session2 session = layer.getSession();
        if (session == null) {
            layer.logout();
            layer.showMessage(getResources().getString(R.string.login_timeout));
            return;
        }
        String u = session.getString("userloaclname");
        ContentValues cv = new ContentValues();
        cv.put("username", u);
        // Any value that is not a String is cast to Integer, so ("gesture", "") stores an empty
        // string and ("touchId", 0) stores the number 0.
        if (value instanceof String) {
            cv.put(key, (String) value);
        }else {
            cv.put(key, (Integer) value);
        }
        // The row is keyed by the session name u, which is also put into the values under
        // "username".
        UserDbHelper.saveOrUpdateUser(u, cv);
        Intent intent = new Intent();
        intent.setClass(this, targetClass);
        layer.navigateTo(intent, targetClass);
    }

    /**
     * 验证密码
     */
    private void verifyPassword() {
        // Surrounding spaces are trimmed, so a field holding only spaces counts as empty and
        // nothing is sent.
        String inputValue = passwordEdit.getText().toString().trim();
        if (TextUtils.isEmpty(inputValue)) {
            layer.showToast(R.string.auth_please_input_pass);
            return;
        } else {
            password = inputValue;
        }
        loadingDialog.showLoading();
        loadingDialog.setLoadingMessage("正在验证...");
        // The tag "PassAuthentication" must match the one onCancel passes to
        // HttpRequest.cancelTag, or cancelling the dialog will not reach this request.
        new RequestBuilder().setUrl("/changeGesture.action").setTag("PassAuthentication").usePost()
                .addParam("mobile", CryptoUtils.encode(userName)).addParam("password", password).build()
                .send(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int code, ApiResponse apiResponse, Object... objects) {
                // The loading dialog is hidden on every outcome: here, in the rejected branch, and
                // in onFailure.
                if (apiResponse.success) {
                    loadingDialog.hideLoading();

                    Intent intent = new Intent();
                    // Closing gestures stores an empty gesture value and goes straight to the
                    // gesture manager.
                    if ("gesture_close".equals(option)) {
                        NorlemexLog.error("user_info","关闭了手势");
                        saveAndOpen("gesture", "", GestureManagerActivity.class);
                        layer.showToast(R.string.gesture_close_success);
                    } else if ("gesture_open".equals(option) || "gesture_reset".equals(option)||"gesture_forget".equals(option)) {
                        intent.setClass(PassAuthenticationActivity.this, GestureSetActivity.class);
                        intent.putExtra("option", option);
                        layer.openActivity(intent);
                    } else if ("touch_open".equals(option)) {
                        // Stored in the field so that touchCallback can show retry tips in this
                        // dialog; the listener is attached after show().
                        fingerprintFragment = new TouchSetFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("username",userName);
                        fingerprintFragment.setArguments(bundle);
                        fingerprintFragment.show(getFragmentManager(), TouchSetFragment.class.getName());
                        fingerprintFragment.setResultListener(touchCallback);
                    } else if("touch_close".equals(option)){
                        NorlemexLog.error("user_info","关闭了指纹");
                        // touchId 0 goes through the Integer branch of saveAndOpen.
                        saveAndOpen("touchId", 0, TouchManagerActivity.class);
                        layer.showToast(R.string.touch_close_success);
                    }
                } else {
                    // A rejected password resets the field through KeyboardUtils and shows the
                    // server's respMsg, and the user stays on this page.
                    KeyboardUtils.setupEditText(passwordEdit);
                    loadingDialog.hideLoading();
                    layer.showMessage(apiResponse.respMsg);
                }
            }

            @Override
            public void onFailure(int code, String message, int errorCode, Object... objects) {
                // A transport failure shows the client's message instead of a server respMsg.
                layer.showMessage(message);
                KeyboardUtils.setupEditText(passwordEdit);
                loadingDialog.hideLoading();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first and layer.handleBack afterwards; the title bar's
        // back view also comes here.
        super.onBackPressed();
        layer.handleBack();
    }

    @Override
    public void onTouchingLetterChangedkeyboard(String s) {
        // Keeps password in step with the custom keyboard, but verifyPassword reads the field text
        // again before sending.
        password = s;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        NorlemexLog.debug("PassAuthentication", "onCancel");
        HttpRequest.cancelTag("PassAuthentication");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean flag = false;
        // Only a first, non-repeated Back press can close an open custom keyboard; Back with the
        // keyboard hidden, and every other key, goes to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            //自定义软键盘隐藏
            if (keyboard != null && keyboard.isShowing()) {
                // flag stays false here, so hiding the keyboard returns false without calling
                // super.
                keyboard.SHhiddenKeyboard();
            } else {
                flag = super.onKeyDown(keyCode, event);
            }
        } else {
            flag = super.onKeyDown(keyCode, event);
        }
        return flag;
    }
}
