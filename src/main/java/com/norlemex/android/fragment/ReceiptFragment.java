/*
 * Runs the payment-collection screen. The user types an amount on an on-screen keypad, picks a
 * settlement type in a bottom dialog when the account allows it, and submits to start the
 * card-swipe flow. Choices reach the next screen through named sessions. onActivityResult reads
 * what comes back and forwards a signature to the trading screen, resets after success, failure or
 * cancel, or stores a picked merchant type. The trading flag and the amount together decide
 * whether submit is enabled. Device connect and disconnect notices are toasted only between
 * onStart and onStop.
 */
package com.norlemex.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norlemex.android.constant.Constant;
import com.norlemex.android.http.Http;
import com.norlemex.android.http.Resp;
import com.norlemex.android.swiper.CardOpenActivity;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.QuickPayQuestionActivity;
import com.norlemex.android.swiper.QuickPaySupportDeviceActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.ReceiptTempActivity;
import com.norlemex.android.swiper.SelectMccActivity;
import com.norlemex.android.swiper.SwipeCardActivity;
import com.norlemex.android.swiper.TradingActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.Session2;
import com.norlemex.android.utils.InputAmountUtil;
import com.norlemex.android.utils.LocationUtils;
import com.norlemex.android.utils.Logger;
import com.norlemex.android.utils.SessionManager;
import com.norlemex.android.utils.StateCheck;
import com.norlemex.android.utils.Utils;
import com.norlemex.android.views.ProgressDialogBuilder;
import com.norlemex.config.DevConfig;
import com.norlemex.device.DevInfo;
import com.norlemex.manager.DeviceManager;
import com.norlemex.manager.IDeviceManager;
import com.norlemex.manager.SimpleNotifyListener;
import com.galterix.android.http.Request;

import java.util.HashMap;

public class ReceiptFragment extends UIBaseFragment implements View.OnClickListener, InputAmountUtil.OnAmountChangeListener {
    public static final String TAG = "ReceiptFragment";
    /**
     * True from the moment the swipe screen is launched until a success, failure or cancel result
     * comes back; while it is set, submit stays disabled.
     */
    private boolean trading;
    private InputAmountUtil inputAmount;
    private TextView submit;
    private ProgressDialogBuilder pd_loading;

    /**
     * Request code for the merchant-type picker; onActivityResult matches it together with a
     * result code of 100089 before reading the chosen type.
     */
    public static final int REQUEST_CODE_SELECT_MERCHANT_TYPE = 55455;
    public static final String SELECTED_MCC_ID = "selectedMccID";
    public static final String SELECTED_MCC_NAME = "selectedMccName";

    private TextView mSupportDeviceTv;
    private LinearLayout ll_amount_keys;

    /**
     * Settlement-type codes. The chosen one is stored in the swipe and signature sessions under
     * tradeType, and each of the first three has a title in mapOfTradeType.
     */
    public static final int TRADE_TYPE_T1 = 0x01;
    public static final int TRADE_TYPE_D0 = 0x10;
    public static final int TRADE_TYPE_D0_SECOND = 0x11;
    public static final int TRADE_TYPE_T1_VERIFICATION_CODE = 0xF0;
    public static final int TRADE_TYPE_JSF_VERIFICATION_CODE = 0xF0;
    /**
     * Title text per settlement type, rebuilt in onCreateView; switchTradeType only works with
     * keys present here.
     */
    private HashMap<Integer, String> mapOfTradeType;
    /**
     * Means no settlement type has been chosen yet; while tradeType holds it, trade() reopens the
     * choice dialog instead of charging.
     */
    public static final int TRADE_TYPE_UNKNOWN = 0x00;
    /**
     * -1 means no merchant type has been picked; the value is sent as-is to the picker and in the
     * trade sessions.
     */
    private int selectedMccID = -1;
    private int tradeType = TRADE_TYPE_UNKNOWN;
    private int clickIcon = 1;  //1--刷卡，2--快捷
    private Dialog choose_trade_type_dialog;
    private TextView choose_trade_type_dialog_cancel_tv;
    private StateCheck stateCheck;
    private TextView tv_merchant_type;
    private View mQuickTip;   //快捷消费的文案提示
    private TextView title;
    private TextView jishifu_limit;
    private UILayer ui;
    /**
     * The listener below is registered on this manager in onStart and removed in onStop.
     */
    private final IDeviceManager devManager = DeviceManager.getInstance();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The map and tradeType are reset each time the view is created, so a recreated view
        // starts with no settlement type chosen.
        mapOfTradeType = new HashMap<Integer, String>();
        mapOfTradeType.put(TRADE_TYPE_T1, "收款");
        mapOfTradeType.put(TRADE_TYPE_D0, "收款(及时付)");
        mapOfTradeType.put(TRADE_TYPE_D0_SECOND, "收款(及时付" + getString(R.string.d0_second_fee_rate) + "费率)");
        tradeType = TRADE_TYPE_UNKNOWN;
        //页面布局
        ui = uiLayer;
        View rootView = createView(R.layout.fragment_receipt, container, savedInstanceState);
        ui.setTitle("收款");
        ui.getBackBtnTextView().setText("返回");
        ui.getToolView().setImageResource(R.drawable.quick_pay_question);

