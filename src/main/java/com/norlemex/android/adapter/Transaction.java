package com.norlemex.android.adapter;

import java.io.Serializable;

/**
 * One card transaction of the one-day bill list (/queryTrans.action).
 */
public class Transaction implements Serializable {
    private static final long serialVersionUID = 1L;

    private String transType;
    private String terminalNo;
    private String merchantNo;
    private String merchantName;
    private String amount;
    private String transTime;
    private String cardNoWipe;
    private String respNo;
    private String voucherNo;
    private String respCode;
    private String currency;
    private String refNo;
    private String authNo;
    private String cardTail;
    private String operatorNo;
    private String batchNo;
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
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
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
        this.refNo = refNo;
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

    public void setD0(boolean d0) {
        this.d0 = d0;
    }

    public boolean isSecPay() {
        return secPay;
    }

    public void setSecPay(boolean secPay) {
        this.secPay = secPay;
    }
}
