/*
 * Common response fields as public, mutable members, filled in by whatever maps response data onto
 * them.
 */
package com.norlemex.android.http.bean;

public class BaseResp {
    public String respCode;
    public String respMsg;
    public boolean isSuccess;
    public String respTime;

    @Override
    public String toString() {
        return "BaseResp{" +
                "respCode='" + respCode + '\'' +
                ", respMsg='" + respMsg + '\'' +
                ", isSuccess=" + isSuccess +
                ", respTime='" + respTime + '\'' +
                '}';
    }
}
