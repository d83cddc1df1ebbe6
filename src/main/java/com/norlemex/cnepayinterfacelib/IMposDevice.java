package com.norlemex.cnepayinterfacelib;

import android.content.Context;

/**
 * The card reader as a third-party driver offers it. Every call answers through its listener;
 * errors carry a vendor code and a message. Each implementation also has a static
 * getInstance(Context) returning its shared instance.
 */
public interface IMposDevice {

    void initSDK(Context context);

    /**
     * Switches the vendor's own logging; drivers without one ignore it.
     */
    default void setDebug(boolean debug) {
    }

    void connectDevice(String name, String mac, ConnectDeviceListener listener);

    void getDeviceInfo(FetchDevInfoListener listener);

    void closeDevice(CloseDeviceListener listener);

    void updateWorkingKey(WorkKeyData keyData, UpdateWorkingKeyListener listener);

    void updateAid(String[] aids, UpdateICPublicKeyListener listener);

    void updateRid(String[] rids, UpdateICPublicKeyListener listener);

    void startWaitingCard(SwipeCardBean bean, WaitCardListener listener);

    void startPBOCReadICData(ReadICListener listener);

    void startPBOCReadCipherData(ReadCipherListener listener);

    void inputPin(InputPinBean bean, InputPinListener listener);

    void calculateMac(String data, CalculateMacListener listener);

    void onLineICProcess(CallbackPBOCData data, OnLineICProcessListener listener);

    void displayLines(DisplayLineBean bean, DisplayLinesListener listener);

    void pbocStop(PbocStopListener listener);

    void interruptCMD();

    void destorySDK();

    void deviceStatusObserver(DeviceLoseListener listener);
}
