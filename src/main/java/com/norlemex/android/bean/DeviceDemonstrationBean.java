/*
 * Holds the display data for one device kind: a numeric device type, a manual type and a name
 * prefix as text, and four drawable resource ids for a full picture, an icon and the front and
 * back frames of a swipe animation. Each field has a plain getter and setter, and toString prints
 * every field on one line for logging.
 */
package com.norlemex.android.bean;

import android.support.annotation.DrawableRes;

public class DeviceDemonstrationBean {
    /**
     * Fields are package-private, so classes in this package can read and write them without going
     * through the accessors.
     */
    int devType;
    String manualType;
    String filterPrefix;
    /**
     * DrawableRes lets lint flag an int that is not a drawable id; the setters carry the same
     * annotation, but the getters do not.
     */
    @DrawableRes
    int highDefPic;
    @DrawableRes
    int iconPic;
    @DrawableRes
    int swipeAnimationPicFront;
    @DrawableRes
    int swipeAnimationPicBack;

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public String getManualType() {
        return manualType;
    }

    public void setManualType(String manualType) {
        this.manualType = manualType;
    }

    public String getFilterPrefix() {
        return filterPrefix;
    }

    public void setFilterPrefix(String filterPrefix) {
        this.filterPrefix = filterPrefix;
    }

    public int getHighDefPic() {
        return highDefPic;
    }

    public void setHighDefPic(@DrawableRes int highDefPic) {
        this.highDefPic = highDefPic;
    }

    public int getIconPic() {
        return iconPic;
    }

    public void setIconPic(@DrawableRes int iconPic) {
        this.iconPic = iconPic;
    }

    public int getSwipeAnimationPicFront() {
        return swipeAnimationPicFront;
    }

    public void setSwipeAnimationPicFront(@DrawableRes int swipeAnimationPicFront) {
        this.swipeAnimationPicFront = swipeAnimationPicFront;
    }

    public int getSwipeAnimationPicBack() {
        return swipeAnimationPicBack;
    }

    public void setSwipeAnimationPicBack(@DrawableRes int swipeAnimationPicBack) {
        this.swipeAnimationPicBack = swipeAnimationPicBack;
    }

    @Override
    public String toString() {
        return "DeviceDemonstrationBean{" +
                "devType=" + devType +
                ", manualType='" + manualType + '\'' +
                ", filterPrefix='" + filterPrefix + '\'' +
                ", highDefPic=" + highDefPic +
                ", iconPic=" + iconPic +
                ", swipeAnimationPicFront=" + swipeAnimationPicFront +
                ", swipeAnimationPicBack=" + swipeAnimationPicBack +
                '}';
    }
}
