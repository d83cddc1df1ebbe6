package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

/**
 * 9F1A 国家代码.
 */
public class TransationCountryCode {
    private String tag = "9F1A";

    private String code;

    /**
     * @param tag the tag to set
     */
    private void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }

    /**
     * 数据
     * @return
     */
    public String getData() {
        if (code.length() > 0) {
            return getTag() + Util.toHexString(getLength()) + getCode();
        }
        return "";
    }

    /**
     * 长度
     * @return
     */
    public int getLength() {
        return getCode().length() / 2;
    }

    /**
     * 标签
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param code the code to set
     */
    public void setCode(String code) {
        this.code = code;
    }

}
