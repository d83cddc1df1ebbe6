/*
 * Holds one home-page entry whose six values are fixed by the constructor and only read
 * afterwards; getTitle decodes the stored Base64 title afresh on every call.
 */
package com.norlemex.android.bean;

import android.util.Base64;

import java.io.Serializable;

/**
 * One entry of the home page (quick, common or banner). The title is kept Base64-encoded, as the
 * server and HomeDataLoader send it; getTitle gives the text.
 */
public class HomePageItemBean implements Serializable {
    /**
     * Java serialization rejects stored copies written under a different serialVersionUID, so
     * changing this drops every copy saved before.
     */
    private static final long serialVersionUID = 2L;

    private String title;
    private String code;
    private String imageUrl;
    private String linkUrl;
    private int resId;
    private String remark;

    public HomePageItemBean(String title, String code, String imageUrl, String linkUrl, int resId, String remark) {
        this.title = title;
        this.code = code;
        this.imageUrl = imageUrl;
        this.linkUrl = linkUrl;
        this.resId = resId;
        this.remark = remark;
    }

    /**
     * A null title stays null; otherwise the bytes decoded with Base64.DEFAULT become a String in
     * the platform's default charset, and text that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public String getTitle() {
        if (title == null) {
            return null;
        }
        return new String(Base64.decode(title, Base64.DEFAULT));
    }

    public String getCode() {
        return code;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public int getResId() {
        return resId;
    }

    public String getRemark() {
        return remark;
    }

    @Override
    public String toString() {
        // Leaves out the title and the remaining fields.
        return "HomePageItemBean{code='" + code + "', imageUrl='" + imageUrl + "'}";
    }
}
