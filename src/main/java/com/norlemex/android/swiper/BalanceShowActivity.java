/*
 * Shows the balance of a card whose data was stored in a session by an earlier step. onCreate
 * reads the CardInfo2 under the "track" attribute of the BalanceShowActivity session and then
 * invalidates that session. It then sends the track, PIN block, serial number and IC data to
 * /query.action. The result is shown in the balance view and through appComponent.showText, and
 * failures also open a dialog. The primary button starts a new swipe page when the device is
 * connected and idle, while the secondary button and back both interrupt appComponent and release
 * layer.
 */
package com.norlemex.android.swiper;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.Session2;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.device.CardInfo2;
import com.network.http.client.HttpClient;

/**
 *         余额查询显示类
 */
public class BalanceShowActivity extends UIBaseActivity implements View.OnClickListener {

    private Button primaryButton;
    private Button secondaryButton;
    private TextView cardNumView;
    private TextView balanceView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentLayoutWithButtons(R.layout.activity_balance_show);
        layer.setTitle((CharSequence) "余额查询");
        cardNumView = (TextView) findViewById(R.id.tv_balance_card_num);
        balanceView = (TextView) findViewById(R.id.tv_balance_show);

        secondaryButton = layer.getSecondaryButton();
        primaryButton = layer.getPrimaryButton();
        secondaryButton.setText("继续查询");
        primaryButton.setText("完成");
        primaryButton.setOnClickListener(this);
        secondaryButton.setOnClickListener(this);

        // This card session is separate from layer.getSession() and is looked up by this page's
        // name; without it the user is sent to log in.
        Session2 session = SessionManager.get("BalanceShowActivity");
        if (session == null) {
            layer.redirectToLogin();
            return;
        }
        CardInfo2 cardInfo = (CardInfo2) session.getAttribute("track");
        // Only the masked card number is logged.
        NorlemexLog.info("BalanceShowActivity", "mask card no = " + cardInfo.getCardMaskNo());

        // Invalidated once the card data has been read out; the CardInfo2 reference itself is
        // passed on to queryBalance.
        session.invalidate();
        queryBalance(cardInfo);
    }


    private void queryBalance(CardInfo2 cardInfo) {
        cardNumView.setText(cardInfo.getCardMaskNo());

        final LoadingDialog dialog = new LoadingDialog(this);
        // Not cancelable, so the user cannot dismiss it while the query runs; every path below
        // dismisses it.
        dialog.setCancelable(false);
        dialog.setMessage("正在查询中");
        dialog.show();

        // The login session, not the card session above, supplies ksnNo. Without it the query is
        // skipped and only a toast is shown.
        Session2 session = layer.getSession();
        if(session == null){
            dialog.dismiss();
            layer.showToast("请重新登录...");
        }else{
            HttpRequest httpRequest = new HttpRequest("/query.action",true);
            httpRequest.setCancelable2(false);
            httpRequest.setTimeout(20000L);
            // encTracks is the track2 string with the random value appended directly, with no
            // separator between them.
            httpRequest.addParam("encTracks", cardInfo.getTrack2() + cardInfo.getRandom());
            httpRequest.addParam("ksnNo", session.getString("ksnNo"));
            httpRequest.addParam("encPinblock", cardInfo.getPass());
            httpRequest.addParam("cardSerialNum",cardInfo.getCardSerial());
            httpRequest.addParam("icData", cardInfo.getIcData());
            httpRequest.addParam("position", "40.702677, -74.011277");
            httpRequest.addCommonParams(this, true);
            httpRequest.execute(new HttpClient.ResponseCallback<ApiResponse>() {
                @Override
                public void onSuccess(int statusCode, ApiResponse response, Object... args) {
                    dialog.dismiss();
                    if (response.success) {
                        String balance = response.data.getString("balance");
                        String balanceShow = "";
                        // An empty or missing balance is treated as 0.00, so the view shows ¥0.00.
                        if (TextUtils.isEmpty(balance)) {
                            balance = "0.00";
                        }
                        balanceView.setText("¥" + balance);
                        balanceShow = "余额 ￥" + balance;
                        appComponent.showText(balanceShow, 3000);

                    } else {
                        // A server rejection shows the server's message in a dialog, while a
                        // network failure shows the client error text the same way.
                        showQueryFailDialog(response.respMsg);
                        appComponent.showText("查询失败", 3000);
                    }
                }

                @Override
                public void onFailure(int statusCode, String errorMsg, int respCode, Object... args) {
                    dialog.dismiss();
                    showQueryFailDialog(errorMsg);
                    appComponent.showText("查询失败", 3000);
                }
            });

        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.primary_submit: {
                // 40: device connected, 22: device connecting, 32: device busy
                if (!appComponent.isCurrentStateOf(40)) {
                    if (appComponent.isCurrentStateOf(22)) {
                        layer.showToast("请等待设备连接完成");
                    } else {
                        layer.showToast("请连接设备");
                    }
                } else {
                    if (appComponent.isCurrentStateOf(32)) {
                        layer.showToast("设备忙请稍候");
                    } else {
                        // Prepares the SwipeCardActivity session with an empty amount and
                        // tradeOption 1 before that page is started.
                        Session2 session = SessionManager.get("SwipeCardActivity",3000L);
                        session.setAttribute("amount", "");
                        session.setAttribute("tradeOption",Integer.valueOf(1));
                        Intent intent = new Intent(this, SwipeCardActivity.class);
                        layer.startPage(intent);

                    }
                }
                break;
            }
            case R.id.secondary_submit:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // appComponent is interrupted after the superclass starts closing the page, then layer is
        // released. The secondary button reaches this path too.
        appComponent.interrupt();
        layer.release();
    }

    private void showQueryFailDialog(String respMsg) {
        new AlertDialog.Builder(this)
                .setTitle("查询失败")
                .setMessage(respMsg)
                .setPositiveButton("关闭", null)
                .show();
    }
}
