/*
 * Adds fee, membership and discount display, plus the card-swipe launch, to the receipt screen.
 * setupViews reads the perfectBill flags and the FeeBean stored in the session, then posts the
 * trade type dialog. Each later showTradeType call redraws the fee and discount views, whose texts
 * depend on tradeType being 1 or 16. Submitting checks trade authority, device idleness and, for
 * type 17, a minimum amount; it then writes the amount and receiptType into a new
 * SwipeCardActivity session and starts that activity. Device connection events are listened to
 * only between onStart and onStop, and they surface as toasts.
 */
package com.norlemex.android.fragment.receipt;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.TextView;

import com.norlemex.android.bean.FeeBean;
import com.norlemex.android.bean.VipBean;
import com.norlemex.android.config.IntentKeys;
import com.norlemex.android.dialog.DiscountDialog;
import com.norlemex.android.swiper.CardOpenActivity;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.SwipeCardActivity;
import com.norlemex.android.swiper.vip.VipOpenActivity;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.config.DeviceType;
import com.norlemex.device.DevInfo;
import com.norlemex.device2.DeviceStateListenerAdapter;
import com.network.http.client.HttpClient;

public abstract class TradeReceiptFragment extends ReceiptFragment  {

    public final String logTag = TradeReceiptFragment.class.getSimpleName();
    private View discountNotOpenLayout;
    private View discountOpenLayout;
    private TextView goToOpenText;
    private View discountLayout;
    private TextView discountMoneyText;
    private TextView currentFeeText;
    private TextView vipFeeText;
    private TextView originFeeText;
    private TextView vipRateText;
    private DiscountDialog discountDialog;
    private TextView canUseText;
    private TextView canNotUseText;
    private TextView vipQuestionText;

    /**
     * Shown only when the session holds a FeeBean under feeKey.
     */
    protected View vipPayTipLayout;

    @Override
    protected void setupViews(View view) {
        // ReceiptFragment calls this only when a session exists, so the session is read without a
        // null check.
        Session2 session2 = uiLayer.getSession();
        perfectBillEnabled = session2.getBoolean("perfectBill", false);
        if (perfectBillEnabled) {
            merchantTypeView.setText("请选择商户类型（选填）");
            merchantTypeView.setEnabled(true);
        } else {
            merchantTypeView.setEnabled(false);
        }

        // The blacklist flag, not perfectBill, decides whether the merchant-type row is visible at
        // all: true shows it and false hides it.
        perfectBillBlacklisted = session2.getBoolean("perfectBillBlackStatus", false);
        if (perfectBillBlacklisted) {
            merchantTypeView.setVisibility(View.VISIBLE);
        } else {
            merchantTypeView.setVisibility(View.GONE);
        }


        /**----会员(优惠交易说明)----*/
        vipPayTipLayout = view.findViewById(R.id.receipt_vip_pay_tip_lay);

        //优惠未开通
        discountNotOpenLayout = view.findViewById(R.id.receipt_discount_not_open_lay);
        goToOpenText = (TextView) view.findViewById(R.id.receipt_discount_go_to_open_tv);
        currentFeeText = (TextView) view.findViewById(R.id.vip_open_receipt_current_fee);
        vipFeeText = (TextView) view.findViewById(R.id.vip_open_receipt_vip_fee);


        //优惠已开通
        discountOpenLayout = view.findViewById(R.id.receipt_discount_open_lay);
        originFeeText = (TextView) view.findViewById(R.id.receipt_discount_open_origin_fee);
        vipRateText = (TextView) view.findViewById(R.id.vip_rate_tv);
        vipQuestionText= (TextView) view.findViewById(R.id.receipt_discount_vip_question);

        //有无优惠
        discountLayout = view.findViewById(R.id.discount_lay);
        canUseText = (TextView) view.findViewById(R.id.discount_lay_can_use_tv);
        canNotUseText = (TextView) view.findViewById(R.id.discount_lay_can_not_use_tv);
        discountMoneyText = (TextView) view.findViewById(R.id.discount_lay_money_tv);


        // tradeType is still 0 from initTradeState at this point, so the layouts are chosen but
        // the fee texts stay as inflated until showTradeType sets type 1 or 16. With type 0,
        // refreshDiscountView leaves the discount row's visibility unchanged unless accountStatus
        // is noJoin.
        initFeeViews();

        /*----会员 优惠----*/
        refreshDiscountView();

        // Posted so that the dialog check runs after onCreateView has returned and tradeChecker
        // has been created.
        submitButton.post(new Runnable() {
            @Override
            public void run() {
                showReceiptTypeDialog();
            }
        });
    }

