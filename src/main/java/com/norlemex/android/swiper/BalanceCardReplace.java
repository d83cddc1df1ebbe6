/*
 * Lets the user bind a new settlement card. The holder's name and ID come from the session, while
 * the new card number, bank, phone and SMS code are typed or picked. The send-code button
 * validates everything except the SMS code, prepares a 60-second countdown and posts to
 * /sendCustomerMessage.action. The header action validates again, this time including the code,
 * and posts all fields to /replaceBalanceCard.action. Both requests AES-encrypt the ID and card
 * number, and a successful replacement ends in a dialog whose choice sets the result code returned
 * to the caller.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AesCipher;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.MaskUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.AmountEditText;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

/**
 * Implements BankSelectCallback so that layer.showBankSelect can hand the picked bank name and
 * code back through onBankSelected.
 */
public class BalanceCardReplace extends UIBaseActivity implements View.OnClickListener,BaseActivity.BankSelectCallback{
    private TextView headerTitleView;
    private LoadingDialog loadingDialog;
    private TextView nameView;// 姓名
    private TextView idNumberView;// 身份证号
    private EditText phoneEdit;
    private AmountEditText bankInfoEdit;
    private EditText newCardEdit;//新结算卡号
    private EditText verifyCodeEdit;//短信验证码
    private Button verifyButton;//验证按钮
    /**
     * Created by startCountdown on each send-code attempt but started only once the server accepts
     * the request. It stays null until the first valid send-code click, hence the null check in
     * onDestroy.
     */
    private CountDownTimer countDownTimer;
    private AlertDialog resultDialog;

