/*
 * Lets the user pick one of two payment channels and key in an amount, then requests a collection
 * QR code from /saleOnline.action and opens QRShowActivity with the result. restoreStatus enables
 * each channel from the intent's status extras and chooses the initial payType. The radio group
 * listener switches payType and slides an underline between the two halves of the screen.
 * AmountKeypad reports edits through onAmountChanged, which enables or disables the OK button, and
 * submit reads the amount again through checkAmount before sending.
 */
package com.norlemex.android.swiper;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AmountKeypad;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.LocationHelper;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class QRMoneySetActivity extends UIBaseActivity implements View.OnClickListener, AmountKeypad.AmountListener {

    private RadioGroup typeGroup;
    private RadioButton wechatButton;
    private RadioButton alipayButton;

    /**
     * Sent as payServiceCode. It stays null when neither channel is enabled, and checkAmount
     * reports that case.
     */
    private String payType;
    /**
     * checkAmount sets this from the keypad just before the request, so it always matches the
     * amount sent.
     */
    private long amount;
    private AmountKeypad amountKeyboard;
    private TextView amountView;

    private View slideLine;
    private LinearLayout keysLayout;
    private Button okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_qr_money_set);
        layer.setTitle(getString(R.string.qr_set_money_title));
        // initViews must run first, because restoreStatus needs the buttons, the group and the
        // line that it finds.
        initViews();
        restoreStatus();
        bindListeners();
    }

    private void initViews() {

        wechatButton = (RadioButton) findViewById(R.id.qr_money_set_radio_0);
        alipayButton = (RadioButton) findViewById(R.id.qr_money_set_radio_1);

        amountView = (TextView) findViewById(R.id.qr_money_show_tv);

        typeGroup = (RadioGroup) findViewById(R.id.qr_money_set_radio_group);

        slideLine = findViewById(R.id.qr_money_read_line);
        RelativeLayout.LayoutParams lineParams = (RelativeLayout.LayoutParams) slideLine.getLayoutParams();
        // The underline is one radio button wide: the screen width divided by the number of
        // children in the group. For example, 1080 px over 2 children gives 540.
        lineParams.width = getResources().getDisplayMetrics().widthPixels / typeGroup.getChildCount();
        slideLine.setLayoutParams(lineParams);

        okButton = (Button) findViewById(R.id.qr_money_install_btn_ok);

        titleBar = new LoadingDialog(this);
        titleBar.setCanceledOnTouchOutside(false);

        keysLayout = (LinearLayout) findViewById(R.id.qr_money_amount_keys);
        amountKeyboard = new AmountKeypad(amountView,null,keysLayout, this);

    }

    private void restoreStatus(){
        int wechatStatus = getIntent().getIntExtra("wechatStatus", -1);
        // A missing extra reads as -1, so only an explicit 1 enables a channel.
        int alipayStatus = getIntent().getIntExtra("aliStatus", -1);

        int w = getResources().getDisplayMetrics().widthPixels / typeGroup.getChildCount();
        if (wechatStatus != 1) {
            wechatButton.setEnabled(false);
            setButtonIcon(wechatButton, R.drawable.qr_money_set_wechat_gray);
        } else {
            payType = getString(R.string.qr_set_money_wechat_0);
            wechatButton.setEnabled(true);
            setButtonIcon(wechatButton, R.drawable.qr_money_set_wechat_color);
        }
        if (alipayStatus != 1) {
            alipayButton.setEnabled(false);
            setButtonIcon(alipayButton, R.drawable.qr_money_set_alipay_gray);
        } else {
            alipayButton.setEnabled(true);
            setButtonIcon(alipayButton, R.drawable.qr_money_set_alipay_color);
            // The second channel becomes the default only when the first is disabled. The line is
            // then moved one slot to the right by w so it sits under that channel.
            if (!wechatButton.isEnabled()) {
                payType = getString(R.string.qr_set_money_alipay_1);
                slideLine.setTranslationX(w);
            }
        }
    }

    private void bindListeners() {
        typeGroup.setOnCheckedChangeListener(checkedListener);
        layer.getBackView().setOnClickListener(this);
        okButton.setOnClickListener(this);
    }

    private RadioGroup.OnCheckedChangeListener checkedListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
            ObjectAnimator slideAnimate = null;
            switch (checkedId) {
                case R.id.qr_money_set_radio_0:
                    payType = getString(R.string.qr_set_money_wechat_0);
                    // Positions are absolute: 0 for the first slot and one line width for the
                    // second, which matches the offset w used in restoreStatus.
                    slideAnimate = ObjectAnimator.ofFloat(slideLine, "translationX", 0);
                    break;
                case R.id.qr_money_set_radio_1:
                    payType = getString(R.string.qr_set_money_alipay_1);
                    slideAnimate = ObjectAnimator.ofFloat(slideLine, "translationX", slideLine.getWidth() * 1);
                    break;
            }
            slideAnimate.setDuration(100);
            slideAnimate.start();
        }
    };

    private void setButtonIcon(RadioButton button, int resId) {
        Drawable drawable = getResources().getDrawable(resId);
        // setCompoundDrawables draws with whatever bounds the drawable already has, so the bounds
        // are set here to its minimum size.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        button.setCompoundDrawables(drawable, null, null, null);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_action_back:
                onBackPressed();
                break;
            case R.id.qr_money_install_btn_ok:
                submit();
                break;
        }
    }

    private void submit() {
        Session2 session2 = layer.getSession();
        if (session2 == null) {
            layer.backToLogin();
            layer.showToastRes(R.string.login_timeout);
        } else {
            if (checkAmount()) {
                // The activity shows its own dialog here, with the request's own loading display
                // turned off, and dismisses it in both callbacks.
                titleBar.show();
                HttpRequest httpRequest = new HttpRequest("/saleOnline.action", true, false);
                httpRequest.setCancelable2(false);
                httpRequest.setShowLoading(false);
                httpRequest.addParam("amount", String.valueOf(amount));
                httpRequest.addParam("payServiceCode", payType);
                httpRequest.addParam("ksnNo", session2.getString("ksnNo"));
                httpRequest.addParam("tradeFlag", "true");
                httpRequest.addParam("security", "");
                httpRequest.addParam("product", MainApp.getUserAgent());
                // Sends the helper's default position, not a live location fix.
                httpRequest.addParam("position", LocationHelper.getDefaultPosition());
                httpRequest.addCommonParams(this);
                httpRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
                    @Override
                    public void onSuccess(int requestCode, ApiResponse response, Object... tags) {
                        if (response.success) {
                            Intent intent = new Intent(QRMoneySetActivity.this, QRShowActivity.class);
                            intent.putExtra("url", response.data.getString("qrCode"));
                            // The amount echoed by the server, not the local field, is parsed and
                            // passed on as a long.
                            intent.putExtra("money", Long.valueOf(response.data.getString("amount")));
                            intent.putExtra("payType", payType);
                            intent.putExtra("merchantName", response.data.getString("merchantName"));
                            intent.putExtra("orderNo", response.data.getString("orderNo"));
                            layer.startPage(intent);
                        }else if (response.respCode.equals("AA")){
                            // "AA" carries the single-payment limit in the message field.
                            try {
                                    // The limit in respMsg is parsed as a long and formatted with
                                    // formatCentsPlain. A non-numeric message is shown as it is.
                                    String max = AppUtils.formatCentsPlain(Long.valueOf(response.respMsg).longValue());
                                    layer.showToast("单笔金额超限：" + max);
                            } catch (NumberFormatException e) {
                                layer.showToast(response.respMsg);
                            }
                        }else {
                            layer.showToast(response.respMsg);
                        }
                        // Dismissed for every reply outcome, after the next page is started or the
                        // toast is shown.
                        titleBar.dismiss();
                    }

                    @Override
                    public void onFailure(int requestCode, String message, int code, Object... tags) {
                        titleBar.dismiss();
                        layer.showToast(message);
                    }
                });
            }
        }
    }

    private boolean checkAmount() {

        // The channel is checked before the amount, so when both are missing only the channel
        // message appears.
        if (TextUtils.isEmpty(payType)) {
            layer.showToastRes(R.string.qr_set_please_choose_receipt_type);
            return false;
        } else {
            amount = amountKeyboard.getAmount();
            if (amount == 0) {
                layer.showToastRes(R.string.qr_set_input_money_not_right);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onAmountChanged(long amount) {
        // Reads the keypad's own value rather than the argument. Any positive amount enables OK,
        // and zero disables it.
        if (amountKeyboard.getAmount()>0) {
            okButton.setEnabled(true);
        }else {
            okButton.setEnabled(false);
        }
    }
}
