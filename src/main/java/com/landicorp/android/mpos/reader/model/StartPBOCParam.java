/*
 * Holds the inputs for starting a PBOC card trade as plain fields behind getters and setters;
 * nothing here checks formats or ranges, so callers must supply values already in the documented
 * shape.
 */
package com.landicorp.android.mpos.reader.model;

/**
 * 启动PBOC参数. Amounts are 12 digits, date yyMMdd, time HHmmss.
 */
public class StartPBOCParam {
    /**
     * Amounts stay strings, so the leading zeros of the fixed-width form are kept as given.
     */
    private String authorizedAmount;
    private String otherAmount;
    private String date;
    private String time;
    /**
     * All three forbid flags default to false, so no card kind is excluded unless a setter says
     * so.
     */
    private boolean forbidContactCard;
    private boolean forbidContactlessCard;
    private boolean forbidMagicCard;
    /**
     * Boxed, so getForceOnline returns null until setForceOnline is called; the setter takes a
     * primitive, so once set it cannot be put back to null.
     */
    private Boolean forceOnline;
    /**
     * Defaults to 0 until set.
     */
    private byte transactionType;

    public String getAuthorizedAmount() {
        return authorizedAmount;
    }

    public void setAuthorizedAmount(String authorizedAmount) {
        this.authorizedAmount = authorizedAmount;
    }

    public String getOtherAmount() {
        return otherAmount;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public boolean isForbidContactCard() {
        return forbidContactCard;
    }

    public void setForbidContactCard(boolean forbidContactCard) {
        this.forbidContactCard = forbidContactCard;
    }

    public boolean isForbidContactlessCard() {
        return forbidContactlessCard;
    }

    public void setForbidContactlessCard(boolean forbidContactlessCard) {
        this.forbidContactlessCard = forbidContactlessCard;
    }

    public boolean isForbidMagicCard() {
        return forbidMagicCard;
    }

    public void setForbidMagicCard(boolean forbidMagicCard) {
        this.forbidMagicCard = forbidMagicCard;
    }

    public Boolean getForceOnline() {
        return forceOnline;
    }

    public void setForceOnline(boolean forceOnline) {
        this.forceOnline = forceOnline;
    }

    public byte getTransactionType() {
        return transactionType;
    }

    public void setTransactionType(byte transactionType) {
        this.transactionType = transactionType;
    }
}