    /**
     * Picks the not-open, open or no-access layout by leaguerCreditStatus, then fills the texts by
     * tradeType. Type 1 uses the tn merchant and member fees, and type 16 uses the d0 fees joined
     * with "+" to the second fee. Types 0 and 17, and any other status, leave the texts as they
     * were.
     */
    private void initFeeViews() {

        Object attribute = uiLayer.getSession().getAttribute(IntentKeys.feeKey);
        if (attribute != null) {
            vipPayTipLayout.setVisibility(View.VISIBLE);
            FeeBean feeBean = (FeeBean) attribute;
            String leaguerCreditStatus = feeBean.leaguerCreditStatus;
            String d0Fee = feeBean.d0MerchantCreditFee;
            String d0LeaugerFee = feeBean.d0LeaguerCreditFee;
            // The second fee text is built from d0MerchantCreditParams through two AppUtils
            // formatters and appended after a plus sign to both d0 fees below.
            String d0SecondFee = AppUtils.trimTrailingZeros(AppUtils.formatCentsPlain(feeBean.d0MerchantCreditParams));

            if ("unOpen".equals(leaguerCreditStatus) || "opening".equals(leaguerCreditStatus)) { //会员未开通或正在申请
                discountNotOpenLayout.setVisibility(View.VISIBLE);
                // INVISIBLE keeps the hidden layout's space reserved, unlike the GONE used in the
                // noJoin case.
                discountOpenLayout.setVisibility(View.INVISIBLE);

                goToOpenText.setOnClickListener(this);
                vipFeeText.setOnClickListener(this);

                if (tradeType == 1) {
                    currentFeeText.setText(getString(R.string.vip_open_text_16, feeBean.tnMerchantCreditFee));
                    vipFeeText.setText(getString(R.string.vip_open_text_17, feeBean.tnLeaguerCreditFee));
                } else if (tradeType == 16) {
                    currentFeeText.setText(getString(R.string.vip_open_text_16, d0Fee + "+" + d0SecondFee));
                    vipFeeText.setText(getString(R.string.vip_open_text_17, d0LeaugerFee + "+" + d0SecondFee));
                }
            } else if ("open".equals(leaguerCreditStatus)) { //会员已开通
                discountOpenLayout.setVisibility(View.VISIBLE);
                discountNotOpenLayout.setVisibility(View.INVISIBLE);

                vipQuestionText.setOnClickListener(this);
                // Strike-through is added to the paint's existing flags.
                originFeeText.getPaint().setFlags(originFeeText.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG); //中划线

                if (tradeType == 1) {
                    originFeeText.setText(getString(R.string.vip_open_text_23, feeBean.tnMerchantCreditFee));
                    vipRateText.setText(getString(R.string.vip_open_text_21, feeBean.tnLeaguerCreditFee));
                } else if (tradeType == 16) {
                    originFeeText.setText(getString(R.string.vip_open_text_23, d0Fee + "+" + d0SecondFee));
                    vipRateText.setText(getString(R.string.vip_open_text_21, d0LeaugerFee + "+" + d0SecondFee));
                }
            } else if ("noJoin".equals(leaguerCreditStatus)) {  //无会员开通资格
                discountOpenLayout.setVisibility(View.GONE);
                discountNotOpenLayout.setVisibility(View.GONE);
            }
        } else {
            vipPayTipLayout.setVisibility(View.GONE);
        }

    }

