/*
 * Callback that reports either a result string or an error code and message.
 */
package com.zaldalia.P84.lib.xingzhe.interf;

public interface GetRidAndAidListener {
    void onSuccess(String s);

    void onError(int code, String msg);
}
