/*
 * Provides a process-wide DeviceManager that is built lazily by the first getInstance(Context)
 * call, which also runs DeviceType.init. Later calls reuse that instance and ignore their context
 * argument. Every operation is handed to the one DeviceSession created in the constructor, so
 * listeners, state and the open device all live there.
 */
package com.norlemex.device2;

import android.content.Context;
import android.util.Log;

import com.norlemex.config.DeviceType;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.session.DeviceSession;

/**
 * Logs each DeviceManager call, then forwards it to a single DeviceSession.
 */
public class DeviceManagerImpl implements DeviceManager {

    /**
     * Stays null until the first getInstance(Context) call; nothing resets it, so the one instance
     * lasts for the process.
     */
    private static DeviceManager instance;

    private DeviceSession deviceService;


    private DeviceManagerImpl(Context context) {
        // The session only ever receives the context passed to that first getInstance call.
        deviceService = new DeviceSession(context);
    }

    public static DeviceManager getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceManagerImpl(context);
            // DeviceType.init runs once, after the manager exists, and only on that first call.
            DeviceType.init(context);
        }
        return instance;
    }

    public static DeviceManager getInstance() {
        // Returns null if getInstance(Context) has not run yet.
        return instance;
    }


    @Override
    public void changeDeviceType(int deviceType) {
        // Log.e is used for routine tracing as well, so these lines show at error level under the
        // DeviceManager tag.
        Log.e("DeviceManager", "changeDevType type:"+deviceType);
        deviceService.postOpenDevice(deviceType);
    }

    @Override
    public void searchDevice(int i) {
        Log.e("DeviceManager", "searchDevice timeout:"+i);
        deviceService.searchDevice(i);
    }

    @Override
    public void connectDevice(DevInfo info) {
        Log.e("DeviceManager", "connectDevice info:"+info);
        deviceService.connectDevice(info);
    }

    @Override
    public void startTrade(int timeout, String amount) {
        // Passes a fixed card-type value of 3 and, unlike startTradeWithType, writes no log line.
        deviceService.startTrade(timeout, amount, 3);
    }

    @Override
    public void startTradeWithType(int timeout, String amount, int cardTypes) {
        Log.e("DeviceManager", "startTrade timeout:"+timeout+"   amount:"+amount+"type:\t"+cardTypes);
        deviceService.startTrade(timeout, amount, cardTypes);
    }

    @Override
    public void disconnect() {
        Log.e("DeviceManager", "disconnect");
        deviceService.disconnect();
    }

    @Override
    public void interrupt() {
        Log.e("DeviceManager", "interrupt");
        deviceService.interrupt();
    }

    @Override
    public void calculateMac(String mac) {
        Log.e("DeviceManager", "calculateMac");
        deviceService.calculateMac(mac);
    }

    @Override
    public void showText(String text, int showTime) {
        Log.e("DeviceManager", "showText text:"+text+"   timeout:"+showTime);
        deviceService.showText(text, showTime);
    }

    @Override
    public void finalPBOC() {
        Log.e("DeviceManager", "finalPBOC");
        deviceService.finalPBOC();
    }

    @Override
    public void processOnlineIc(String success, String data) {
        Log.e("DeviceManager", "onLineICProcess code:"+success+"   data:"+data);
        deviceService.processOnlineIc(success, data);
    }

    @Override
    public void stopSearchDevice() {
        Log.e("DeviceManager", "stopSearchDevice");
        // Stopping a search maps to the session's postStop, not to a search-specific method.
        deviceService.postStop();
    }

    @Override
    public void registerListener(DeviceStateListener stateListener) {
        Log.e("DeviceManager", "register");
        deviceService.addListener(stateListener);
    }

    @Override
    public void unregisterListener(DeviceStateListener stateListener) {
        Log.e("DeviceManager", "unRegister");
        deviceService.removeListener(stateListener);
    }

    @Override
    public boolean isCurrentStateOf(int states) {
        Log.e("DeviceManager", "isCurrentStateOf stateMask:"+states);
        // The result comes straight from DeviceSession.hasState, and states is logged as a mask.
        return deviceService.hasState(states);
    }

    @Override
    public void setPassword(CardInfo2 cardInfo2) {
        Log.e("DeviceManager", "setPassword info:"+cardInfo2);
        deviceService.setPassword(cardInfo2);
    }

    @Override
    public void inputPasswordFail() {
        Log.e("DeviceManager", "inputPasswordFail");
        deviceService.inputPasswordFail();
    }
}
