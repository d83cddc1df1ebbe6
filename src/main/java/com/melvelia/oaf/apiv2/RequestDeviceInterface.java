/*
 * Device management requests from APIProxy.getDevice, covering identity, BLE naming, OTA upgrade,
 * QR display and power and reset. Every method is void; each answer returns through the
 * CallBackDeviceInterface passed there.
 */
package com.melvelia.oaf.apiv2;

/**
 * 设备管理类请求
 */
public interface RequestDeviceInterface {
    void requestDeviceInfo();

    void requestSetPsam(String psam1, String psam2);

    void requestDevQRCode(int streamid, int timeout, int x, int y, int width, int height, int qrwidth, String qrcodedata);

    void requestStartOTA(String path);

    void requestCancelOTA();

    void requestMposReset();

    void requestMposBackMain();

    void requestRandom();

    void requestCloseDevice();

    void onRequestBatteryState();

    void requestSetSn(String SN);

    void requestSetBleName(String BLEName);

    void requestSetBleMac(String BLEMac);

    void requestGetDeviceSn();

    void requestBTMacAddressAndName();

    void onOTAUpdate(String fileName);
}
