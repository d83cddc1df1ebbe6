/*
 * Hands out the request side of each interface after wiring in the caller's callback. Bluetooth,
 * card and pinpad keep one shared implementation, so a later get call replaces the callback seen
 * by every earlier holder; the device and key calls build a new implementation each time.
 */
package com.melvelia.oaf.apiv2;

import com.melvelia.oaf.mpos.BlueToothAPI;
import com.melvelia.oaf.mpos.CardAPI;
import com.melvelia.oaf.mpos.DeviceAPI;
import com.melvelia.oaf.mpos.PCIKEYAPI;
import com.melvelia.oaf.mpos.PinpadAPI;

/**
 * 各类接口的取得处: 把回调交给实现并返回请求接口。卡、密码键盘、蓝牙的实现各只有一份,
 * 再次取得时换成新的回调。
 */
public class APIProxy {
    private static BlueToothAPI blueToothAPI;
    private static CardAPI cardAPI;
    private static PinpadAPI pinpadAPI;

    private APIProxy() {
    }

    /**
     * Synchronized so two threads cannot both create the shared instance; getPin and getCard take
     * the same class lock.
     */
    public static synchronized BlueToothOperateInterface getBlueTooth(BlueToothOperateListener listener) {
        if (blueToothAPI == null) {
            blueToothAPI = new BlueToothAPI();
        }
        blueToothAPI.setListener(listener);
        return blueToothAPI;
    }

    /**
     * Not synchronized; each call builds its own DeviceAPI and touches no shared field.
     */
    public static RequestDeviceInterface getDevice(CallBackDeviceInterface callback) {
        DeviceAPI deviceAPI = new DeviceAPI();
        deviceAPI.setCallback(callback);
        return deviceAPI;
    }

    public static synchronized RequestPinpadInterface getPin(CallBackPinpadInterface callback) {
        if (pinpadAPI == null) {
            pinpadAPI = new PinpadAPI();
        }
        pinpadAPI.setCallback(callback);
        return pinpadAPI;
    }

    public static synchronized RequestCardInterface getCard(CallBackCardInterface callback) {
        if (cardAPI == null) {
            cardAPI = new CardAPI();
        }
        cardAPI.setCallback(callback);
        return cardAPI;
    }

    public static RequestPCIKeyInterface getPCIKey(CallBackPCIKeyInterface callback) {
        PCIKEYAPI pcikeyAPI = new PCIKEYAPI();
        pcikeyAPI.setCallback(callback);
        return pcikeyAPI;
    }
}
