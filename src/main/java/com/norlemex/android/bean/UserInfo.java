/*
 * Holds one stored user with an id, a username, a password, a gesture and two int flags.
 */
package com.norlemex.android.bean;

/**
 * 记录用户的登录基本信息，包括用户名（手机号），密码，以及三种方式的登录验证
 */

public class UserInfo {

    public int _id;
    public String username;
    public String pass;
    public String gesture;
    public int touchId;
    public int keepUser;

    @Override
    public String toString() {
        // The password is printed as a fixed mask, so its real value never appears in the output.
        return "UserInfo{" +
                "_id=" + _id +
                ", username='" + username + '\'' +
                ", pass='***'" +
                ", gesture='" + gesture + '\'' +
                ", touchId=" + touchId +
                ", keepUser=" + keepUser +
                '}';
    }
}
