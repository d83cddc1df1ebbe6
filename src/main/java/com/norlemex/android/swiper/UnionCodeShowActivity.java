/*
 * Shows a QR code built from the "url" extra together with the merchant name and amount, and keeps
 * the screen on while it is shown. The finish button posts orderNo to
 * "/getTransUnionRespCode.action", and handleTransStatus then either keeps this screen, opens the
 * signature screen or opens the result screen. The intent extras are read once in onCreate, kept
 * in fields and forwarded to the next screen.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.QrCodeUtils;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

/**
 * 银联二维码支付展示页面
 */
public class UnionCodeShowActivity extends UIBaseActivity implements View.OnClickListener {
    private TextView tipView;
    private ImageView qrImageView, backButton;
    private Button finishButton;
    private TextView amountView;



    private long amount;
    private String orderNo;
    private String merchantName;
    /**
     * Stays -1 when the extra is absent, and is forwarded unchanged to the signature screen.
     */
    private int preferentialType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        layer.setupView(R.layout.activity_union_code_show);
        // This dialog, not the request's own loading, covers the status query: it is shown before
        // the request and hidden in both callbacks.
        titleBar = new LoadingDialog(this);
        // 获取intent传进来的data
        final String url = getIntent().getStringExtra("url");
        // A missing amount reads as 0, and formatCentsPlain turns it into the shown money text.
        amount = getIntent().getLongExtra("amount", 0);
        merchantName = getIntent().getStringExtra("merchantName");
        orderNo = getIntent().getStringExtra("orderNo");
        preferentialType = getIntent().getIntExtra("preferential_type", -1);

        tipView = (TextView) findViewById(R.id.union_qr_show_tip);
        qrImageView = (ImageView) findViewById(R.id.union_qr_show_img);
        amountView = (TextView) findViewById(R.id.union_qr_show_money);

        backButton = (ImageView) findViewById(R.id.union_qr_show_back);
        finishButton = (Button) findViewById(R.id.union_finish_button);

        tipView.setText(merchantName == null ? "" : merchantName);
        String money = AppUtils.formatCentsPlain(amount);
        amountView.setText(String.format(getResources().getString(R.string.qr_show_money_number), money));
        // 加载二维码
        qrImageView.post(new Runnable() {
            @Override
            public void run() {
                // An empty or missing url, or a null bitmap, leaves the image blank.
                if (!TextUtils.isEmpty(url)) {
                    Bitmap bitmap = QrCodeUtils.createQrWithLogo(qrImageView.getWidth(), qrImageView.getHeight(), url, R.drawable.qr_code_center_logo);
                    if (bitmap != null) {
                        qrImageView.setImageBitmap(bitmap);
                    }
                }
            }
        });
        backButton.setOnClickListener(this);
        finishButton.setOnClickListener(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right); // 动画相反
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.union_qr_show_back:
                onBackPressed();
                break;
            case R.id.union_finish_button:
                queryTransStatus();
                break;
        }
    }

    //查询交易状态
    private void queryTransStatus() {
        // Without a session, the query is not sent and the user only sees the toast.
        if (layer.getSession() == null) {
            layer.showToast("请重新登录...");
            return;
        }
        titleBar.showLoading();
        HttpRequest request = new HttpRequest("/getTransUnionRespCode.action", true, false);
        request.setCancelable2(false);
        // Request-level loading is turned off because titleBar already shows progress.
        request.setShowLoading(false);
        request.addParam("orderNo", orderNo);
        request.setContext(layer.context.getApplicationContext());
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int requestCode, ApiResponse response, Object... paras) {
                titleBar.hideLoading();
                if (response.success) {
                    // trans_status picks the branch in handleTransStatus, and resp_desc is shown
                    // or forwarded as the message.
                    int transStatus = response.data.getInt("trans_status");
                    String error = response.data.getString("resp_desc");
                    handleTransStatus(transStatus, error);
                } else {
                    layer.showToast(response.respMsg);
                }
            }

            @Override
            public void onFailure(int requestCode, String msg, int reason, Object... paras) {
                titleBar.hideLoading();
                layer.showToast(msg);
            }
        });
    }

    /**
     * Status 0 only shows the server's description, so the user stays here and can query again.
     * Status 1 opens the signature screen, whose result screen comes back through this one. Any
     * other value opens the result screen with failReason and finishes this one.
     */
    private void handleTransStatus(int orderStatus, String errorMsg) {
        if (orderStatus == 0) {
            layer.showToast(errorMsg);
        } else {
            Intent intent = new Intent();
            // isSuccess is true only for status 1, and isTrade is false on both paths.
            intent.putExtra("isSuccess", orderStatus == 1);
            intent.putExtra("isTrade", false);
            if (orderStatus == 1) {// 成功
                intent.setClassName(this, UnionCodeSignatureActivity.class.getName());
                intent.putExtra("amount", amount);
                intent.putExtra("merchant", merchantName);
                intent.putExtra("orderNo", getIntent().getStringExtra("orderNo"));
                intent.putExtra("preferential_type", preferentialType);
                layer.startCallbackActivity(intent);
            } else {//失败
                intent.setClassName(this, TradeResultShowActivity.class.getName());
                intent.putExtra("failReason", errorMsg);
                layer.startActivityAndFinish(intent);
            }
        }
    }
}
