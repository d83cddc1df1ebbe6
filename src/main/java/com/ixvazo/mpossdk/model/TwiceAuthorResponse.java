package com.ixvazo.mpossdk.model;

/**
 * 二次授权结果：执行结果（DF75）与回送的 IC 数据
 */
public class TwiceAuthorResponse {

    private String status;
    private String tlv;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTlv() {
        return tlv;
    }

    public void setTlv(String tlv) {
        this.tlv = tlv;
    }
}
