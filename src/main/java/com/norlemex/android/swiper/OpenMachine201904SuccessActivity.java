/*
 * Shown after the start-up fee is settled. It fetches the user's discount account and shows either
 * the remaining free amount or a tip, based on the account status. Every way of leaving, whether
 * the button or back, returns RESULT_OK with tradeResult 1 and preferential_type 5.
 */
package com.norlemex.android.swiper;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.norlemex.android.bean.DiscountAccountBean;
import com.norlemex.android.http.RequestBuilder;
import com.norlemex.android.ui.UIBaseActivity;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.views.LoadingDialog;
import com.network.http.client.HttpClient;

//开机费有免费额度时成功页面
public class OpenMachine201904SuccessActivity extends UIBaseActivity implements View.OnClickListener {
    private Button openButton;
    private TextView moneyView, tipView,watchTipView;

    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        layer.setContentView(R.layout.activity_machine_open_success_201904);

        openButton = (Button) findViewById(R.id.bt_open_machine);
        moneyView = (TextView) findViewById(R.id.tv_money);
        tipView = (TextView) findViewById(R.id.tv_tip);
        watchTipView = (TextView) findViewById(R.id.tv_watch_tip);
        layer.setTitle(R.string.equipment_opening_title);
        // The back arrow is hidden, so the button and the system back key are the only exits, and
        // both run onBackPressed.
        layer.getBackButton().setVisibility(View.INVISIBLE);
        openButton.setOnClickListener(this);


        loadingDialog = new LoadingDialog(this);
        // The dialog stays up until the request succeeds or fails.
        loadingDialog.show();

        //获取开机费支付列表中用户的优惠账户信息
        new RequestBuilder()
                .setUrl("/getDiscountAccount.action")
                .useGet()
                .setTag(UIBaseActivity.class.getSimpleName())
                .build()
                .execute(new HttpClient.ResponseCallback<DiscountAccountBean>() {
                    @Override
                    public void onSuccess(int statusCode, DiscountAccountBean response, Object... extra) {
                        loadingDialog.dismiss();
                        // Status "open" with a positive available amount shows that amount; "open"
                        // with nothing left, or any status other than "noJoin", shows the discount
                        // tip instead.
                        if (response.getAccountStatus().equals("open")) {//优惠账户已开通
                            long tempMoney = response.getAvailableAmout();
                            if (tempMoney > 0) {//仍有剩余额度
                                String money = AppUtils.trimTrailingZeros(AppUtils.formatCentsPlain(tempMoney));
                                // Every "0" character in the label is replaced with the formatted
                                // amount, so the layout text should contain only that single
                                // placeholder zero.
                                String tempTip = moneyView.getText().toString().trim().replace("0", money);
                                moneyView.setText(tempTip);
                                moneyView.setVisibility(View.VISIBLE);
                            } else {//无剩余可优惠额度
                                tipView.setText(getResources().getString(R.string.discount_tip));
                            }

                        } else if(response.getAccountStatus().equals("noJoin")){//未参与优惠
                            // For "noJoin" the tip keeps its layout text and only the watch hint
                            // is hidden.
                            watchTipView.setVisibility(View.INVISIBLE);
                        } else {//未开通或其它状态
                            tipView.setText(getResources().getString(R.string.discount_tip));
                        }
                        // The tip row is made visible on every success branch and on failure.
                        tipView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onFailure(int statusCode, String msg, int requestCode, Object... extra) {
                        loadingDialog.dismiss();
                        // A failed request shows the same discount tip as an account that is not
                        // open.
                        tipView.setText(getResources().getString(R.string.discount_tip));
                        tipView.setVisibility(View.VISIBLE);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        loadingDialog.dismiss();
        // The result is set before super.onBackPressed finishes the page, so the caller receives
        // it whichever exit is used.
        setSuccessResult();
        layer.resetState();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {//点击事件
        switch (v.getId()) {
            case R.id.bt_open_machine:
                onBackPressed();
                break;
        }
    }

    private void setSuccessResult() {
        Intent data = new Intent();
        // tradeResult 1 is the value OpenMachine201904Activity's result handler treats as a paid
        // fee.
        data.putExtra("tradeResult", 1);
        data.putExtra("preferential_type", 5);
        setResult(RESULT_OK, data);
    }
}
