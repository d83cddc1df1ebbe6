/*
 * Shows the membership-purchase success page and checks how far opening has progressed: it
 * requests the fee data and the VIP info together and updates the tip texts only after both
 * answers arrive. A background thread waits on a two-count latch that each request's callback
 * counts down once, then updates the texts on the main thread. A failed request marks the matching
 * session bean as "opening", which VipOpenActivity reads as its wait state. Leaving, by back or by
 * the button, returns RESULT_OK with tradeResult 1.
 */
package com.norlemex.android.swiper.vip;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.norlemex.android.bean.FeeBean;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

import java.util.concurrent.CountDownLatch;

/**
 * @className:VipOpenResultActivity
 * @description:会员开通成功页面
 */
public class VipOpenResultActivity extends UIBaseActivity implements View.OnClickListener {
    private LoadingDialog loadingDialog;
    private TextView tip1Text, tip2Text, tip3Text;
    /**
     * Counts down once per request, so it reaches zero only after both the fee and the VIP
     * callbacks have run.
     */
    private CountDownLatch loadLatch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayout(R.layout.activity_vip_open_success);
        layer.getBackView().setVisibility(View.INVISIBLE);
        if (layer.getSession() == null) {
            layer.toLogin();
            layer.showToast(R.string.login_timeout);
            return;
        }
        Session2 session = layer.getSession();
        findViewById(R.id.vip_open_submit).setOnClickListener(this);
        tip1Text = (TextView) findViewById(R.id.open_result_tip1);
        tip2Text = (TextView) findViewById(R.id.open_result_tip2);
        tip3Text = (TextView) findViewById(R.id.open_result_tip3);
        VipBean piv = (VipBean) session.getAttribute(IntentKeys.pivKey);
        // The offer's remark replaces the third tip only when it is non-empty. Otherwise the
        // layout's text stays.
        if (piv != null && piv.leaguer != null && !TextUtils.isEmpty(piv.leaguer.remark)){
            tip3Text.setText(piv.leaguer.remark);
        }
        vipQuery = new StateChecker(layer, this, loadingDialog);
        loadingDialog = new LoadingDialog(this);
        loadingDialog.setCancelable(false);
        loadData();
    }

    private void loadData() {
        loadLatch = new CountDownLatch(2);
        // 两个请求都返回后再刷新界面
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    loadLatch.await();
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingDialog.dismiss();
                            showCreditStatus();
                        }
                    });
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
        new RequestBuilder().useGet().setUrl("/getFee.action").build().execute(new HttpClient.ResponseCallback<FeeBean>() {
            final Session2 session = layer.getSession();
            @Override
            public void onSuccess(int i, FeeBean data, Object... objects) {
                if (data.isSuccess) {
                    // A successful fee answer replaces the session's FeeBean, and showCreditStatus
                    // reads its credit status.
                    session.setAttribute(IntentKeys.feeKey, data);
                } else {
                    // markFeeOpening only changes a FeeBean already in the session. If none
                    // exists, nothing is stored and showCreditStatus changes no text.
                    markFeeOpening();
                }
                loadLatch.countDown();
            }

            @Override
            public void onFailure(int i, String error, int type, Object... objects) {
                markFeeOpening();
                loadLatch.countDown();
            }
        });
        // Every path of this callback counts down once. A failed result also marks the stored
        // VipBean as "opening".
        vipQuery.loadVipInfo(true, false, new HttpClient.ResponseCallback<VipBean>() {
            @Override
            public void onSuccess(int i, VipBean data, Object... objects) {
                loadLatch.countDown();
                if(!data.isSuccess){
                    markVipOpening();
                }
            }
            @Override
            public void onFailure(int i, String error, int type, Object... objects) {
                markVipOpening();
                loadLatch.countDown();
            }
        });
    }
    /**
     * Picks the first and second tip texts from the credit status "open", "opening" or "unOpen".
     * Any other value, or no fee data, leaves the texts unchanged.
     */
    private void showCreditStatus() {
        Object fee = layer.getSession().getAttribute(IntentKeys.feeKey);
        if (fee != null) {
            FeeBean feeBean = (FeeBean) fee;
            if ("open".equals(feeBean.leaguerCreditStatus)) {
                tip1Text.setText(R.string.vip_open_text_4);
                tip2Text.setText(R.string.vip_open_text_5);
            } else if ("opening".equals(feeBean.leaguerCreditStatus)) {
                tip1Text.setText(R.string.vip_open_text_32);
                tip2Text.setText(R.string.vip_open_text_33);
            } else if ("unOpen".equals(feeBean.leaguerCreditStatus)) {
                tip1Text.setText(R.string.vip_open_text_34);
                tip2Text.setText(R.string.vip_open_text_35);
            }
        }
    }

    /**
     * Writes into the session's VipBean, which VipOpenActivity reads when it is next created and
     * then refuses to submit.
     */
    public void markVipOpening() {
        Session2 session = layer.getSession();
        if (session == null) {
            return;
        }
        Object obj = session.getAttribute(IntentKeys.pivKey);
        if (obj != null) {
            ((VipBean) obj).leaguerStatus = "opening";
        }
    }
    public void markFeeOpening() {
        Session2 session = layer.getSession();
        if (session == null) {
            return;
        }
        Object obj = session.getAttribute(IntentKeys.feeKey);
        if (obj != null) {
            ((FeeBean) obj).leaguerCreditStatus = "opening";
        }
    }
    @Override
    public void onBackPressed() {
        // The result is set before the base call, so it is in place when the activity finishes.
        setResultOk();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The submit button only leaves the page, returning the same result as the back key.
            case R.id.vip_open_submit:
                onBackPressed();
                break;
        }
    }

    private void setResultOk() {
        Intent intent = new Intent();
        // RESULT_OK with tradeResult 1 matches the case in which VipOpenActivity.onActivityResult
        // finishes as a success.
        intent.putExtra("tradeResult", 1);
        setResult(RESULT_OK, intent);
    }

    private StateChecker vipQuery;
}
