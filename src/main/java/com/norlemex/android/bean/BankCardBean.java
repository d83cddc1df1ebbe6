package com.norlemex.android.bean;

import java.io.Serializable;

/**
 * A bank as the bank list and the card-bin query give it (name, code, logo index), with the card
 * number typed for it. Two beans stand for the same bank when their names match
 * (the saved account of the D0 step carries the name only).
 */
public class BankCardBean implements Serializable {
    private String bankName;
    private String bankCode;
    private int bankLogoIndex;
    private String cardNum;

    public String getBankName() {
        return bankName;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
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

    public String getCardNum() {
        return cardNum;
    }

    public void setCardNum(String cardNum) {
        this.cardNum = cardNum;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BankCardBean)) {
            return false;
        }
        String name = ((BankCardBean) o).bankName;
        return bankName == null ? name == null : bankName.equals(name);
    }

    @Override
    public int hashCode() {
        return bankName == null ? 0 : bankName.hashCode();
    }
}
