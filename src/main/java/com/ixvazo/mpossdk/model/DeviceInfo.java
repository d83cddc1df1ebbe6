package com.ixvazo.mpossdk.model;

/**
 * 终端信息（F1 01 应答）
 */
public class DeviceInfo {

    private String termSN;
    private String privatize;
    private String appVersion;
    private String retain;
    private byte deviceStatus;
    private String firmwareVersion;
    private String CSN;
    private String KSN;
    private String productID;
    private String manufacturerID;
    private String produceSN;
    private String bootVersion;
    private String deviceBlueName;

    public void setTermSN(String termSN) {
        this.termSN = termSN;
    }

    public void setPrivatize(String privatize) {
        this.privatize = privatize;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setRetain(String retain) {
        this.retain = retain;
    }

    public void setDeviceStatus(byte deviceStatus) {
        this.deviceStatus = deviceStatus;
    }

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setCSN(String CSN) {
        this.CSN = CSN;
    }

    public String getKSN() {
        return KSN;
    }

    public void setKSN(String KSN) {
        this.KSN = KSN;
    }

    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setManufacturerID(String manufacturerID) {
        this.manufacturerID = manufacturerID;
    }

    public void setProduceSN(String produceSN) {
        this.produceSN = produceSN;
    }

    public void setBootVersion(String bootVersion) {
        this.bootVersion = bootVersion;
    }

    /** F1 01 carries no Bluetooth name, so this stays null. */
    public String getDeviceBlueName() {
        return deviceBlueName;
    }
}
