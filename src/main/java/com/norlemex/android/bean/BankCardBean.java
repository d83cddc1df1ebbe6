package com.norlemex.android.bean;

import java.io.Serializable;

/**
 * A bank (bank list) or the bank card a payment or withdrawal uses.
 */
public class BankCardBean implements Serializable {
    private static final long serialVersionUID = 1L;

    private String bankName;
    private String cardNum;
    private String bankCode;
    private int bankLogoIndex;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    public String getBankCode() {
        return bankCode;
    }

    public void setBankCode(String bankCode) {
        this.bankCode = bankCode;
    }

    public int getBankLogoIndex() {
        return bankLogoIndex;
    }

    public void setBankLogoIndex(int bankLogoIndex) {
        this.bankLogoIndex = bankLogoIndex;
    }
}
