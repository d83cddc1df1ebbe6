/*
 * Charges the device start-up fee read from the session's "cashPledge" value. It shows that amount
 * in the label and button, checks trade permission and device state, and then starts
 * SwipeCardActivity with the amount handed over through a named session. Results come back through
 * onActivityResult in two steps: a signature result is stored in SignatureActivity's session and
 * moves on to TradingActivity, and a tradeResult of 1 finishes this page with a success result. A
 * device listener is registered between onStart and onStop to toast connection changes.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.views.LoadingDialog;
import com.norlemex.config.DeviceType;
import com.norlemex.device.DevInfo;
import com.norlemex.device2.DeviceStateListenerAdapter;

import java.math.BigDecimal;

public class OpenMachine201904Activity extends UIBaseActivity implements View.OnClickListener {
    private TextView moneyView;
    private Button openButton;
    private StateChecker deviceChecker;
    private LoadingDialog loadingDialog;
    private long cashPledgeAmount;
    private Session2 deviceConfig;
    /**
     * Read from the "preferential_type" extra in onCreate and passed to SwipeCardActivity's
     * session; -1 when the extra is absent.
     */
    private int preferentialType = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentView(R.layout.activity_machine_open_201904);

        moneyView = (TextView) findViewById(R.id.tv_open_machine_money);
        openButton = (Button) findViewById(R.id.bt_open_machine);
        layer.setTitle(R.string.equipment_opening_title);
        layer.getBackButton().setOnClickListener(this);
        openButton.setOnClickListener(this);
        //开机费的获取以及显示
        deviceConfig = layer.getSession();
        // Without a session the page hands off to onSessionInvalid and returns, so the rest of
        // setup, including deviceChecker and loadingDialog, is skipped.
        if (deviceConfig == null) {
            layer.onSessionInvalid();
            return;
        }
        // BigDecimal parses the session string and longValue() drops any fraction; the result is
        // formatted as cents for display.
        cashPledgeAmount = new BigDecimal(deviceConfig.getString("cashPledge")).longValue();
        String formated = AppUtils.trimTrailingZeros(AppUtils.formatCentsSigned(cashPledgeAmount));
        try {
            String moneyStr = moneyView.getText().toString();
            // Each "68" in the layout text is replaced with the formatted fee; the same is done
            // for the button text below.
            moneyStr = moneyStr.replace("68", formated);
            SpannableString spannableString = new SpannableString(moneyStr);
            AbsoluteSizeSpan ass = new AbsoluteSizeSpan(30, true);
            // The 30dp span covers the formatted amount when exactly one character follows it.
            // Example: a 10-character string with a 4-character amount gives start 10 - 5 = 5 and
            // end 9, so characters 5 to 8 are enlarged.
            spannableString.setSpan(ass, spannableString.length() - (formated.length() + 1), spannableString.length() - 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            moneyView.setText(spannableString);
            //同理改下面的按钮
            String openMoney = openButton.getText().toString().replace("68", formated);
            openButton.setText(openMoney);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //接收传递的优惠类型
        preferentialType = getIntent().getIntExtra("preferential_type", -1);

        loadingDialog = new LoadingDialog(this);
        deviceChecker = new StateChecker(layer, this, loadingDialog);

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        layer.resetState();
    }

    @Override
    public void onClick(View v) {//点击事件
        switch (v.getId()) {
            case R.id.bt_open_machine:
                checkAndOpen();
                break;
            case R.id.title_action_back:
                onBackPressed();
                break;
        }
    }
    //检测账户状态
    private void checkAndOpen() {
        // The session is read again because it may have expired since onCreate.
        Session2 deviceConfig = layer.getSession();
        if (deviceConfig == null) {
            layer.showToast(R.string.you_have_lost_connect_please_reload_again);
            layer.onSessionInvalid();
        } else if (deviceChecker.checkTradeAuth(true) && deviceChecker.checkDeviceIdle()) {
            startSwipeCardActivity(cashPledgeAmount, deviceConfig);
        }
    }
    //开机扣费
    private void startSwipeCardActivity(final long amount, Session2 session) {
        String amountString = String.valueOf(amount);
        NorlemexLog.info("OpenMachine201904Activi", "amount:" + amountString);
        // reqNo is read with 1 as the default value, and the ksn and reqNo are joined as a string
        // into the static DeviceType.appendData. Example: ksn "K" and reqNo 1 give "K1".
        int reqNo = session.getInt("reqNo", 1);
        String ksn = session.getString("ksnNo");
        DeviceType.appendData = ksn + reqNo;
        NorlemexLog.info("OpenMachine201904Activi", "startSwipeCardActivity ---> ksn:" + ksn + "   reqNo:" + reqNo + "  DevConfig.appendData:" + DeviceType.appendData);

        // The swipe page gets its inputs from this session, keyed by SwipeCardActivity's simple
        // name, since the intent carries no extras; tradeOption 1 is fixed here.
        Session2 session2 = SessionManager.newSession(SwipeCardActivity.class.getSimpleName(), 3000);
        session2.setAttribute("amount", amountString);
        session2.setAttribute("tradeOption", 1);
        session2.setAttribute("preferential_type", preferentialType);

        Intent intent = new Intent(asContext(), SwipeCardActivity.class);
        layer.startPageForResult(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart and removed in onStop, so connection toasts appear only while this
        // page is visible.
        appComponent.registerListener(connectionListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        appComponent.unregisterListener(connectionListener);
    }

    //监听连接状态
    private DeviceStateListenerAdapter connectionListener = new DeviceStateListenerAdapter() {
        @Override
        public void onConnectDevSuccess(DevInfo devInfo) {
            super.onConnectDevSuccess(devInfo);
            layer.showToast("设备连接成功！");
        }

        @Override
        public void onLoseConnect() {
            super.onLoseConnect();
            layer.showToast("连接已断开，请检查");
        }
    };


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {//回调
        NorlemexLog.info("OpenMachine201904Activi", "onActivityResult --->  requestCode：" + requestCode + "  resultCode：" + resultCode);
        switch (requestCode) {
            // Only REQUEST_CODE_CALLBACK is handled. Every unhandled case falls through to super.
            case UILayer.REQUEST_CODE_CALLBACK:
                if (resultCode == RESULT_OK) {
                    String sign_bitmap = data.getStringExtra("sign_bitmap");
                    // A non-empty signature means the swipe step needs a trade next: it is stored
                    // in the signature session with tradeType 1 and preferential_type 5 (a
                    // literal, not the field), and TradingActivity is started, returning without
                    // calling super.
                    if (!TextUtils.isEmpty(sign_bitmap)) {
                        Session2 session2 = SessionManager.getSession(SignatureActivity.class.getSimpleName());

                        if (session2 != null) {
                            session2.setAttribute("signature", sign_bitmap);
                            session2.setAttribute("tradeType", 1);
                            session2.setAttribute("preferential_type", 5);
                            NorlemexLog.info("devOpenMachine201904Activi", "preferentialType：" + preferentialType);
                            //跳转到交易页面
                            Intent tradingPage = new Intent(asContext(), TradingActivity.class);
                            layer.startPageForResult(tradingPage);
                            return;
                        }
                    }
                    // Without that handoff, tradeResult defaults to 0; only 1 counts as a paid
                    // fee, and any other value falls through to super.
                    int tradeResult = data.getIntExtra("tradeResult", 0);
                    switch (tradeResult) {
                        case 1: {//开机费扣款成功
                            finishWithSuccess();
                            return;
                        }
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    NorlemexLog.debug("OpenMachine201904Activi", getClass().getSimpleName() + "   onActivityResult回调   结果:RESULT_CANCELED");

                    // A cancellation carrying a "msg" extra shows that message and stops; without
                    // one it falls through to super.
                    if (data != null) {
                        String msg = data.getStringExtra("msg");
                        if (msg != null) {
                            layer.showToast(msg);
                            return;
                        }
                    }

                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    //显示扣款成功的结果
    private void finishWithSuccess() {
        Intent data = new Intent();
        data.putExtra("tradeResult", 1);
        // The result must be set before onBackPressed finishes the page, or the caller would not
        // receive tradeResult 1.
        setResult(RESULT_OK, data);
        onBackPressed();
    }
}
