/*
 * Shows a payment QR code for a fixed amount and waits for the payer to settle the order. onCreate
 * reads the order details from the launching Intent and fills the tip and amount texts. It then
 * draws the QR bitmap once the image view has been laid out. The finish button asks the server for
 * the order status through queryTransStatus and handleTradeResult, and onPaymentNotified lets an
 * outside caller report payment for the same order number. Both success paths meet in
 * showSuccessResult, whose resultShown flag lets only the first call start the result screen.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.QrCodeUtils;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

public class QRShowActivity extends UIBaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView tipText;
    private TextView moneyText;
    private ImageView qrImage;
    private TextView finishButton;
    /**
     * Order number sent with the status query and compared in onPaymentNotified; that method calls
     * equals on this value, so it is expected to be set from the Intent.
     */
    private String orderNo;
    /**
     * Amount from the Intent; it is formatted for the amount text and passed on as the result
     * amount.
     */
    private Long money;
    /**
     * Set by the first showSuccessResult call so that a later poll result or notification for the
     * same order does not open a second result screen.
     */
    private boolean resultShown;
    private String merchantName;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 全程保持屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layer.setContentLayout(R.layout.activity_qrshow);
        layer.setTitleText(R.string.norlemex_main_scan_receive);

        Intent intent = getIntent();
        String payType = intent.getStringExtra("payType");
        final String url = intent.getStringExtra("url");
        // getLongExtra returns the default 0 when no money extra is present, so the screen then
        // shows a zero amount.
        this.money = intent.getLongExtra("money", 0L);
        this.merchantName = intent.getStringExtra("merchantName");
        this.orderNo = intent.getStringExtra("orderNo");

        String paymentName = null;
        // Only payType values equal to these three string resources get a Chinese display name.
        // Any other value, including null, falls through unchanged, and a null name becomes an
        // empty string in the tip below.
        if (getString(R.string.qr_set_money_wechat_0).equals(payType)) {
            paymentName = "微信";
        } else if (getString(R.string.qr_set_money_alipay_1).equals(payType)) {
            paymentName = "支付宝";
        } else if (getString(R.string.qr_set_money_bank_card_code_2).equals(payType)) {
            paymentName = "银行卡";
        } else {
            paymentName = payType;
        }

        qrImage = (ImageView) findViewById(R.id.qr_show_img);
        moneyText = (TextView) findViewById(R.id.qr_show_money);
        backButton = (ImageView) findViewById(R.id.qr_show_back);
        tipText = (TextView) findViewById(R.id.qr_show_tip);
        finishButton = (TextView) findViewById(R.id.qr_show_finish);

        // This loading dialog is shown during the status query and hidden again from either
        // callback or from showSuccessResult.
        titleBar = new LoadingDialog(this);

        tipText.setText(String.format(getResources().getString(R.string.use_qr_get_money), paymentName==null?"":paymentName));
        String str = AppUtils.formatCentsPlain(this.money);
        moneyText.setText(String.format(getResources().getString(R.string.qr_show_money_number), str));

        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);

        // The QR is built inside post so it runs after layout, when getWidth and getHeight return
        // the measured size; called directly in onCreate both would still be zero. With an empty
        // URL or a null bitmap the image view is left unchanged.
        qrImage.post(new Runnable() {
            @Override public void run() {
                if (!TextUtils.isEmpty(url)) {
                    Bitmap qrBitmap = QrCodeUtils.createQrWithLogo(qrImage.getWidth(), qrImage.getHeight(), url, R.drawable.qr_code_center_logo);
                    if (qrBitmap != null) {
                        qrImage.setImageBitmap(qrBitmap);
                    }
                }
            }
        });
    }

    /**
     * Plays the reverse slide animation after the default back handling; the back icon in onClick
     * routes here too.
     */
    @Override public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }

    @Override public void onClick(View v) {
        switch (v.getId()) {
        case R.id.qr_show_back:
            onBackPressed();
            break;

        case R.id.qr_show_finish:
            queryTransStatus();
            break;
        }
    }

    /**
     * Without a session the user is sent to login instead of querying. With one, the request posts
     * the order number with its own loading turned off, because the activity's dialog is shown
     * instead.
     */
    private void queryTransStatus() {
        if (layer.getSession() != null) {
            titleBar.showLoading();
            final HttpRequest string = new HttpRequest("/getTransUnionRespCode.action", true, false);
            string.setCancelable2(false);
            string.setShowLoading(false);
            string.addParam("orderNo", orderNo);
            string.setTag(layer.activity.getApplicationContext());
            string.execute(new HttpClient.ResponseCallback<ApiResponse>() {

                @Override public void onSuccess(int code, ApiResponse response, Object... args) {
                    titleBar.hideLoading();
                    // On a successful answer, trans_status and resp_desc from its data go to
                    // handleTradeResult; on a refused answer respMsg is shown as a toast.
                    if (response.success) {
                        int tradeStatus = response.data.getInt("trans_status");
                        String respDesc = response.data.getString("resp_desc");
                        handleTradeResult(tradeStatus, respDesc);

                    } else {
                        layer.showToast(response.respMsg);
                    }
                }

                @Override public void onFailure(int code, String message, int status, Object... args) {
                    titleBar.hideLoading();
                    layer.showToast(message);
                }
            });
        } else {
            layer.goToLogin();
            layer.showToast(R.string.login_timeout);
        }
    }

    /**
     * Status 0 only shows the description and keeps the QR on screen so the user can ask again.
     * Status 1 counts as success, and any other value, for example 2 or -1, opens the result
     * screen as a failure with respDesc as failReason.
     */
    private void handleTradeResult(int tradeStatus, String respDesc) {
        if (tradeStatus == 0) {
            layer.showToast(respDesc);
        } else {
            // This Intent is filled before the branch, but only the failure path sends it; the
            // success path builds its own in showSuccessResult.
            Intent intent = new Intent();
            boolean isSuccess = tradeStatus == 1;
            intent.putExtra("isSuccess", isSuccess);
            intent.putExtra("isTrade", false);

            if (isSuccess) {
                showSuccessResult();
            } else {
                intent.setClassName(this, TradeResultShowActivity.class.getName());
                intent.putExtra("failReason", respDesc);
                intent.putExtra("_extra_start_callback", true);
                layer.startWithCallback(intent, QRMoneySetActivity.class);
            }
        }
    }

    /**
     * Notifications for other order numbers are ignored.
     */
    public void onPaymentNotified(String orderNo) {
        if (this.orderNo.equals(orderNo)) {
            showSuccessResult();
        }
    }

    public void showSuccessResult() {
        if (!resultShown) {
            resultShown = true;
            // Hides the dialog only if it is up, since a notification can arrive while no query is
            // running.
            if (titleBar.isLoading()) {
                titleBar.hideLoading();
            }

            Intent intent = new Intent();
            intent.setClassName(this, TradeResultShowActivity.class.getName());
            intent.putExtra("isSuccess", true);
            intent.putExtra("tradeOption", 3);
            intent.putExtra("merchant", merchantName);
            intent.putExtra("amount", money);
            intent.putExtra("_extra_start_callback", true);
            layer.startWithCallback(intent, QRMoneySetActivity.class);
        }
    }

}
