/*
 * Describes one scannable card reader type: its numeric type, model name, NFC support, manual
 * name, an optional name prefix for scan filtering, a small-device flag and an optional NFC
 * resource name. Instances are built through the constructors or the setters, and they sort by the
 * second dash-separated piece of manualType.
 */
package com.norlemex.android.bean;

import android.support.annotation.NonNull;

/**
 * 主动扫描devType对应的相关配置数据
 */
public class MposConfig implements Comparable<MposConfig> {
    private int deviceType;  // 扫到的设备的类型
    private String model;    // 设备的型号名称
    private boolean isSupportNFC;  // 是否支持NFC功能
    private String manualType;     // 绑定所用说明书的文件名称
    private String filterPrefix;    // 非空时用作扫描设备的名称前缀过滤
    private boolean smallDevice;
    private String supportNfcRes;  // 对于个性的NFC 支持的资源名称的配置
    public MposConfig() {
    }

    public MposConfig(int deviceType, String model, boolean isSupportNFC, String manualType, String filterPrefix, boolean smallDevice, String supportNfcRes) {
        this.deviceType = deviceType;
        this.model = model;
        this.isSupportNFC = isSupportNFC;
        this.manualType = manualType;
        this.filterPrefix = filterPrefix;
        this.smallDevice = smallDevice;
        this.supportNfcRes = supportNfcRes;
    }

    /**
     * Same as the full constructor, with supportNfcRes left null.
     */
    public MposConfig(int deviceType, String model, boolean isSupportNFC, String manualType, String filterPrefix, boolean smallDevice) {
        this(deviceType, model, isSupportNFC, manualType, filterPrefix, smallDevice, null);
    }

    public int getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * The getter and setter names come from the isSupportNFC field; the setter drops the leading
     * "is".
     */
    public boolean isSupportNFC() {
        return isSupportNFC;
    }

    public void setSupportNFC(boolean supportNFC) {
        isSupportNFC = supportNFC;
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

    public boolean isSmallDevice() {
        return smallDevice;
    }

    public String getSupportNfcRes() {
        return supportNfcRes;
    }

    public void setSupportNfcRes(String supportNfcRes) {
        this.supportNfcRes = supportNfcRes;
    }

    public void setSmallDevice(boolean smallDevice) {
        this.smallDevice = smallDevice;
    }

    /**
     * Splits both manual names on "-" and compares the piece between the first and second dash as
     * text, so each manualType must be non-null and contain a dash, or this throws. For "x-02"
     * against "x-10" it compares "02" with "10" and returns a negative value; because the
     * comparison is on text, "9" would sort after "10".
     */
    @Override
    public int compareTo(@NonNull MposConfig o) {
        return manualType.split("-")[1].compareTo(o.manualType.split("-")[1]);
    }

    @Override
    public String toString() {
        return "MposConfig{" +
                "deviceType=" + deviceType +
                ", model='" + model + '\'' +
                ", isSupportNFC=" + isSupportNFC +
                ", manualType='" + manualType + '\'' +
                ", filterPrefix='" + filterPrefix + '\'' +
                ", smallDevice=" + smallDevice +
                ", supportNfcRes='" + supportNfcRes + '\'' +
                '}';
    }
}