        //初始化数据
        Session2 session = ui.getLoginSession();
        // Without a login session the user is signed off, and none of the views below are looked
        // up or wired.
        if (session == null) {
            ui.signoff();
            ui.toast(getResources().getString(R.string.login_timeout));
        } else {
            //选择商户类型
            tv_merchant_type = (TextView) rootView.findViewById(R.id.tv_merchant_type);
            selectedMccID = -1;
            // The perfectBill flag makes the merchant-type row clickable; the separate
            // perfectBillBlackStatus flag only decides whether the row is shown at all.
            boolean canSelectMerchantType = session.getBoolean("perfectBill", false);
            if (canSelectMerchantType) {
                tv_merchant_type.setText("请选择商户类型（选填）");
                tv_merchant_type.setOnClickListener(this);
            } else {
                tv_merchant_type.setEnabled(false);
            }
            boolean billBlackStatus = session.getBoolean("perfectBillBlackStatus", false);
            if (billBlackStatus) {
                tv_merchant_type.setVisibility(View.VISIBLE);
            } else {
                tv_merchant_type.setVisibility(View.GONE);
            }

            RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.main_receipt_layout_rl);
            ll_amount_keys = (LinearLayout) rootView.findViewById(R.id.ll_amount_keys);
            TextView amount = (TextView) rootView.findViewById(R.id.tv_receipt_amount);
            TextView unit = (TextView) rootView.findViewById(R.id.tv_receipt_unit);
            submit = (TextView) rootView.findViewById(R.id.tv_payment_submit);
            // The keypad helper reports changes through onAmountChange, which keeps submit's
            // enabled state in step with the typed amount.
            inputAmount = new InputAmountUtil(amount, unit, ll_amount_keys, this);
            submit.setOnClickListener(this);

            mQuickTip = rootView.findViewById(R.id.receipt_quick_pay_tip_lay);
            submit = (TextView) rootView.findViewById(R.id.tv_payment_submit);
            mSupportDeviceTv = (TextView) rootView.findViewById(R.id.support_device_model);
            trading = false;
            pd_loading = new ProgressDialogBuilder(getActivity());
            stateCheck = new StateCheck(ui, getActivity(), pd_loading);
            title = (TextView) rootView.findViewById(R.id.receipt_fragment_title_tv);
            // The in-page title is shown only when MainActivity is the host, though
            // switchTradeType still writes to it in other hosts.
            if (getActivity() instanceof MainActivity) {
                title.setVisibility(View.VISIBLE);
            }

