/*
 * Receives device management results, most pairing with a request in RequestDeviceInterface, such
 * as onReceiveGetSn for requestGetDeviceSn. Most carry an int state first, while device info, OTA
 * progress and random bytes arrive as objects or arrays.
 */
package com.melvelia.oaf.apiv2;

import com.melvelia.oaf.device.HWVer;
import com.melvelia.oaf.device.UpdateProgress;

/**
 * 设备管理类应答
 */
public interface CallBackDeviceInterface {
    void onReceiveCloseDevice(int state);

    void onReceiveSetSn(int state);

    void onReceiveGetSn(int state, String sn);

    void onReceiveSetBleName(int state);

    void onReceiveSetBleMac(int state);

    void onReceiveDeviceInfo(HWVer hwVer);

    void onReceiveBleAddressAndName(String address, String name);

    void onOTAUpdateStatus(int state);

    void onReceiveOTAProgress(UpdateProgress progress);

    void onReceiveMposReset(int state);

    void onReceiveMposBackMain(int state);

    void onReceiveRondom(byte[] random);

    void onReceiveBatteryState(int state, double battery);

    void onReceiveSetPsam(int state);

    void onReceiveDevQrcode(int state);
}
