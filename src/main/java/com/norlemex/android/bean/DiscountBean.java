/*
 * Holds one discount record as pay type, amount, creation time, merchant and remark, readable only
 * through getters; nothing here sets the fields, so they stay at defaults unless a parser fills
 * them by reflection.
 */
package com.norlemex.android.bean;

import java.io.Serializable;

/**
 * One discount use in /getDiscountList.action.
 */
public class DiscountBean implements Serializable {
    private String payType;
    private long amount;
    private String createTme;
    private String merchantNo;
    private String merchantName;
    private String remark;

    public String getPayType() {
        return payType;
    }

    public long getAmount() {
        return amount;
    }

    public String getCreateTme() {
        return createTme;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getRemark() {
        return remark;
    }
}