            // Bank-card entry hides the quick-pay tip, the device list and the help icon, and
            // offers the settlement dialog right away. Quick-pay entry shows the supported-device
            // link and the help icon, plus the tip when the session's quick flag is set. Any other
            // icon value takes neither branch.
            if (clickIcon == Constant.ICON_BANK_CARD_CLICK) {   //刷卡
                ui.setTitle(R.string.title_fragment_receipt);
                submit.setText(R.string.receipt_sure);
                mQuickTip.setVisibility(View.GONE);
                mSupportDeviceTv.setVisibility(View.GONE);
                showChooseTradeTypeDialog();
                ui.getToolView().setVisibility(View.GONE);
            } else if (clickIcon == Constant.ICON_QUICK_PAY_CLICK) {  //快捷
                ui.setTitle(R.string.title_fragment_receipt_2);
                submit.setText(R.string.receipt_sure_2);
                mSupportDeviceTv.setVisibility(View.VISIBLE);
                mSupportDeviceTv.setOnClickListener(this);
                boolean quickPayCanFast = session.getBoolean("quick", false);
                if (quickPayCanFast) {
                    mQuickTip.setVisibility(View.VISIBLE);
                } else {
                    mQuickTip.setVisibility(View.GONE);
                }
                ui.getToolView().setOnClickListener(this);
            }

