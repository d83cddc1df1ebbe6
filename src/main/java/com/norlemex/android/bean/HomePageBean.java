/*
 * Holds the home page layout: a version string and three lists of item beans for the common, quick
 * and banner sections, each with a plain getter and setter.
 */
package com.norlemex.android.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class HomePageBean implements Serializable{
    /**
     * Java serialization refuses to read back data written under a different serialVersionUID, so
     * changing this value makes copies stored under the old value unreadable.
     */
    private static final long serialVersionUID = 2L;

    private String pageVersion;
    /**
     * Serializing this bean writes these lists as well, so their elements must also be
     * serializable.
     */
    private ArrayList<HomePageItemBean> common;
    private ArrayList<HomePageItemBean> quick;
    private ArrayList<HomePageItemBean> banner;
    public ArrayList<HomePageItemBean> getBanner() {
        return banner;
    }
    public void setBanner(ArrayList<HomePageItemBean> banner) {
        this.banner = banner;
    }
    public ArrayList<HomePageItemBean> getQuick() {
        return quick;
    }
    public void setQuick(ArrayList<HomePageItemBean> quick) {
        this.quick = quick;
    }
    public ArrayList<HomePageItemBean> getCommon() {
        return common;
    }
    public void setCommon(ArrayList<HomePageItemBean> common) {
        this.common = common;
    }
    public String getPageVersion() {
        return pageVersion;
    }
    public void setPageVersion(String pageVersion) {
        this.pageVersion = pageVersion;
    }

    @Override
    public String toString() {
        return "HomePageBean{" +
                "pageVersion='" + pageVersion + '\'' +
                ", common=" + common +
                ", quick=" + quick +
                ", banner=" + banner +
                '}';
    }
}
