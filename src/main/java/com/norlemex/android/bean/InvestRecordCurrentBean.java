/*
 * Holds one payment-record row as four strings, each set through its setter;
 * InvestRecordRegularBean extends it without adding anything.
 */
package com.norlemex.android.bean;

/**
 * One row of the payment records: name, date, amount and operation.
 */
public class InvestRecordCurrentBean {
    private String name;
    private String date;
    /**
     * Kept as display text, not a number, so no arithmetic or rounding happens here.
     */
    private String amount;
    private String operator;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }
}
