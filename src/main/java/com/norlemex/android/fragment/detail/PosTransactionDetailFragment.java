/*
 * Shows the details of one POS transaction in read-only text views. newInstance stores the pay way
 * and transaction id as arguments. onViewCreated binds the views and disables the voucher link.
 * showDetail, reached through TransactionDetailView, fills every field and enables that link, and
 * a click on it opens VoucherActivity with the last bean shown and isTrade set to false.
 */
package com.norlemex.android.fragment.detail;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norlemex.android.bean.TransactionDetailBean;
import com.norlemex.android.swiper.R;
import com.norlemex.android.swiper.TransactionDetailActivity;
import com.norlemex.android.swiper.VoucherActivity;
import com.norlemex.android.ui.UIBaseFragment;
import com.norlemex.android.util.AppUtils;

/**
 * POS交易详情
 */

public class PosTransactionDetailFragment extends UIBaseFragment implements TransactionDetailView {
    private TextView merchantIdView;
    private TextView merchantNameView;
    private TextView receiptTypeView;
    private TextView transTimeView;
    private TextView batchNumberView;
    private TextView statusView;
    private TextView flowNumberView;
    private TextView deviceNumberView;
    private TextView cardNumberView;
    private TextView cardNumView;
    private TextView moneyView;
    private TextView invoiceView;
    private TextView settleView;

    /**
     * Last bean passed to showDetail and sent by the voucher click; it stays null until the first
     * showDetail call.
     */
    private TransactionDetailBean detail;

    /**
     * Packs payway and transId into the arguments bundle of a new instance.
     */
    public static Fragment newInstance(String payway, String transId) {
        Bundle args = new Bundle();
        args.putString("payway", payway);
        args.putString("transId", transId);
        Fragment fragment = new PosTransactionDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.pos_transaction_detail, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        merchantIdView = (TextView) view.findViewById(R.id.detail_merchant_id);
        merchantNameView = (TextView) view.findViewById(R.id.detail_merchant_name);
        receiptTypeView = (TextView) view.findViewById(R.id.detail_transaction_receipt_type_tv);
        transTimeView = (TextView) view.findViewById(R.id.detail_transaction_time);
        batchNumberView = (TextView) view.findViewById(R.id.detail_batch_number);
        flowNumberView = (TextView) view.findViewById(R.id.detail_flow_number);
        deviceNumberView = (TextView) view.findViewById(R.id.detail_device_number);
        cardNumberView = (TextView) view.findViewById(R.id.detail_card_number);
        cardNumView = (TextView) view.findViewById(R.id.detail_card_num);
        statusView = (TextView) view.findViewById(R.id.detail_status);
        moneyView = (TextView) view.findViewById(R.id.detail_transaction_money);
        settleView = (TextView) view.findViewById(R.id.detail_transaction_settle);

        invoiceView = (TextView) view.findViewById(R.id.detail_transaction_invoice);
        // Stays disabled until showDetail has stored a bean, so the voucher screen is not opened
        // without one.
        invoiceView.setEnabled(false);
        invoiceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), VoucherActivity.class);
                intent.putExtra("isTrade", false);
                intent.putExtra("extra_TRANSACTION", detail);
                uiLayer.startActivity(intent);
            }
        });
    }

    @Override
    public void showDetail(TransactionDetailBean detail) {
        // Must run after onViewCreated, because every view field is null before then, and the host
        // must be a TransactionDetailActivity, which supplies the pay-way name and the formatted
        // date and time.
        this.detail = detail;
        merchantIdView.setText(detail.merchantNo);
        merchantNameView.setText(detail.merchantName);
        String payWarName = ((TransactionDetailActivity) getActivity()).getPayWayName(detail.payWar);
        receiptTypeView.setText(payWarName);
        String formatTransDate = ((TransactionDetailActivity) getActivity()).formatDateTime(detail.transDate, detail.transTime);
        transTimeView.setText(formatTransDate);
        batchNumberView.setText(detail.batchNo);
        flowNumberView.setText(detail.voucherNo);
        cardNumberView.setText(detail.cardNoWipe);
        settleView.setText(detail.settleStatus);
        deviceNumberView.setText(detail.terminalNo);
        cardNumView.setText(detail.transType);
        statusView.setText(detail.transStatus);
        // The amount is formatted by AppUtils.formatCentsPlain and prefixed with the ￥ sign.
        String formatAmount = "￥" + AppUtils.formatCentsPlain(detail.amount);
        moneyView.setText(formatAmount);
        invoiceView.setEnabled(true);
    }
}
