/*
 * Declares the device operations callers use: search, connect, trade, MAC, display, PBOC steps,
 * PIN handling, listener registration and state queries. Results come back through the registered
 * DeviceStateListener objects, not through return values, except for isCurrentStateOf.
 */
package com.norlemex.device2;

import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;

public interface DeviceManager {

    void changeDeviceType(int deviceType);

    void searchDevice(int i);

    void connectDevice(DevInfo info);

    /**
     * This variant lacks cardTypes; the implementation supplies 3 for it.
     */
    void startTrade(int timeout, String amount);

    void startTradeWithType(int timeout, String amount, int cardTypes);

    void disconnect();

    void interrupt();

    void calculateMac(String mac);

    void showText(String text, int showTime);

    void finalPBOC();

    void processOnlineIc(String authSuccess, String data);

    void stopSearchDevice();

    void registerListener(DeviceStateListener stateListener);

    void unregisterListener(DeviceStateListener stateListener);

    /**
     * The states value is treated as a mask by the implementation.
     */
    boolean isCurrentStateOf(int states);

    void setPassword(CardInfo2 cardInfo2);

    void inputPasswordFail();
}
