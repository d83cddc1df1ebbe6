package com.norlemex.android.adapter;

import com.norlemex.android.bean.TransactionDetailBean;

import java.math.BigDecimal;

/**
 * One card transaction of the one-day bill list (/queryTrans.action). It is the slip's
 * TransactionDetailBean too: VoucherActivity reads the bean the list hands it.
 */
public class Transaction extends TransactionDetailBean {

    /** As the list shows them: amount in yuan text, time "yyyy-MM-dd HH:mm:ss". */
    private String amountText;
    private String dateTime;
    private String respNo;
    private String respCode;
    private String currency;
    private String cardTail;
    private boolean d0;
    private boolean secPay;

    public void setTransType(String transType) {
        this.transType = transType;
    }

    public void setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
    }

    public void setMerchantNo(String merchantNo) {
        this.merchantNo = merchantNo;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getAmount() {
        return amountText;
    }

    /** Yuan text ("12.00"); the slip's amount is in cents. */
    public void setAmount(String amount) {
        this.amountText = amount;
        this.amount = new BigDecimal(amount).movePointRight(2).longValue();
    }

    public String getTransTime() {
        return dateTime;
    }

    /** "yyyy-MM-dd HH:mm:ss": the slip prints the date and the time apart. */
    public void setTransTime(String transTime) {
        this.dateTime = transTime;
        this.transDate = transTime.split(" ")[0];
        this.transTime = transTime.split(" ")[1];
    }

    public String getCardNoWipe() {
        return cardNoWipe;
    }

    public void setCardNoWipe(String cardNoWipe) {
        this.cardNoWipe = cardNoWipe;
    }

    public void setRespNo(String respNo) {
        this.respNo = respNo;
    }

    public void setVoucherNo(String voucherNo) {
        this.voucherNo = voucherNo;
    }

    public void setRespCode(String respCode) {
        this.respCode = respCode;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public void setRefNo(String refNo) {
        this.referNo = refNo;
    }

    public void setAuthNo(String authNo) {
        this.authNo = authNo;
    }

    public void setCardTail(String cardTail) {
        this.cardTail = cardTail;
    }

    public void setOperatorNo(String operatorNo) {
        this.operatorNo = operatorNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public boolean isD0() {
        return d0;
    }

    /** D0Content: 0 T+N, 1 D+0. */
    public void setD0(boolean d0) {
        this.d0 = d0;
        this.D0Content = d0 ? "1" : "0";
    }

    public boolean isSecPay() {
        return secPay;
    }

    public void setSecPay(boolean secPay) {
        this.secPay = secPay;
    }
}
