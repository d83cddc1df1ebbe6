/*
 * Holds one merchant category's id and name, read only through getters.
 */
package com.norlemex.android.bean;

/**
 * 商户类别(MCC)，由 /perfectBillMCC.action 返回的 mccList 解析
 */
public class MCCBean {
    private int id;
    private String mccName;

    public int getId() {
        return id;
    }

    public String getMccName() {
        return mccName;
    }
}
