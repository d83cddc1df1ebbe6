/*
 * Password change form in which each of the three fields has its own SHKeyboard soft keyboard and
 * SampleHandler. Keyboard callbacks store typed text in oldPassword, newPassword and
 * confirmPassword. However, submitPassword reads the EditTexts again, trims them, validates them
 * and overwrites those fields before posting to /resetPassword.action. On success it opens
 * ResetPasswordSuccessfullyActivity with type 0. After any reply the three inputs are run through
 * KeyboardUtils.setupEditText. The hardware Back key first hides whichever keyboard is open before
 * it leaves the page.
 */
package com.norlemex.android.swiper;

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
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.KeyboardUtils;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;
import com.mitenex.softkey.lib.ShaHaiSoftkey;

/**
 * 修改密码页面
 * 
 * */
public class EditPassWordActivity extends UIBaseActivity implements View.OnClickListener {

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private String oldPassword;
    private String newPassword;
    private String confirmPassword;
    private HttpRequest request;
    private LoadingDialog loadingDialog;

    private View rootView;
    private SHKeyboard oldKeyboard;
    private SHKeyboard newKeyboard;
    private SHKeyboard confirmKeyboard;
    private SampleHandler oldHandler;
    private SampleHandler newHandler;
    private SampleHandler confirmHandler;
    /**
     * Only assigned on a successful reset, as the intent that opens the success page.
     */
    Intent resultIntent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layer.setFormLayout(R.layout.activity_editpassword);
        ShaHaiSoftkey.setNotCutScreen(this);
        oldPasswordEdit = (EditText) findViewById(R.id.old_pw);
        newPasswordEdit = (EditText) findViewById(R.id.new_pw);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_pw);

        layer.<Button>getRightButton().setText("确认");
        layer.getRightButton().setOnClickListener(this);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setTitle(getResources().getString(R.string.notice));

        layer.getLeftButton().setOnClickListener(this);

        layer.setTitle("修改密码");

        // rootView must be looked up before initKeyboards, because each SHKeyboard is built with
        // it.
        rootView =findViewById( R.id.edit_pass_ll_root_view);
        initKeyboards();

    }
    
    /**
	 * 初始化三个自定义输入法键盘
	 * 
	 */
	private void initKeyboards() {
		// Each field gets its own handler and keyboard pair, and all three keyboards share
		// rootView.
		oldHandler = new SampleHandler(oldPasswordEdit, this, false);
		oldKeyboard = new SHKeyboard(EditPassWordActivity.this, getApplicationContext(), rootView,
				oldHandler);
		newHandler = new SampleHandler(newPasswordEdit, this, false);
		newKeyboard = new SHKeyboard(EditPassWordActivity.this, getApplicationContext(), rootView,
				newHandler);

		confirmHandler = new SampleHandler(confirmPasswordEdit, this, false);
		confirmKeyboard = new SHKeyboard(EditPassWordActivity.this, getApplicationContext(), rootView,
				confirmHandler);

		// Each listener writes the string it receives into the matching password field.
		KeyboardUtils.bindKeyboard(oldKeyboard, oldHandler, oldPasswordEdit,
				new SHKeyboard.OnTouchingLetterChangedListenerkeyboard() {
					@Override
					public void onTouchingLetterChangedkeyboard(String s) {
						oldPassword = s;
					}
				});
		KeyboardUtils.bindKeyboard(newKeyboard, newHandler, newPasswordEdit,
				new SHKeyboard.OnTouchingLetterChangedListenerkeyboard() {
					@Override
					public void onTouchingLetterChangedkeyboard(String s) {
						newPassword = s;
					}
				});
		KeyboardUtils.bindKeyboard(confirmKeyboard, confirmHandler, confirmPasswordEdit,
				new SHKeyboard.OnTouchingLetterChangedListenerkeyboard() {
					@Override
					public void onTouchingLetterChangedkeyboard(String s) {
						confirmPassword = s;
					}
				});

	}

    
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_action_tool_tv: // the right button "确认" set up in onCreate
            case R.id.primary_submit:
                submitPassword();
                break;
            case R.id.title_action_back:
                onBackPressed();
                break;
            default:
        }
    }

    private void submitPassword() {
        // While the layer reports it is busy, a tap on submit does nothing at all.
        if (!layer.isBusy()) {
            String oldPw = oldPasswordEdit.getText().toString().trim();
            String newPw = newPasswordEdit.getText().toString().trim();
            String confirmPw = confirmPasswordEdit.getText().toString().trim();
            // An empty old password stops here and moves focus to that field before any further
            // validation runs.
            if (TextUtils.isEmpty(oldPw)) {
            	oldPasswordEdit.setFocusable(true);
            	oldPasswordEdit.setFocusableInTouchMode(true);
            	oldPasswordEdit.requestFocus();
                layer.showToast("请输入原始密码");
            } else {
                // AppUtils.getNewPasswordError checks all three values, and an empty result means
                // they are valid, while any text is shown as a toast.
                String error = AppUtils.getNewPasswordError(oldPw, newPw, confirmPw);
                if (!TextUtils.isEmpty(error)) {
                    layer.showToast(error);
                } else {
                    oldPassword = oldPw;
                    newPassword = newPw;
                    confirmPassword = confirmPw;
                    loadingDialog.show();
                    request = new HttpRequest("/resetPassword.action", true, false);
                    request.setCancelable2(false);
                    request.addParam("oldPassword", oldPassword);
                    // The request's own loading indicator is turned off because loadingDialog,
                    // shown above, covers the wait and is dismissed in both callbacks.
                    request.setShowLoading(false);
                    request.addParam("password", newPassword);
                    request.addParam("confirmPassword", confirmPassword);
                    request.setTag(this);
                    request.execute(new HttpClient.ResponseCallback<ApiResponse>() {

                        @Override
                        public void onSuccess(int responseCode, ApiResponse response, Object... tags) {

                            loadingDialog.dismiss();
                            // onSuccess can still carry a server-side failure: success false
                            // clears the inputs and shows respMsg.
                            if (response.success) {
                                layer.showToast(response.respMsg);
                                resultIntent = new Intent(EditPassWordActivity.this, ResetPasswordSuccessfullyActivity.class);
                                resultIntent.putExtra("type", 0);
                                layer.openPage(resultIntent);
                                clearInputs();
                            } else {
                                clearInputs();
                                layer.showToast(response.respMsg);
                            }

                        }

                        @Override
                        public void onFailure(int errcode, String message, int httpcode, Object... tags) {
                            loadingDialog.dismiss();
                            clearInputs();
                        }

                    });
                }

            }
        }
    }

    /**
     * Applies KeyboardUtils.setupEditText to all three fields, which is what the reply callbacks
     * use to reset the form.
     */
    private void clearInputs() {
    	 KeyboardUtils.setupEditText(oldPasswordEdit);
    	 KeyboardUtils.setupEditText(newPasswordEdit);
    	 KeyboardUtils.setupEditText(confirmPasswordEdit);
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		// Only a first, non-repeated Back press is handled here, and other keys and repeats go to
		// super.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
			// Each press hides at most one keyboard, checked in the order old, new, confirm.
			if (oldKeyboard.isShowing()) {
				oldKeyboard.SHhiddenKeyboard();
			} else if (newKeyboard.isShowing()) {
				newKeyboard.SHhiddenKeyboard();
			} else if (confirmKeyboard.isShowing()) {
				confirmKeyboard.SHhiddenKeyboard();
			}else{
				return super.onKeyDown(keyCode, event);
			}
			// Returning false after hiding a keyboard keeps the press from reaching super, so the
			// page stays open.
			result = false;
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
