/*
 * Displays a deposit amount taken from the user session and, on submit, hands that amount to
 * SwipeCardActivity as a card payment, then routes the result back. onCreate formats the session's
 * cashPledge value, which is held in hundredths, into the amount label and the tip text. submit
 * checks the session, trade authorisation and device idleness; startSwipeCardActivity then fills a
 * shared session keyed "SwipeCardActivity" and launches the swipe screen for a callback result.
 * onActivityResult either forwards a returned signature to TradingActivity through the
 * "SignatureActivity" session or, on tradeResult 1, closes this screen with RESULT_OK. The device
 * listener is registered only between onStart and onStop.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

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
import java.text.DecimalFormat;

public class EquipmentOpeningActivity extends UIBaseActivity implements
		View.OnClickListener {
    private Button submitButton;
    private TextView moneyText;
    private StateChecker validator;
    private LoadingDialog loadingDialog;
    private Session2 userInfo;
    /**
     * -1 is the fallback when the starting intent has no preferential_type extra; the value is
     * copied into both the swipe session and the signature session.
     */
    private int preferentialType = -1;
    String cashPledge;//押金
    private TextView tipText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
       layer.setContentLayout(R.layout.activity_equipment_opening);
       layer.setTitle(getString(R.string.equipment_opening_title));
        layer.getBackButton().setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
        submitButton = (Button) findViewById(R.id.submit_btn);
        submitButton.setOnClickListener(this);
        moneyText = (TextView) findViewById(R.id.equi_open_tv_money);
        tipText= (TextView) findViewById(R.id.tv_equip_tip);
        loadingDialog = new LoadingDialog(this);
        validator = new StateChecker(layer, this, loadingDialog);
        userInfo = layer.getUserSession();
        // Without a session nothing can be shown, so the rest of setup is skipped, including
        // reading preferential_type.
        if(userInfo==null){
            layer.backToLogin();//退回到login界面
            return;
        }
        DecimalFormat format=new DecimalFormat("#0.00");
        cashPledge=userInfo.getString("cashPledge");//押金
        // The stored value is in hundredths: a cashPledge of "12345" becomes 12345.0, then 123.45,
        // shown as "¥123.45"; "#0.00" keeps a leading zero and two decimals, so "5" shows as
        // "¥0.05".
        float v = new BigDecimal(cashPledge).floatValue();
        moneyText.setText("¥"+format.format(v /100));
        //tv_equip_tip
        try {
            // Every "88" in the layout's tip text is replaced with the same formatted amount, so
            // "pay 88" becomes "pay 123.45" for the example above; if anything throws, the
            // original tip text stays.
            String tipString=tipText.getText().toString().replace("88",""+format.format(v/100));
            tipText.setText(tipString);
        } catch (Exception e) {
            e.printStackTrace();
        }
        preferentialType = getIntent().getIntExtra("preferential_type",-1);
	}


    @Override
    public void onBackPressed() {
        // returnTradeResult also closes through here, so onPageLeave runs both for a user back
        // press and for a programmatic close.
        super.onBackPressed();
        layer.onPageLeave();
    }

    @Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.submit_btn:
            submit();
			break;

		default:
			break;
		}
	}
    /**
     * Re-reads the session instead of using userInfo, since it may have been lost after onCreate;
     * if checkTradeAuth returns false, checkDeviceIdle is not called and no swipe starts.
     */
    private void submit() {
        Session2 session = layer.getUserSession();
        if (session == null) {
            layer.showToastRes(R.string.you_have_lost_connect_please_reload_again);
            layer.backToLogin();
        }
        else {
            if (validator.checkTradeAuth(true) && validator.checkDeviceIdle()) {
                // The raw cashPledge string, still in hundredths, is passed to the swipe screen,
                // not the formatted label text.
                startSwipeCardActivity(cashPledge, session);
            }
        }
    }
    private void startSwipeCardActivity(String orderMoney, Session2 session) {
        NorlemexLog.info("UIBaseActivity", "amount:" + orderMoney);

        // 生成刷卡组件配置数据
        int reqNo = session.getInt("reqNo", 1);
        // reqNo falls back to 1 when the session lacks it; ksn and reqNo are joined as strings, so
        // ksn "A01" with reqNo 7 gives appendData "A017" in this static field.
        String ksn = session.getString("ksnNo");
        DeviceType.appendData = ksn + reqNo;
        NorlemexLog.info("UIBaseActivity", "startSwipeCardActivity ---> " + "ksn:" + ksn + "   reqNo:" + reqNo + "  DevConfig.appendData:" + DeviceType.appendData);

        // The swipe screen's parameters travel through this named session rather than intent
        // extras; tradeOption 1 and preferential_type go with the amount.
        Session2 swipeSession = SessionManager.obtain("SwipeCardActivity", 3000L);
        swipeSession.put("amount", orderMoney);
        swipeSession.put("tradeOption", 1);
        swipeSession.put("preferential_type", preferentialType);


        Intent intent = new Intent(asContext(), SwipeCardActivity.class);
        // Started for the callback result: the signature comes back through onActivityResult (REQUEST_CODE_CALLBACK).
        layer.startCallbackActivity(intent);
    }
    /**
     * Only reports connection changes as toasts; it does not change the submit button or the
     * amount.
     */
    private DeviceStateListenerAdapter deviceListener = new DeviceStateListenerAdapter() {
        @Override
        public void onConnectDevSuccess(DevInfo dev) {
            super.onConnectDevSuccess(dev);
            layer.showToast("设备连接成功！");
        }

        @Override
        public void onLoseConnect() {
            super.onLoseConnect();
            layer.showToast("连接已断开，请检查");
        }

    };

    @Override
    public void onStart() {
        super.onStart();
        appComponent.registerListener(deviceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        appComponent.unregisterListener(deviceListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        NorlemexLog.info("UIBaseActivity", "onActivityResult --->  requestCode：" + requestCode + "  resultCode：" + resultCode);
        // Results for any other request code, and RESULT_OK results that no branch handles, fall
        // through to the superclass at the end.
        if (requestCode == UILayer.REQUEST_CODE_CALLBACK) {
            if (resultCode == RESULT_OK) {
                String param = data.getStringExtra("sign_bitmap");
                // A signature takes priority: when it is present and the "SignatureActivity"
                // session exists, that session gets the signature, tradeType 1 and
                // preferential_type, and TradingActivity opens; if the session is missing, control
                // falls through to the tradeResult check.
                if (!TextUtils.isEmpty(param)) {
					Session2 signSession = SessionManager.get("SignatureActivity");
                    if (signSession != null) {
                        signSession.put("signature", param);
                        signSession.put("tradeType", 1);
                        signSession.put("preferential_type", preferentialType);

                        layer.startPage(new Intent(asContext(), TradingActivity.class));
                        return;
                    }
                }
                // Only tradeResult 1 is acted on: it sets isNaamMoney in the user session and
                // closes this screen; a missing extra defaults to 0 and is ignored.
                switch (data.getIntExtra("tradeResult", 0)) {
                    case 1:
                        userInfo.put("isNaamMoney", true);
                        returnTradeResult();
                        return;
                    default:
                        break;
                }
            } else if (resultCode == RESULT_CANCELED) {
                NorlemexLog.debug("UIBaseActivity", getClass().getSimpleName() + "   onActivityResult回调   结果:RESULT_CANCELED");
                // A cancellation carrying a "msg" extra shows that message and stops there;
                // otherwise the superclass still receives the result.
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

    /**
     * setResult comes before onBackPressed so the result is in place when the activity finishes;
     * the caller receives RESULT_OK with tradeResult 1.
     */
    private void returnTradeResult (){
        Intent i = new Intent();
        i.putExtra("tradeResult", 1);
        setResult(RESULT_OK, i);
        onBackPressed();
    }
}
