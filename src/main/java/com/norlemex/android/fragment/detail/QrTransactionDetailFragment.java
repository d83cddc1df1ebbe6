/*
 * Shows the details of one scan-code transaction. newInstance stores the pay way and transaction
 * id as arguments. onViewCreated binds the views and reads payway, and only unionPay reveals the
 * electric layout and wires a voucher link that starts disabled. showDetail stores the bean, fills
 * the fields and enables the link if it exists, and a click on it opens VoucherActivity with that
 * bean and isTrade set to false.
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
 * 扫码交易详情
 */

public class QrTransactionDetailFragment extends UIBaseFragment implements TransactionDetailView {
    private TextView merchantIdView;
    private TextView merchantNameView;
    private TextView receiptTypeView;
    private TextView transTimeView;
    private TextView terminalNumberView;
    private TextView transTypeView;
    private TextView statusView;
    private TextView moneyView;
    /**
     * Stays null unless payway is unionPay, which is why showDetail checks it before enabling.
     */
    private TextView invoiceView;
    private TextView settleView;
    private View electricLayout;
    private TextView transCodeView;

    /**
     * Last bean passed to showDetail; the voucher click sends it.
     */
    private TransactionDetailBean detail;

    /**
     * Packs payway and transId into the arguments bundle; onViewCreated later reads payway back.
     */
    public static Fragment newInstance(String payway, String transId) {
        Bundle args = new Bundle();
        args.putString("payway", payway);
        args.putString("transId", transId);
        Fragment fragment = new QrTransactionDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return createView(R.layout.activity_transaction_scan_detail, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        merchantIdView = (TextView) view.findViewById(R.id.detail_scan_merchant_id);
        merchantNameView = (TextView) view.findViewById(R.id.detail_scan_merchant_name);
        receiptTypeView = (TextView) view.findViewById(R.id.detail_scan_transaction_receipt_type_tv);
        transTimeView = (TextView) view.findViewById(R.id.detail_scan_transaction_time);
        terminalNumberView = (TextView) view.findViewById(R.id.detail_scan_terminal_number);
        transTypeView = (TextView) view.findViewById(R.id.detail_scan_trans_type);
        statusView = (TextView) view.findViewById(R.id.detail_scan_status);
        moneyView = (TextView) view.findViewById(R.id.detail_scan_transaction_money);
        transCodeView = (TextView) view.findViewById(R.id.detail_scan_transaction_code);
        settleView = (TextView) view.findViewById(R.id.detail_scan_transaction_settle);
        electricLayout = view.findViewById(R.id.transaction_scan_electric_lay);
        // Relies on the arguments bundle that newInstance sets.
        Bundle bundle = getArguments();
        String payWay = bundle.getString("payway");
        // The constant is compared first, so a missing payway takes the non-unionPay path and the
        // layout keeps its XML visibility.
        if ("unionPay".equals(payWay)) {
            electricLayout.setVisibility(View.VISIBLE);

            invoiceView = (TextView) view.findViewById(R.id.detail_transaction_invoice);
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
    }

    @Override
    public void showDetail(TransactionDetailBean detail) {
        // Must run after onViewCreated, and the host must be a TransactionDetailActivity for the
        // pay-way name and the date and time formatting.
        this.detail = detail;
        merchantIdView.setText(detail.merchantNo);
        merchantNameView.setText(detail.merchantName);
        String payWarName = ((TransactionDetailActivity) getActivity()).getPayWayName(detail.payWar);
        receiptTypeView.setText(payWarName);
        String formatTransDate = ((TransactionDetailActivity) getActivity()).formatDateTime(detail.transDate, detail.transTime);
        transTimeView.setText(formatTransDate);
        transCodeView.setText(detail.transNo);
        settleView.setText(detail.settleStatus);
        terminalNumberView.setText(detail.terminalNo);
        transTypeView.setText(detail.transType);
        statusView.setText(detail.transStatus);
        // The amount is formatted by AppUtils.formatCentsPlain and prefixed with the ￥ sign.
        String formatAmount = "￥" + AppUtils.formatCentsPlain(detail.amount);
        moneyView.setText(formatAmount);

        if (invoiceView != null) {
            invoiceView.setEnabled(true);
        }
    }
}