    /**
     * These fields are refreshed from the views by validateInput on every check. bankCardNo keeps
     * its last value whenever the card field is empty or contains a mask character.
     */
    private String accountName;
    private String identityCard;
    private String bankCardNo;
    private String bankName;
    private String phoneNumber;
    private String verifyCode;
    /**
     * Starts empty, so the first tap on the bank field opens the picker directly. After a pick it
     * holds that bank's code, and the next tap asks for confirmation first.
     */
    private String bankCode = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_balance_card_replace);
        layer.getTitleView().setText(R.string.balance_card_repalce_title);
        initViews();
        // fillUserInfo may redirect to login and return early, leaving the name and ID views unset
        // and identityCard null.
        fillUserInfo();
    }

    private void initViews(){
        headerTitleView = layer.getRightTextView();
        headerTitleView.setText(R.string.balance_card_repalce);

        bankInfoEdit = (AmountEditText) findViewById(R.id.balance_card_repalce_bank_aphoto);
        loadingDialog = new LoadingDialog(this);
        verifyButton = (Button) findViewById(R.id.balance_card_repalce_verify_auth);
        nameView= (TextView) findViewById(R.id.balance_card_repalce_name);
        idNumberView=(TextView) findViewById(R.id.balance_card_repalce_idNumber);
        newCardEdit=(EditText) findViewById(R.id.balance_card_repalce_new_card);
        phoneEdit=(EditText) findViewById(R.id.balance_card_repalce_phoneNumber);
        verifyCodeEdit=(EditText) findViewById(R.id.balance_card_repalce_verifyEdt);

        layer.getBackButton().setOnClickListener(this);
        bankInfoEdit.setOnClickListener(this);
        headerTitleView.setOnClickListener(this);
        verifyButton.setOnClickListener(this);
    }
    private void fillUserInfo() {
        Session2 session = layer.getSession();
        // Without a session there is no name or ID to show, so the user is sent to log in instead.
        if (session == null) {
            layer.redirectToLogin();
            return;
        }

        accountName = session.getString("name");
        if(!TextUtils.isEmpty(accountName)){
            nameView.setText(accountName);
        }
        identityCard = session.getString("identityCard");
        // The ID is logged masked. When it is null or empty the ternary logs it unchanged, since
        // there is nothing to mask.
        NorlemexLog.info("dev---身份证：",TextUtils.isEmpty(identityCard) ? identityCard : MaskUtils.maskCenter(identityCard));
        if(!TextUtils.isEmpty(identityCard)){
            // Only the masked ID is displayed; the raw value stays in identityCard for the
            // encrypted request parameters.
            idNumberView.setText(MaskUtils.maskCenter(identityCard));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.balance_card_repalce_bank_aphoto:
                // A non-empty bankCode means a bank was already picked. The dialog then shows the
                // current bank and code, and reopens the picker only on OK.
                if(bankCode != null && bankCode.length() > 0){
                    AlertDialog.Builder builder = new AlertDialog.Builder(BalanceCardReplace.this);
                    builder.setTitle("开户银行信息")
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .setMessage(bankInfoEdit.getText().toString() + "\n联行号：" + bankCode + "\n\n是否修改？")
                            .setNegativeButton(android.R.string.cancel, null)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    layer.showBankSelect(BalanceCardReplace.this);
                                }
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }else{
                    layer.showBankSelect(BalanceCardReplace.this);
                }
                break;
            case R.id.title_text_back:
                finish();
                break;
            case R.id.title_action_tool_tv:
               onSubmitClick();
                break;
            case R.id.balance_card_repalce_verify_auth:
                onVerifyAuthClick();
                break;
        }
    }
    /**
     * Not cancelable, so the user must press one of the two buttons. Each button sets the result
     * that BalanceCardManagement.onActivityResult reads.
     */
    private void showResultDialog(String respMsg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(asContext());
        builder.setTitle("提示")
                .setMessage(respMsg)
                .setPositiveButton("查看", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent=new Intent();
                        // RESULT_OK makes the management page reload and show the new card.
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                })
                .setNegativeButton("返回首页", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent=new Intent();
                        // 2: the caller goes back to the home page
                        setResult(2,intent);
                        finish();
                    }
                })
                .setCancelable(false);
        resultDialog=builder.create();
        resultDialog.show();
    }
    /**
     * Runs only after validateInput(false) has passed. By then bankCardNo, the bank name and the
     * phone are non-empty and well formed, and the SMS code has exactly four characters.
     */
    public void submitReplace() {
        String accountNo = newCardEdit.getText().toString().trim();
        // A value containing '*' is treated as masked and ignored, so bankCardNo keeps the number
        // captured earlier.
        if (!TextUtils.isEmpty(accountNo) && !accountNo.contains("*")) {
            bankCardNo = accountNo;
        }
        loadingDialog.setMessage("请求已发出，请耐心等待……");
        loadingDialog.show();
        // This local accountName shadows the field and is read straight from nameView, which
        // fillUserInfo filled from the session.
        String accountName=nameView.getText().toString().trim();
        String phoneNum=phoneEdit.getText().toString().trim();
        String verifyNum=verifyCodeEdit.getText().toString().trim();
        String bankNameString=bankInfoEdit.getText().toString().trim();
        HttpRequest httpRequest = new HttpRequest("/replaceBalanceCard.action",true,true);
        httpRequest.setCancelable2(false);
        httpRequest.addCommonParams(this);
        httpRequest.addParam("accountName",accountName);
        httpRequest.addParam("idNumber", AesCipher.encrypt(identityCard));
        httpRequest.addParam("bankCard", AesCipher.encrypt(bankCardNo));
        httpRequest.addParam("bankName", bankNameString);
        httpRequest.addParam("mobileNo", phoneNum);
        httpRequest.addParam("verifCode", verifyNum);
        httpRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                loadingDialog.dismiss();
                if (response.success) {
                   // On success the dialog decides what the caller does next. On a server
                   // rejection the page stays open with a toast, so the user can correct the input
                   // and resubmit.
                   showResultDialog(response.respMsg);
                } else {
                    layer.showToast(response.respMsg);
                }
            }
            @Override
            public void onFailure(int statusCode, String errorMsg, int respCode, Object... args) {
                layer.showToast(errorMsg);
                loadingDialog.dismiss();
            }
        });
    }
    private void onVerifyAuthClick() {
        if(validateInput(true)){
            // startCountdown disables the button before the request goes out and creates
            // countDownTimer. The success callback of sendVerifyMessage then starts that timer.
            startCountdown();
            sendVerifyMessage();
        }
    }
    private void onSubmitClick() {
        if(validateInput(false)){
            submitReplace();
        }
    }
    private void startCountdown(){
        verifyButton.setEnabled(false);
        AppUtils.focusEditTextAtEnd(verifyCodeEdit, layer);
        // Counts down 60 seconds in one-second ticks, and the label shows whole seconds left by
        // long division. For example, a tick at 59400 ms gives 59400 / 1000 = 59.
        countDownTimer = new CountDownTimer(60 * 1000, 1000) {
            @Override
            public void onTick(long milliseonds) {
                verifyButton.setText(String.valueOf(milliseonds / 1000 + "秒后重试"));
            }
            @Override
            public void onFinish() {
                // The button comes back enabled either way; a failing send-code check also
                // shows its toast here.
                validateInput(true);
                setVerifyButtonState(true, R.string.reobtain_verify_msg_hint);
            }
        };
    }

    /**
     * Used by the countdown's onFinish and by both send-code callbacks to set the button's enabled
     * state and label in one step.
     */
    public  void setVerifyButtonState(boolean enabled, int resId) {
        verifyButton.setEnabled(enabled);
        verifyButton.setText(resId);
    }

    private void sendVerifyMessage(){
        String accountNo = newCardEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(accountNo) && !accountNo.contains("*")) {
            bankCardNo = accountNo;
        }

        loadingDialog.setMessage("请求已发出，请耐心等待……");
        loadingDialog.show();
        String name = nameView.getText().toString().trim();
        String phoneNum=phoneEdit.getText().toString().trim();
        HttpRequest request = new HttpRequest("/sendCustomerMessage.action", true, false);
        request.addParam("mobile",phoneNum);

        request.addParam("accountName", name);
        // identityCard comes from the session and bankCardNo from the form; both are
        // AES-encrypted, while the name and phone are sent as plain text.
        request.addParam("idNumber", AesCipher.encrypt(identityCard));
        request.addParam("bankCard", AesCipher.encrypt(bankCardNo));

        request.setCancelable2(false);
        request.addCommonParams(this);

        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                if (response.success) {
                    layer.showToast(response.respMsg);
                    // This label is replaced on the first countdown tick. The button stays
                    // disabled until onFinish re-enables it.
                    setVerifyButtonState(false, R.string.after_60_sec_reconnect);
                    countDownTimer.start();
                } else {
                    // On rejection the timer is never started, so the button is re-enabled at once
                    // and the user can retry immediately.
                    setVerifyButtonState(true, R.string.reobtain_verify_msg_hint);
                    AppUtils.focusEditTextAtEnd(verifyCodeEdit, layer);
                    layer.showToast(response.respMsg);
                }
                loadingDialog.dismiss();
            }
            @Override
            public void onFailure(int statusCode, String errorMsg, int respMsg, Object... args) {
                NorlemexLog.error("BalanceCardReplace", "登陆失败 错误码：" + respMsg + "    错误信息：" + errorMsg);
                layer.showToast(errorMsg);
                loadingDialog.dismiss();
                // A network failure also re-enables the button, since the countdown was never
                // started.
                setVerifyButtonState(true, R.string.reobtain_verify_msg_hint);
            }
        });
    }
    /**
     * Returns true only if every check passes, showing one toast for the first failure. With
     * checkVerifyCode true (the send-code path) the SMS code checks are skipped. With false (the
     * submit path) the code must be non-empty and exactly four characters long. For example, card
     * 123456789012 passes with 12 digits but 12345678901 fails with 11, and a phone number passes
     * only as 1 followed by ten digits.
     */
    private boolean validateInput(boolean checkVerifyCode){
        boolean ok = false;
        String accountNo = newCardEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(accountNo) && !accountNo.contains("*")) {
            bankCardNo = accountNo;
        }
        accountName=nameView.getText().toString().trim();
        bankName=bankInfoEdit.getText().toString().trim();
        phoneNumber=phoneEdit.getText().toString().trim();
        verifyCode=verifyCodeEdit.getText().toString().trim();
        // bankCardNo stays null until an unmasked number is typed. isEmpty treats null as empty,
        // so this check covers that case too.
        if(TextUtils.isEmpty(bankCardNo)){
            layer.showToast("结算卡不能为空");
            return ok;
        }
        if(TextUtils.isEmpty(bankName)){
            layer.showToast("开户行不能为空");
            return ok;
        }
        if(TextUtils.isEmpty(phoneNumber)){
            layer.showToast("手机号不能为空");
            return ok;
        }
        if(!checkVerifyCode){
            if(TextUtils.isEmpty(verifyCode)){
                layer.showToast("短信验证码不能为空");
                return ok;
            }
            if(verifyCode.length() != 4){
                layer.showToast(R.string.verify_msg_wrong);
                return  ok;
            }
        }
        // Format checks come after the emptiness checks, so an empty field gets its own message
        // rather than a format error.
        if(!bankCardNo.matches("^[0-9]{12,24}$")){
            layer.showToast(R.string.match_fail_bank_card_no);
            return ok;
        }
        if(!phoneNumber.matches("^1\\d{10}$")){
            layer.showToast(R.string.match_fail_phone_num);
            return ok;
        }
        ok = true;
        return ok;
    }
    @Override
    public void finish() {
        super.finish();
        // Both finish and onBackPressed release layer after the superclass call.
        layer.release();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from touching the views after the page is
        // destroyed. The timer is null if no code was ever requested.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        layer.getBackBtnTextView().setText("返回 ");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.release();
    }

    @Override
    public void onBankSelected(String bankNameString, String bankCodeString) {
        NorlemexLog.info("dev","onCNAPSResult");
        // A null bank name is ignored, which keeps the earlier bank text and bankCode.
        if(bankNameString != null){
            bankInfoEdit.setText(bankNameString);
            bankCode = bankCodeString;
        }

    }
}
