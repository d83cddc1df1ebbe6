/*
 * Response carrying key strings and a server time on top of the common fields.
 */
package com.norlemex.android.http.bean;

public class SecretKey extends BaseResp {
    public String signKey;
    public long serverTime;
    public String realTimeEncryKey;

    /**
     * Resets only its own three fields. The inherited response fields keep their values.
     */
    public void clear() {
        signKey = null;
        realTimeEncryKey = null;
        serverTime = 0l;
    }

}
