/*
 * Carries the merchant's discount account on top of BaseResp's response fields. With no setters or
 * constructor, its fields keep their defaults unless filled by reflection, as a JSON parser does.
 */
package com.norlemex.android.bean;

import com.norlemex.android.http.bean.BaseResp;

import java.io.Serializable;

/**
 * /getDiscountAccount.action: the merchant's discount account.
 */
public class DiscountAccountBean extends BaseResp implements Serializable {
    private String accountStatus;
    private long availableAmout;
    private String effectStartTime;
    private String effectEndTime;
    private boolean isEffect;

    public String getAccountStatus() {
        return accountStatus;
    }

    public long getAvailableAmout() {
        return availableAmout;
    }

    public String getEffectStartTime() {
        return effectStartTime;
    }

    public String getEffectEndTime() {
        return effectEndTime;
    }

    public boolean isEffect() {
        return isEffect;
    }
}
