package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

/**
 * 交易编号
 */
public class TransationNum {
    /**
     * Tag is written in lowercase, as given.
     */
    private String tag = "9f41";

    private String num = "393939";

    /**
     * @param tag the tag to set
     */
    private void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 数据
     * @return
     */
    public String getData() {
        return getTag() + Util.toHexString(getLength()) + getNum();
    }

    /**
     * 长度
     * @return
     */
    public int getLength() {
        return getNum().length() / 2;
    }

    /**
     * @return the num
     */
    public String getNum() {
        return num;
    }

    /**
     * 标签
     */
    public String getTag() {
        return tag;
    }

    /**
     * @param num the num to set
     */
    public void setNum(String num) {
        this.num = num;
    }

}
