package com.landicorp.android.mpos.reader.model;

/**
 * 输入密码参数: amount as 12 digits, timeout, card number for the PIN block.
 */
public class InputPinParameter {
    private String amount;
    private long timeout;
    private String cardNO;

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public String getCardNO() {
        return cardNO;
    }

    public void setCardNO(String cardNO) {
        this.cardNO = cardNO;
    }
}