    /**
     * 刷新discount 和vip
     */
    private void refreshDiscountView() {

        /*---------------优惠----------------*/
        discountAmount = 0;
        // discountAmount was just cleared, so any discount chosen earlier is dropped whenever the
        // trade type changes or the fees are refreshed.
        Object attribute = uiLayer.getSession().getAttribute(IntentKeys.feeKey);
        if (attribute != null) {
            final FeeBean feeBean = (FeeBean) attribute;
            String s1 = feeBean.accountStatus;
            // This check uses accountStatus, while initFeeViews uses leaguerCreditStatus. The
            // discount row appears only for type 16; type 1 hides it, and types 0 and 17 leave its
            // visibility unchanged.
            if ("noJoin".equals(s1)) { //无会员开通资格
                discountLayout.setVisibility(View.GONE);
            } else if (tradeType == 1) {
                discountLayout.setVisibility(View.GONE);
            } else if (tradeType == 16) {
                discountLayout.setVisibility(View.VISIBLE);

                final long discountAvailableAmout = feeBean.discountAvailableAmout;

                // A zero or negative available amount shows the can-not-use text and disables the
                // row; this branch attaches no click listener.
                if (discountAvailableAmout <= 0) {
                    discountLayout.setEnabled(false);

                    canNotUseText.setVisibility(View.VISIBLE);
                    canUseText.setVisibility(View.INVISIBLE);
                    discountMoneyText.setVisibility(View.INVISIBLE);
                } else {
                    discountLayout.setEnabled(true);
                    canNotUseText.setVisibility(View.INVISIBLE);
                    canUseText.setVisibility(View.VISIBLE);
                    discountMoneyText.setVisibility(View.INVISIBLE);

                    // Captured at refresh time, so the dialog uses the params as they were when
                    // this view was last refreshed.
                    final long d0Params = feeBean.d0MerchantCreditParams;
                    discountLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A new dialog is built on every tap and stored in discountDialog,
                            // which the dismiss listener below reads.
                            discountDialog = new DiscountDialog(getActivity(), R.style.ios_dialog_Transparent_Theme);
                            discountDialog.show();

                            // The offered discount is the d0 params minus 100, capped at the
                            // available amount. For example, params 300 with 150 available give
                            // 200, capped to 150. Params of 100 or less give 0 and a disabled
                            // dialog.
                            long amount = d0Params - 100;
                            if (amount <= 0) {
                                //发送0
                                discountDialog.setDiscountInfo("0", AppUtils.formatCentsPlain(discountAvailableAmout), feeBean.discountEffectEndTime);
                                discountDialog.disable();
                            } else {
                                //优惠金额不能大于可用带下发金额
                                if (amount > discountAvailableAmout) amount = discountAvailableAmout;
                                final long usedAmount = amount; //最终使用的优惠金额
                                discountDialog.setDiscountInfo(AppUtils.formatCentsPlain(usedAmount), AppUtils.formatCentsPlain(discountAvailableAmout), feeBean.discountEffectEndTime);
                                // Preselects the discount currently applied, which is 0 unless an
                                // earlier dismissal since the last refresh set it.
                                discountDialog.selectAmount(discountAmount);
                                discountDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        String selectedAmount = discountDialog.getSelectedAmount();
                                        // Any selected text other than "0" sets discountAmount to
                                        // usedAmount and shows the selected text; "0" clears the
                                        // discount and restores the can-use state.
                                        if (!"0".equals(selectedAmount)) {
                                            discountMoneyText.setVisibility(View.VISIBLE);
                                            canUseText.setVisibility(View.INVISIBLE);
                                            canNotUseText.setVisibility(View.INVISIBLE);

                                            discountAmount = usedAmount;
                                            discountMoneyText.setText(getString(R.string.vip_open_text_20, selectedAmount));
                                        } else {
                                            discountAmount = 0;

                                            discountMoneyText.setVisibility(View.INVISIBLE);
                                            canUseText.setVisibility(View.VISIBLE);
                                            canNotUseText.setVisibility(View.INVISIBLE);

                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }
        } else {
            discountLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the device toasts appear only while the
        // fragment is started.
        appComponent.registerListener(deviceListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        appComponent.unregisterListener(deviceListener);
    }

    @Override
    public void onSubmit() {
        startTrade();
    }

    /**
     * A failed authority or idle check stops here, before the session or the amount is read.
     */
    private void startTrade() {

        if (!tradeChecker.checkTradeAuth(false))
            return;

        if (!tradeChecker.checkDeviceIdle()) {
            return;
        }

        Session2 session = uiLayer.getSession();

        long amount = amountKeypad.getAmount(); //分

        //第二费率限制
        if (tradeType == 17) {
            // A missing minimum reads as -1, so every amount passes; otherwise amounts below the
            // minimum are refused with a dialog. For example, a minimum of 10000 refuses an amount
            // of 9999. Only type 17 is checked.
            long mimPrice = Long.valueOf(session.getLong("d0SecondMinSettleAmount", -1));
            if (amount < mimPrice) {
                showMessage("此金额不符合及时付规则");
                return;
            }
        }

        startSwipe(amount, session);
    }

    /**
     * 选择交易类型之后调用的方法   更新优惠  vip 相关信息
     */
    @Override
    public void showTradeType(Integer type) {
        // The fee and discount views are redrawn after the base has stored the new type, because
        // both read tradeType.
        super.showTradeType(type);
        initFeeViews();
        refreshDiscountView();
    }

    private void startSwipe(long amount, Session2 session) {
        String amountStr = String.valueOf(amount);
        NorlemexLog.info(logTag, "amount:" + amountStr);

        // reqNo defaults to 1 when absent. DeviceType.appendData is a static field set to ksn
        // followed by reqNo; for example, ksn K1 with reqNo 7 gives K17.
        int reqNo = session.getInt("reqNo", 1);
        String ksn = session.getString("ksnNo");
        DeviceType.appendData = ksn + reqNo;
        NorlemexLog.info(logTag, "startSwipeCardActivity ---> ksn:" + ksn + "   reqNo:" + reqNo + "  DevConfig.appendData:" + DeviceType.appendData);

        // The new session carries the amount as a decimal string and receiptType under the
        // tradeOption key.
        Session2 transRecord2Session = SessionManager.newSession("SwipeCardActivity", 3000L);
        transRecord2Session.setAttribute("amount", amountStr);
        transRecord2Session.setAttribute("tradeOption", receiptType);
        Intent intent = new Intent(getLayerActivity(), SwipeCardActivity.class);
        // Started for the callback result: the signature comes back through onActivityResult.
        uiLayer.startCallbackActivity(intent);

        // Set after the launch, so submit stays disabled until ReceiptFragment's onActivityResult
        // clears the flag.
        swipeInProgress = true;
        updateSubmitState();
    }

    /**
     * Not cancelable, so only the OK button closes it.
     */
    private void showMessage(String err) {
        new AlertDialog.Builder(getActivity())
                .setTitle("提示")
                .setMessage(err)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        NorlemexLog.info(logTag, "onActivityResult --->  requestCode：" + requestCode + "  resultCode：" + resultCode);

        // Request REQUEST_CODE_CALLBACK with result 55457 refreshes the fee and discount views. Result 1 leaves
        // MainActivity when the returned component is CardOpenActivity.
        if (requestCode == UILayer.REQUEST_CODE_CALLBACK) {
            if (resultCode == 55457) {
                initFeeViews();
                refreshDiscountView();
            } else if (resultCode == 1) {
                if (data != null && data.getComponent() != null && CardOpenActivity.class.getName().equals(data.getComponent().getClassName())) {

                    // The canonical class names are compared, so a subclass of MainActivity does
                    // not match.
                    if (MainActivity.class.getCanonicalName().equals(uiLayer.activity.getClass().getCanonicalName())) {
                        NorlemexLog.debug(logTag, "当前处于MainActivity，需要跳转到CardOpenActivity，先完成HomeFragment切换");
                        exitPage();
                    }
                }

            }
        }

        // Always forwards to ReceiptFragment afterwards, so both levels see every result,
        // including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each callback keeps the adapter's default handling through super, then shows a toast.
     */
    private DeviceStateListenerAdapter deviceListener= new DeviceStateListenerAdapter() {
        @Override
        public void onConnectDevSuccess(DevInfo info) {
            super.onConnectDevSuccess(info);
            uiLayer.showToast("设备连接成功！");
        }

        @Override
        public void onLoseConnect() {
            super.onLoseConnect();
            uiLayer.showToast("连接已断开，请检查");
        }

        @Override
        public void onSearchTimeout() {
            super.onSearchTimeout();
            uiLayer.showToast("扫描结束，请开启您的设备");
        }
    };

    @Override
    public void onClick(View v) {
        // Base handling runs first. The go-to-open link loads member info and opens
        // VipOpenActivity only on success, otherwise it toasts the failure content. The fee link
        // and the member question both open the member help page.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.receipt_discount_go_to_open_tv:
                tradeChecker.loadVipInfo(true, new HttpClient.ResponseCallback<VipBean>(){
                    @Override
                    public void onSuccess(int unused, VipBean responseBody, Object... extraArgs) {
                        Intent intent = new Intent(getLayerActivity(), VipOpenActivity.class);
                        uiLayer.startActivity(intent);
                    }

                    @Override
                    public void onFailure(int statusCode, String content, int errorCode, Object... extraArgs) {
                        uiLayer.showToast(content);
                    }
                });
                break;
            case R.id.vip_open_receipt_vip_fee:
            case R.id.receipt_discount_vip_question:
                uiLayer.openHelpPage("会员规则说明", "member.html");
                break;
        }

    }


}
