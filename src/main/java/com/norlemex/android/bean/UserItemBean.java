/*
 * Holds one grid entry: a title, a code and an image resource id, all fixed by the constructor.
 */
package com.norlemex.android.bean;

import java.io.Serializable;

/**
 * One entry of the user tab's grid.
 */
public class UserItemBean implements Serializable {
    private String title;
    private String code;
    /**
     * Used as given; nothing here checks that it names a real resource.
     */
    private int imgid;

    public UserItemBean(String title, String code, int imgid) {
        this.title = title;
        this.code = code;
        this.imgid = imgid;
    }

    public String getTitle() {
        return title;
    }

    public String getCode() {
        return code;
    }

    public int getImgid() {
        return imgid;
    }
}
