package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

/**
 * 5F2A 交易货币代码
 */
public class TransationCurrencyCode {
    private String tag = "5F2A";

    private String code = "0156";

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
        return getTag() + Util.toHexString(getLength()) + getCode();
    }

    /**
     * 长度
     * @return
     */
    public int getLength() {
        // Default "0156" gives 2 bytes.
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
