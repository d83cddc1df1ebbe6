package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

/**
 * 类型[1]
 */
public class TransationType {
    private String tag = "9C";

    /**
     * Default "00" is one byte.
     */
    private String type = "00";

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
        return getTag() + Util.toHexString(getLength()) + getType();
    }

    /**
     * 长度
     * @return
     */
    public int getLength() {
        return getType().length() / 2;
    }

    /**
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

    /**
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type) {
        this.type = type;
    }
}
