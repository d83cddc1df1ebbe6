package com.landicorp.mpos.reader.model;

/**
 * 设备信息
 */
public class MPosDeviceInfo {
    public String clientSN; //FF76
    public String deviceSN; //FF21
    public String userSoftVer; //FF26
    public MPosCapability capability; //FF2F
}
