package com.ixvazo.mpossdk.model;

/**
 * MAC 计算结果
 */
public class CalMacResponse {

    private String MAC;
    private String KSN;

    public String getMAC() {
        return MAC;
    }

    public void setMAC(String MAC) {
        this.MAC = MAC;
    }

    public void setKSN(String KSN) {
        this.KSN = KSN;
    }
}