            jishifu_limit = (TextView) rootView.findViewById(R.id.receipt_jishifu_limit_tv);
            // When the device binding and sign-in checks pass, the settlement choice is offered
            // again. The dialog is reused and shown only if it isn't already showing, so this
            // doesn't stack a second one.
            if (stateCheck.checkBindDeviceSignedSiShenState(true)) {
                showChooseTradeTypeDialog();
            }
        }
        return rootView;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits the connect and disconnect toasts to
        // the time the fragment is started.
        devManager.register(listener);
    }

    @Override
    public void onStop() {
        super.onStop();
        devManager.unRegister(listener);
    }

    /**
     * Only a call made before onCreateView changes which layout branch runs; later calls change
     * just the clickIcon value sent to the swipe screen.
     */
    public void setClickIcon(int selection_id) {
        clickIcon = selection_id;
    }

    /**
     * Records the settlement type and sets it as both the page title and the bar title, with the
     * first two characters at 20sp and the rest at 17sp. For TRADE_TYPE_D0, the seven-character
     * text gets spans 0–2 and 2–7. The type must be a key of mapOfTradeType, whose texts all have
     * at least two characters. An open choice dialog is closed afterwards.
     */
    public void switchTradeType(Integer tradeType) {
        this.tradeType = tradeType;
        String tradeTypeText = mapOfTradeType.get(tradeType);
        SpannableStringBuilder ssb = new SpannableStringBuilder(tradeTypeText);
        ssb.setSpan(new AbsoluteSizeSpan(Utils.sp2px(20)), 0, 2,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new AbsoluteSizeSpan(Utils.sp2px(17)), 2, tradeTypeText.length(),
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        title.setText(ssb);
        ui.setTitle(ssb);

        if (choose_trade_type_dialog != null && choose_trade_type_dialog.isShowing()) {
            choose_trade_type_dialog.dismiss();
        }
    }

    /**
     * Asks the server for the collected total only when the session marks both t1AllPassed and
     * d0AllPassed; a missing session signs the user off instead.
     */
    private void fetchTotalAmount() {
        Session2 session = ui.getLoginSession();
        if (session == null) {
            ui.signoff();
            ui.toast(getResources().getString(R.string.login_timeout));
        } else {
            boolean t1AllPassed = session.getBoolean("t1AllPassed", false);
            if (t1AllPassed) {
                boolean d0AllPassed = session.getBoolean("d0AllPassed", false);
                if (d0AllPassed) {
                    //获取已收款的总金额
                    doRequestForD0();
                }
            }
        }
    }

    /**
     * A single field instance, so onStop unregisters the same object that onStart registered.
     */
    private SimpleNotifyListener listener = new SimpleNotifyListener() {
        @Override
        public void onConnectDevSuccess(DevInfo dev) {
            super.onConnectDevSuccess(dev);
            ui.toast("设备连接成功！");
        }

        @Override
        public void onLoseConntect() {
            super.onLoseConntect();
            ui.toast("连接已断开，请检查");
        }
    };


    private void showChooseTradeTypeDialog() {
        //可使用及时付时弹窗选择结算方式，否则直接走T1
        if (stateCheck.checkJSFState() || stateCheck.checkJSFStateTep2() ) {
            // Built once and then kept. It sits at the bottom at full width and can't be cancelled
            // by back or an outside touch, so the user must pick a type or press cancel, which
            // leaves via backToStarter. Only the T1 and D0 options stay visible.
            if (choose_trade_type_dialog == null) {
                Logger.i("wjl", "准备弹出窗口");
                choose_trade_type_dialog = new Dialog(getActivity(), R.style.receiptDialog);
                Window window = choose_trade_type_dialog.getWindow();
                WindowManager.LayoutParams lp;
                choose_trade_type_dialog.setContentView(R.layout.dialog_receipt_select_jiesuan_type);
                choose_trade_type_dialog_cancel_tv = (TextView) window.findViewById(R.id.choose_trade_type_dialog_cancel_tv);

                TextView tv_msg_type_all = (TextView) window.findViewById(R.id.tv_msg_type_all);
                tv_msg_type_all.setVisibility(View.GONE);
                TextView tv_t1 = (TextView) window.findViewById(R.id.tv_msg_type_t1);
                TextView tv_d0 = (TextView) window.findViewById(R.id.tv_msg_type_d0);
                TextView tv_d0_second = (TextView) window.findViewById(R.id.tv_msg_type_d0_second);
                tv_d0_second.setVisibility(View.GONE);

                tv_t1.setOnClickListener(this);
                tv_d0.setOnClickListener(this);
                tv_d0_second.setOnClickListener(this);
                choose_trade_type_dialog_cancel_tv.setOnClickListener(this);
                window.setGravity(Gravity.BOTTOM);

                lp = window.getAttributes();
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                choose_trade_type_dialog.setCancelable(false);
            }

            if (!choose_trade_type_dialog.isShowing()) {
                choose_trade_type_dialog.show();
            }
            Logger.i("wjl", "弹出了吗？？ ti d0");
        } else {
            switchTradeType(TRADE_TYPE_T1);
        }
    }

    /**
     * One handler serves both the page views and the dialog options; the three option ids go to
     * switchTradeType, which also closes the dialog.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.choose_trade_type_dialog_cancel_tv:
                backToStarter();
                break;
            case R.id.tv_merchant_type:
                Intent intent = new Intent(getActivity(), SelectMccActivity.class);
                intent.putExtra(SELECTED_MCC_ID, selectedMccID);
                // The current title text is passed under backBtnText to the opened screen.
                intent.putExtra("backBtnText", ui.getTitle().getText().toString());
                startActivityForResult(intent, REQUEST_CODE_SELECT_MERCHANT_TYPE);

                break;
            case R.id.support_device_model:
                Intent intentSupport = new Intent(getActivity(), QuickPaySupportDeviceActivity.class);
                intentSupport.putExtra("backBtnText", ui.getTitle().getText().toString());
                ui.startActivity(intentSupport);
                break;
            case R.id.tv_payment_submit:
                Logger.i(TAG, "tv_payment_submit");
                trade();
                break;
            case R.id.title_action_tool:
                Intent intent1 = new Intent(getActivity(), QuickPayQuestionActivity.class);
                intent1.putExtra("backBtnText", ui.getTitle().getText().toString());
                ui.startActivity(intent1);
                break;
            case R.id.tv_msg_type_t1:
                switchTradeType(TRADE_TYPE_T1);
                break;
            case R.id.tv_msg_type_d0:
                switchTradeType(TRADE_TYPE_D0);
                break;
            case R.id.tv_msg_type_d0_second:
                switchTradeType(TRADE_TYPE_D0_SECOND);
                break;
        }
    }

    /**
     * Closes any open choice dialog, then leaves in the way the host allows: a back press in
     * ReceiptTempActivity, the home tab in MainActivity, and nothing more in any other host.
     */
    private void backToStarter() {
        if (choose_trade_type_dialog != null && choose_trade_type_dialog.isShowing()) {
            choose_trade_type_dialog.dismiss();
        }
        if (getActivity() instanceof ReceiptTempActivity) {
            getActivity().onBackPressed();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).clickHomeTab();
        }
    }

    /**
     * The checks run in order, and any failure stops the trade: login session, device binding and
     * sign-in, chosen settlement type, non-zero amount, the D0-second minimum, then device state.
     * Only after all of them pass does the swipe screen open.
     */
    private void trade() {
        Session2 session = ui.getLoginSession();
        if (session == null) {
            ui.toast(R.string.you_have_lost_connect_please_reload_again);
            ui.signoff();
            return;
        }

        boolean isPassed = stateCheck.checkBindDeviceSignedSiShenState(true);

        if (isPassed) {
            if (tradeType == TRADE_TYPE_UNKNOWN) {
                showChooseTradeTypeDialog();
                return;
            }

            long amount = inputAmount.getAmount();
            if (amount == 0) {
                ui.toast("请输入金额");
                return;
            }
            //金额小于及时付最低结算金额时提示；反之，继续刷卡；
            if (tradeType == TRADE_TYPE_D0_SECOND) {
                // A missing minimum reads as -1, so any positive amount passes. With a minimum of
                // 10000, an amount of 5000 shows the rule dialog and stops.
                Long d0SecondFloorLevel = session.getLong("d0SecondMinSettleAmount", -1);
                if (amount < d0SecondFloorLevel) {
                    showAmountIllegalDialog("此金额不符合及时付规则");
                    return;
                }
            }
            if (!stateCheck.checkDeviceState()) {
                return;
            }
            startSwipeCardActivity(amount, session);
        }
    }

    private void startSwipeCardActivity(long amount, Session2 loginSession) {
        String cash = String.valueOf(amount);
        Logger.i(TAG, "amount:" + cash);
        int reqNo = loginSession.getInt("reqNo", 1);
        String ksn = loginSession.getString("ksnNo");
        Logger.e("4testCheckSum", getClass().getSimpleName() + "-------   startSwipeCardActivity   ksn:" + ksn + "   reqNo:" + reqNo);
        // appendData is the ksn string followed by the decimal reqNo, and a missing reqNo reads as
        // 1; for example, ksn K1 with reqNo 3 gives K13.
        DevConfig.appendData = ksn + reqNo;
        Logger.e("4testCheckSum", getClass().getSimpleName() + "-------   startSwipeCardActivity  appendData:" + DevConfig.appendData);

        // The swipe screen receives its inputs through this named session rather than intent
        // extras, and the amount goes in as a decimal string.
        Session2 session = SessionManager.newSession("SwipeCardActivity", 3000);
        session.put("amount", cash);
        session.put("tradeType", tradeType);
        session.put("mccId", selectedMccID);
        session.put("clickIcon", clickIcon);

        Intent intent = new Intent(getContext(), SwipeCardActivity.class);
        ui.startCallbackActivity(intent);

        // Marking the trade as running disables submit until onActivityResult clears the flag, so
        // a second tap can't start another trade meanwhile.
        trading = true;
        onSubmitStateChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.i(getClass().getSimpleName(), "onActivityResult -----------------  requestCode：" + requestCode + "  resultCode：" + resultCode);
        //Activity.RESULT_CANCELED = 0；用户取消 Activity.RESULT_OK=-1;正常返回
        if (requestCode == UILayer.REQUEST_CODE_CALLBACK) {
            // On success, a non-empty signature plus an existing SignatureActivity session
            // forwards the trade to TradingActivity and returns early. In that case trading stays
            // true and submit stays disabled.
            if (resultCode == Activity.RESULT_OK) {
                String signatureBitmap = data.getStringExtra("sign_bitmap");
                Logger.e(TAG, getClass().getSimpleName() + "  onActivityResult,   tradeType: " + tradeType);
                if (!TextUtils.isEmpty(signatureBitmap)) {
                    Session2 session = SessionManager.getSession("SignatureActivity");
                    if (session != null) {
                        session.put("signature", signatureBitmap);
                        session.put("tradeType", tradeType);
                        session.put("mccId", selectedMccID);
                        Intent intent_trading = new Intent(getContext(), TradingActivity.class);
                        ui.startCallbackActivity(intent_trading);
                        return;
                    }
                }
                // Without a forwarded signature, the tradeResult extra decides. Success clears the
                // amount and leaves the screen. Failure resets the settlement type and offers the
                // choice again. A missing or other value leaves trading as it is.
                int tradeResult = data.getIntExtra("tradeResult", TRADE_RESULT_UNKNOWN);
                switch (tradeResult) {
                    case TRADE_RESULT_SUCC:
                        trading = false;
                        inputAmount.clearAmount();
                        backToStarter();
                        return;
                    case TRADE_RESULT_FAIL:
                        trading = false;
                        /**交易失败    电子签名也需要可以重新选择结算方式*/
                        tradeType = TRADE_TYPE_UNKNOWN;
                        showChooseTradeTypeDialog();
                        break;
                    default:
                        break;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // A cancel is handled like a failure. If the result carries a msg extra, it is
                // toasted and the method returns after refreshing submit, skipping the super call.
                Logger.d(TAG, getClass().getSimpleName() + "   onActivityResult回调   结果:RESULT_CANCELED");
                trading = false;
                /**交易失败    电子签名也需要可以重新选择结算方式*/
                tradeType = TRADE_TYPE_UNKNOWN;
                showChooseTradeTypeDialog();
                if (data != null) {//交易得到结果回调
                    String msg = data.getStringExtra("msg");
                    if (msg != null) {
                        ui.toast(msg);
                        onSubmitStateChanged();
                        return;
                    }
                }
            } else  //当前处于MainActivity，需要跳转到CardOpenActivity，先完成HomeFragment切换
                if (resultCode == Activity.RESULT_FIRST_USER && data != null && CardOpenActivity.class.getName().equals(data.getComponent().getClassName()) && MainActivity.class.getCanonicalName().equals(ui.activity.getClass().getCanonicalName())) {
                    Logger.d(TAG, "当前处于MainActivity，需要跳转到CardOpenActivity，先完成HomeFragment切换");
                    backToStarter();
                }
            //获取商户类型名和mcc码
        } else if (requestCode == REQUEST_CODE_SELECT_MERCHANT_TYPE && resultCode == 100089) {
            selectedMccID = data.getIntExtra(SELECTED_MCC_ID, -1);
            tv_merchant_type.setText(data.getStringExtra(SELECTED_MCC_NAME));
        }
        // Every branch that doesn't return early reaches this, so submit reflects the updated
        // trading flag and amount.
        onSubmitStateChanged();
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Values of the tradeResult extra read in onActivityResult; UNKNOWN is also the default when
     * the extra is absent.
     */
    public static final int TRADE_RESULT_UNKNOWN = 0;
    public static final int TRADE_RESULT_SUCC = 1;
    public static final int TRADE_RESULT_FAIL = 2;

    @Override
    public void onAmountChange(long amount) {
        onSubmitStateChanged();
    }

    /**
     * Submit is enabled only when the amount is above zero and no trade is running. Amount 0
     * disables it, amount 500 with trading true disables it, and amount 500 with trading false
     * enables it.
     */
    protected void onSubmitStateChanged() {
        if (inputAmount.getAmount() > 0 && !trading) {
            submit.setEnabled(true);
        } else {
            submit.setEnabled(false);
        }
    }


    /**
     * A notice that can't be cancelled. Its one button opens the system location settings only
     * when LocationUtils reports location as off; otherwise pressing it just closes the dialog.
     */
    private void consumeFailureAlert(String errMsg) {
        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(errMsg).setPositiveButton("检查设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!LocationUtils.getInstance().isEnable()) {
                    Intent locationIntent = new Intent("android.settings.LOCATION_SOURCE_SETTINGS");
                    locationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(locationIntent);
                }
            }
        }).setCancelable(false).show();
    }

    /**
     * Can't be cancelled by back or an outside touch, so the user must press the confirm button to
     * close it.
     */
    private void showAmountIllegalDialog(String message) {
        new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(message).setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).setCancelable(false).show();
    }

    /**
     * Asynchronous call. On success, the merchantAccount value is formatted by
     * Utils.amountLong2StrComma and shown with a 元 suffix; errors leave that text unchanged.
     */
    private void doRequestForD0() {
        Http http = new Http("/transD0Amount.action", true, true);
        http.setDebug(false);
        http.autoCompleteParam(getActivity());
        http.asyncRequest(new Request.ResponseListener<Resp>() {
            @Override
            public void onResp(int code, Resp resp, Object... extras) {
                if (resp.success) {
                    long amount = resp.json.getLong("merchantAccount");
                    jishifu_limit.setText(Utils.amountLong2StrComma(amount) + "元");
                }
            }

            @Override
            public void onErr(int code, String errMsg, int errCode, Object... extras) {
            }
        });
    }
}
