/*
 * Base for the receipt screens: it inflates the shared layout, drives an amount keypad, and lets
 * the user pick a trade type and an optional merchant type. It turns activity results into either
 * a hand-off to TradingActivity or a reset of the screen. Subclasses supply setupViews for their
 * own widgets and onSubmit to start the trade. tradeType, the selected MCC ids, swipeInProgress
 * and the keypad amount together decide whether submit is enabled and what is passed on. A submit
 * tap with no trade type chosen opens the type dialog instead of submitting.
 */
package com.norlemex.android.fragment.receipt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlemex.android.bean.SystemMccBean;
import com.norlemex.android.dialog.ReceiptTypeDialog;
import com.norlemex.android.swiper.MainActivity;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.ReceiptTempActivity;
import com.norlemex.android.swiper.SelectMccActivity;
import com.norlemex.android.swiper.TradingActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.util.AmountKeypad;
import com.norlemex.android.util.AppUtils;
import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.Session2;
import com.norlemex.android.util.SessionManager;
import com.norlemex.android.util.StateChecker;
import com.norlemex.android.views.LoadingDialog;

import java.util.HashMap;

/**
 * 收款界面基类
 */
public abstract class ReceiptFragment extends UIBaseFragment implements View.OnClickListener, AmountKeypad.AmountListener {

    public static final String TAG = ReceiptFragment.class.getSimpleName();

    /**
     * Reports each change back through onAmountChanged, because this fragment is passed in as its
     * listener.
     */
    protected AmountKeypad amountKeypad;

    protected TextView submitButton;

    protected TextView titleText;

    /**
     * Created in onCreateView before setupViews runs and then handed to tradeChecker.
     */
    protected LoadingDialog progressDialog;

    /**
     * Assigned only after setupViews returns; the showReceiptTypeDialog call that
     * TradeReceiptFragment posts runs after onCreateView has returned, by which time this field is
     * set.
     */
    protected StateChecker tradeChecker;

    protected TextView merchantTypeView;

    /**
     * True from the moment a swipe activity is launched until its result comes back; while it is
     * true, updateSubmitState keeps submit disabled.
     */
    protected boolean swipeInProgress;

    /**
     * 选择的mcc的id
     */
    protected String selectedMccId;

    /**
     * mcc对应的商户编号
     */
    protected String selectedMccSystemId;

    /**
     * 选用的优惠金额
     */
    public long discountAmount = 0;
    /**
     * 0：未选择   1：收款     16：收款（及时付）   17：收款（及时付，第二费率）
     */
    protected int tradeType = 0;
    /**
     * Passed on as tradeOption in the swipe session and as receiptType in the signature session;
     * the value 4 is sent to the MCC picker as isUnionPay true.
     */
    protected int receiptType = 1;

    /**
     * Loaded from the session's perfectBill flag in TradeReceiptFragment; after each amount change
     * it decides whether the merchant-type prompt is restored or the row is disabled.
     */
    protected boolean perfectBillEnabled = false;

    protected boolean perfectBillBlacklisted = false;

    /**
     * Maps trade type codes to title text; only keys 1, 16 and 17 have labels, and each label
     * begins with the two characters that showTradeType enlarges.
     */
    private HashMap<Integer, String> tradeTypeLabels;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no session, the view is returned after a relogin request, and none of the setup
        // below runs, so every view field stays null.
        View view = createView(R.layout.fragment_receipt, container, savedInstanceState);
        if (uiLayer.getSession() == null) {
            uiLayer.relogin();
            uiLayer.showToast(getResources().getString(R.string.login_timeout));
        } else {
            // The order matters: views must exist before the trade state and setupViews, and
            // setupViews runs before tradeChecker is created.
            initViews(view);
            initTradeState();
            progressDialog = new LoadingDialog(getActivity());
            setupViews(view);

            tradeChecker = new StateChecker(uiLayer, getActivity(), progressDialog);
            if (!tradeChecker.checkTradeAuth(false)) {
                // 仅执行检查，结果不做处理
            }
        }

