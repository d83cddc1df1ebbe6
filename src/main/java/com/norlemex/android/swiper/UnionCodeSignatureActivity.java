/*
 * Shows a signature pad after a union-code payment, labelled with the amount passed in the
 * launching intent, then uploads the saved signature with the order number and routes to a result
 * screen. onCreate reads every intent extra into fields, which are later forwarded to the next
 * screen. When a saved signature path arrives, uploadSignature posts it with its own loading
 * dialog. A successful response opens either the VIP result screen or the general trade result
 * screen. A failed response or request only shows a toast, so the user stays here.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.vip.VipOpenResultActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.io.File;

public class UnionCodeSignatureActivity extends SignatureActivity {
    /**
     * Read once in onCreate and only forwarded to the result screens; isSuccess also decides which
     * result screen and which extras are used.
     */
    private boolean isSuccess;
    private long amount;
    private String merchant;
    private String orderNo;
    /**
     * Defaults to -1 when the extra is absent; only the value 6 changes the flow here.
     */
    private int preferentialType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces titleBar with a loading dialog that uploadSignature shows first and dismisses
        // on every outcome.
        titleBar = new LoadingDialog(this);
        amount = getIntent().getLongExtra("amount",0);
        orderNo = getIntent().getStringExtra("orderNo");
        isSuccess = getIntent().getBooleanExtra("isSuccess", false);
        merchant = getIntent().getStringExtra("merchant");
        preferentialType = getIntent().getIntExtra("preferential_type", -1);
        // The raw long amount is kept for forwarding; only this formatted string is shown.
        String amountStr=AppUtils.formatCentsPlain(amount);
        amountText.setText("本次消费金额： "+amountStr+"元");
        tipText.setText(R.string.sure_money_to_card);
        // With cancel gone, clear and confirm each get weight 1 so they split the row evenly, and
        // confirm gets an 18sp gap converted to pixels.
        cancelButton.setVisibility(View.GONE);
        LinearLayout.LayoutParams paramRight = (LinearLayout.LayoutParams) cleanButton.getLayoutParams();
        paramRight.weight = 1;
        cleanButton.setLayoutParams(paramRight);
        paramRight = (LinearLayout.LayoutParams) confirmButton.getLayoutParams();
        paramRight.weight = 1;
        paramRight.leftMargin = AppUtils.spToPx(18);
        confirmButton.setLayoutParams(paramRight);
        cleanButton.setBackground(getResources().getDrawable(R.drawable.qr_btn_sign_selector));
        confirmButton.setBackground(getResources().getDrawable(R.drawable.qr_btn_sign_selector));
    }

    @Override
    public void onSignatureSaved(String path) {
        uploadSignature(path);
    }

    private void uploadSignature(String path) {
        titleBar.show();
        // Without a session nothing is sent: the dialog is closed and the user is told to log in
        // again.
        if (layer.getSession() == null) {
            titleBar.dismiss();
            layer.showToast("请重新登录...");
        } else {
            HttpRequest request = new HttpRequest("/signatureUnion.action", true, false);
            // The request's own loading UI is turned off because titleBar already covers the
            // upload.
            request.setCancelable2(false);
            request.setShowLoading(false);
            request.addFile("signatureUnion", new File(path));
            request.addParam("orderNo", orderNo);
            request.addCommonParams(layer.activity.getApplicationContext());
            request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
                @Override
                public void onSuccess(int statusCode, final ApiResponse response, final Object... extras) {
                    titleBar.dismiss();
                    // A false success flag shows the server message and leaves the pad open so the
                    // user can sign again.
                    if (response.success) {
                        // Both conditions are needed; a failed trade with type 6 still takes the
                        // general result screen, carrying failReason.
                        if (preferentialType==6&&isSuccess) {
                            Intent intent=new Intent(UnionCodeSignatureActivity.this,VipOpenResultActivity.class);
                            intent.putExtra("tradeResult",true);
                            intent.putExtra("_extra_start_callback", true);
                            // Both branches set the same callback extra and pass
                            // UnionCodeShowActivity to startActivityWithCallback.
                            layer.startActivityWithCallback(intent, UnionCodeShowActivity.class);
                        } else {
                            Intent intent = new Intent(UnionCodeSignatureActivity.this, TradeResultShowActivity.class);
                            intent.putExtra("isSuccess", isSuccess);
                            intent.putExtra("tradeOption", 4);
                            if (isSuccess) {
                                intent.putExtra("merchant", merchant);
                                intent.putExtra("amount", amount);
                            } else {
                                // The failure reason is copied straight from this activity's own
                                // launching intent.
                                intent.putExtra("failReason", getIntent().getStringExtra("failReason"));
                            }
                            intent.putExtra("_extra_start_callback", true);
                            layer.startActivityWithCallback(intent, UnionCodeShowActivity.class);
                        }
                    } else {
                        layer.showToast(response.respMsg);
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMsg, int requestID, Object... extras) {
                    titleBar.dismiss();
                    layer.showToast(errorMsg);
                }
            });
        }
    }

    /**
     * Back is swallowed, so this screen is left through the navigation that follows a successful
     * upload.
     */
    @Override
    public void onBackPressed() {}
}
