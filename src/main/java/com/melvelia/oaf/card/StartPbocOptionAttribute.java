/*
 * Carries the PBOC start parameters as strings and an int, with no format checks in the setters.
 */
package com.melvelia.oaf.card;

/**
 * PBOC 开始的参数: 12 位授权金额, yyMMdd 日期, HHmmss 时间, 卡类型 (0 接触, 1 非接)
 */
public class StartPbocOptionAttribute {
    /**
     * Zero defaults keep each string at its full width of 12, 6 and 6 digits when a setter is
     * never called.
     */
    private String authAmount = "000000000000";
    private String transDate = "000000";
    private String transTime = "000000";
    /**
     * Defaults to 0, the contact case.
     */
    private int cardType;

    public String getAuthAmount() {
        return authAmount;
    }

    public void setAuthAmount(String authAmount) {
        this.authAmount = authAmount;
    }

    public String getTransDate() {
        return transDate;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public String getTransTime() {
        return transTime;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public int getcardType() {
        return cardType;
    }

    public void setcardType(int cardType) {
        this.cardType = cardType;
    }
}
