/*
 * Records one login as a time and a username, treating records with the same username as equal and
 * sorting the newest login first.
 */
package com.norlemex.android.bean;

import android.os.Build;

/**
 * 记录用户的登录情况，主要是登录的时间和用户名
 */
public class LoginRecBean implements Comparable<LoginRecBean>{
    private long loginTime;
    private String username;

    public LoginRecBean(long loginTime, String username) {
        this.loginTime = loginTime;
        this.username = username;
    }

    public void setLoginTime(long loginTime) {
        this.loginTime = loginTime;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public long getLoginTime() {
        return loginTime;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Hash and equality both rest on username alone, so a set or map keeps one record per user
     * whatever the login time.
     */
    @Override
    public int hashCode() {
        return username.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        // A String or other CharSequence counts as equal when its text matches the username.
        if (obj instanceof CharSequence) {
            return username.equals(obj.toString());
        } else {
            return username.equals(((LoginRecBean) obj).getUsername());
        }
    }

    @Override
    public int compareTo(LoginRecBean bean) {
        // Both branches give the same descending order, so a later loginTime sorts first;
        // Long.compare exists only from KitKat on, which is why older releases take the manual
        // comparison.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) {
            return Long.compare(bean.getLoginTime(), this.loginTime);
        } else {
            return bean.getLoginTime() > this.loginTime ? 1 : (bean.getLoginTime() < this.loginTime ? -1 : 0);
        }
    }

    @Override
    public String toString() {
        return username;
    }
}
