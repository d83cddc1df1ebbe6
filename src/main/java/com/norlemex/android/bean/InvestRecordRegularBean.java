package com.norlemex.android.bean;

/**
 * One row of the payment records, under the name PaymentRecordCurrentFragment uses: the same row as
 * {@link InvestRecordCurrentBean}.
 */
public class InvestRecordRegularBean extends InvestRecordCurrentBean {
}
