/*
 * Request parameter names as constants. Each value equals its field name, so reading either the
 * field names or the values gives the same strings.
 */
package com.norlemex.android.http.api;

public interface EncryptOnlyForRequestParams {

    String oldPassword = "oldPassword";
    String confirmPassword = "confirmPassword";
    String userId = "userId";
    String tokenPwd = "tokenPwd";
    String password = "password";
    String loginName = "loginName";
    String mobileNo = "mobileNo";
    String mobile = "mobile";
    String cardNo = "cardNo";

}