        return view;
    }

    private void initViews(View view) {
        titleText = (TextView) view.findViewById(R.id.receipt_fragment_title_tv);

        merchantTypeView = (TextView) view.findViewById(R.id.tv_merchant_type);
        // Starts disabled; TradeReceiptFragment enables it when perfectBill is on.
        merchantTypeView.setEnabled(false);
        merchantTypeView.setOnClickListener(this);

        LinearLayout amountLayout = (LinearLayout) view.findViewById(R.id.ll_amount_keys);
        TextView amountText = (TextView) view.findViewById(R.id.tv_receipt_amount);
        TextView amountUnitText = (TextView) view.findViewById(R.id.tv_receipt_unit);
        amountKeypad = new AmountKeypad(amountText, amountUnitText, amountLayout, this);
        // 提交按钮
        submitButton = (TextView) view.findViewById(R.id.tv_payment_submit);
        submitButton.setOnClickListener(this);
    }

    private void initTradeState() {
        selectedMccId = null;
        selectedMccSystemId = null;
        swipeInProgress = false;
        // 0 means no type chosen, which makes the first submit tap open the type dialog.
        tradeType = 0;

        tradeTypeLabels = new HashMap<>();
        tradeTypeLabels.put(1, "收款");
        tradeTypeLabels.put(16, "收款(及时付)");
        tradeTypeLabels.put(17, "收款(及时付" + getString(R.string.d0_second_fee_rate) + "费率" + ")");

        NorlemexLog.info("dev", "selectedMccID :" + selectedMccId + "  selectedMccSystemID" + selectedMccSystemId);

    }

    protected abstract void setupViews(View view);

    public void setReceiptType(int receiptType) {
        this.receiptType = receiptType;
    }

    /**
     * Stores the type and shows its label in both the fragment title and the layer title. The
     * first two characters are drawn at 20dp and the rest at 17dp; for type 16, 收款(及时付) gets 20dp
     * on 收款 and 17dp on the remaining five characters.
     */
    public void showTradeType(Integer type) {
        tradeType = type;
        String title = tradeTypeLabels.get(type);

        SpannableStringBuilder spBuilder = new SpannableStringBuilder(title);
        spBuilder.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(20.0F)), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spBuilder.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(17.0F)), 2, title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        titleText.setText(spBuilder);
        uiLayer.setTitleText(spBuilder);
    }

    private ReceiptTypeDialog receiptTypeDialog;

    /**
     * When neither the D0 nor the agency popup is required, type 1 is applied directly and no
     * dialog appears. Otherwise the dialog is created once, with its listener, and shown unless it
     * is already showing or the fragment is detached.
     */
    public void showReceiptTypeDialog() {

        if (tradeChecker.shouldShowD0Popup() || tradeChecker.shouldShowAgencyPopup()) {
            if (receiptTypeDialog == null) {
                receiptTypeDialog = new ReceiptTypeDialog();
                receiptTypeDialog.setListener(receiptTypeListener);
            }
        } else {
            showTradeType(1);
            return;
        }

        if (receiptTypeDialog.isDialogShowing() || isDetached()) {
            return;
        }
        receiptTypeDialog.show(getActivity().getFragmentManager(), ReceiptTypeDialog.class.getName());
    }


    /**
     * The t1 choice maps to type 1 and the d0 choice to type 16; any other id leaves tradeType
     * unchanged.
     */
    private ReceiptTypeDialog.ReceiptTypeListener receiptTypeListener = new ReceiptTypeDialog.ReceiptTypeListener() {
        @Override
        public void onTypeSelected(int checkType) {

            switch (checkType) {
                case R.id.tv_msg_type_t1:
                    showTradeType(1);
                    break;
                case R.id.tv_msg_type_d0:
                    showTradeType(16);
                    break;
            }
        }

        @Override
        public void onCancel() {
            // Both exit steps run: first the host-specific exit, then closing the layer page.
            exitPage();
            uiLayer.closePage();
        }
    };

    /**
     * Under ReceiptTempActivity it backs out and closes the page; under MainActivity it switches
     * to the home tab; any other host does nothing.
     */
    public void exitPage() {
        if (getActivity() instanceof ReceiptTempActivity) {
            getActivity().onBackPressed();
            uiLayer.closePage();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).clickHomeTab();
        }

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.tv_merchant_type:

                // An amount must be entered first, because it is sent to the picker under the
                // "amount" key.
                long merchantAmount = amountKeypad.getAmount();
                if (merchantAmount == 0) {
                    uiLayer.showToastRes(R.string.please_input_money_first);
                    return;
                }

                Intent intent = new Intent(getActivity(), SelectMccActivity.class);
                // 回调的时候 返回 mccID  用于代表当前的选中item
                intent.putExtra("selectedMccID", selectedMccId);
                intent.putExtra("slectedMccSystemID", selectedMccSystemId);
                // 如果是 是否是d0 则为 true 否则 为false
                boolean isDNTrans = false;
                if (tradeType == 16) {
                    isDNTrans = true;
                }
                intent.putExtra("isDnTrans", isDNTrans);
                // A receiptType of 4 is sent as isUnionPay true; every other value sends false.
                intent.putExtra("isUnionPay", receiptType == 4);
                intent.putExtra("backBtnText", uiLayer.getBackBtnTextView().getText().toString());
                intent.putExtra("amount", merchantAmount);

                // The reply is read under the same request code in onActivityResult, but only when
                // its result code is not OK.
                uiLayer.startActivityForResult(intent, 55455);
                break;

            case R.id.tv_payment_submit:
                if (uiLayer.getSession() == null) {
                    uiLayer.showToastRes(R.string.you_have_lost_connect_please_reload_again);
                    uiLayer.relogin();
                    return;
                }

                // The checks run in order (session, trade type, amount), and onSubmit runs only
                // when all three pass.
                if (tradeType == 0) {
                    showReceiptTypeDialog();
                    return;
                }

                long amount = amountKeypad.getAmount();
                if (amount == 0) {
                    uiLayer.showToast("请输入金额");
                    return;
                }

                onSubmit();

                break;

        }
    }

    protected abstract void onSubmit();

    /**
     * Each amount change re-evaluates submit and clears both selected MCC ids, so a merchant type
     * must be picked again. With perfectBill on, the prompt text and listener are restored but the
     * enabled state is left as it was; with it off, the row is disabled.
     */
    @Override
    public void onAmountChanged(long amount) {
        updateSubmitState();

        if (perfectBillEnabled) {
            merchantTypeView.setText("请选择商户类型（选填）");
            merchantTypeView.setOnClickListener(this);
        } else {
            merchantTypeView.setEnabled(false);
        }
        selectedMccId = null;
        selectedMccSystemId = null;
    }

    /**
     * Submit is enabled only when the amount is above zero and no swipe is running; an amount of 0
     * or swipeInProgress true both disable it.
     */
    protected void updateSubmitState() {
        if (amountKeypad.getAmount() > 0 && !swipeInProgress) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();

        // Closes a dialog that is still showing when the fragment detaches.
        if (receiptTypeDialog != null && receiptTypeDialog.isDialogShowing()) {
            receiptTypeDialog.dismiss();
        }
    }

    /**
     * There are three branches: OK results (a signature or a trade result), cancellations from
     * anything other than the MCC picker, and all other results of the MCC picker request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Activity.RESULT_OK == resultCode) {
            String source = data.getStringExtra("sign_bitmap");
            NorlemexLog.error(TAG, getClass().getSimpleName() + "  onActivityResult,   tradeType: " + tradeType);

            // A non-empty signature is stored in the SignatureActivity session along with the
            // current trade state, and TradingActivity is started. The return skips both
            // updateSubmitState and the super call.
            if (!TextUtils.isEmpty(source)) {
                // 进入到 交易 收据界面
                Session2 session2 = SessionManager.getSession("SignatureActivity");
                if (session2 != null) {
                    session2.setAttribute("signature", source);
                    session2.setAttribute("tradeType", tradeType);
                    session2.setAttribute("mccId", selectedMccId);
                    session2.setAttribute("mccSystemId", selectedMccSystemId);
                    session2.setAttribute("receiptType", receiptType);
                    session2.setAttribute("discountAmount", discountAmount);
                    // 展示优惠信息的  position  本场景 不展示 则为 -1
                    session2.setAttribute("preferential_type",-1);

                    uiLayer.startCallbackActivity(new Intent(getLayerActivity(), TradingActivity.class));
                    return;
                }
            }

            // 对swipeCardActivity 的回调直接返回交易结果
            switch (data.getIntExtra("tradeResult", 0)) {
                // tradeResult values 0, 1 and 2 all reset the keypad and leave the page, and a
                // missing extra reads as 0, so it does the same. Other values only fall through to
                // updateSubmitState.
                case 0:
                case 1:
                case 2:
                    swipeInProgress = false;
                    amountKeypad.reset();
                    exitPage();
                    break;
            }
        } else if (Activity.RESULT_CANCELED == resultCode && requestCode != 55455) {
            NorlemexLog.debug(TAG, getClass().getSimpleName() + "   onActivityResult回调   结果:RESULT_CANCELED");
            // 标记 swipe进行中 为 false
            swipeInProgress = false;

            // Resetting tradeType to 0 forces a new type choice. showReceiptTypeDialog may set
            // type 1 directly when no popup is required.
            tradeType = 0;
            showReceiptTypeDialog();

            // 对swipeCardActivity 的回调 返回取消 吐司
            if (data != null) {
                String msg1 = data.getStringExtra("msg");
                // When a message is present it is shown, submit is re-evaluated, and the method
                // returns before the super call; without one, execution continues to
                // updateSubmitState and super.
                if (msg1 != null) {
                    uiLayer.showToast(msg1);
                    updateSubmitState();
                    return;
                }
            }
        } else if (requestCode == 55455) {

            if (data != null) {
                selectedMccId = data.getStringExtra("selectedMccID");
                merchantTypeView.setText(data.getStringExtra("selectedMccName"));
                SystemMccBean.ListBean listBean = (SystemMccBean.ListBean) data.getSerializableExtra("listBean");
                if (listBean != null) {

                    // A returned listBean overrides the displayed name with the acquirer merchant
                    // name and supplies the system id; without it, selectedMccSystemId keeps its
                    // previous value.
                    selectedMccSystemId = listBean.acqMerchantNo;
                    merchantTypeView.setText(listBean.acqMerchantName);
                }
            }
            return;
        }

        // Reached by OK results that were not handed to TradingActivity and by cancellations that
        // carry no message.
        updateSubmitState();


        super.onActivityResult(requestCode, resultCode, data);
    }


}
