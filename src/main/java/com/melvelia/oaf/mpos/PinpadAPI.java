/*
 * Builds PIN-block and MAC requests and posts them on EventBus as RequestData. PinBlock and
 * PinpadMacData replies go to the callback on the main thread.
 */
package com.melvelia.oaf.mpos;

import com.melvelia.common.ByteUtils;
import com.melvelia.oaf.apiv2.CallBackPinpadInterface;
import com.melvelia.oaf.apiv2.RequestPinpadInterface;
import com.melvelia.oaf.datahub.protocol.PackageUtils;
import com.melvelia.oaf.datahub.protocol.RequestData;
import com.melvelia.oaf.pinpad.PinBlock;
import com.melvelia.oaf.pinpad.PinpadMacData;

import de.greenrobot.event.EventBus;

/**
 * 密码键盘接口: 输密取 PIN 块、算 MAC, 应答交给回调 (主线程)
 */
public class PinpadAPI implements RequestPinpadInterface {
    private static final int LINK_MARGIN_MS = 5000;

    private CallBackPinpadInterface callBackPinpadInterface;

    public PinpadAPI() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    public void setCallback(CallBackPinpadInterface callBackPinpadInterface) {
        this.callBackPinpadInterface = callBackPinpadInterface;
    }

    /**
     * 参数: 输密方式, 等待秒数, PIN 加密类型
     */
    @Override
    public void requestGetPinBlock(byte mode, int timeout, int keyType) {
        // Unlike CardAPI, timeout is already in seconds. It is clamped to 1..255 and 5 s of link
        // margin is added. Examples: 60 gives a 65000 ms request timeout; 0 becomes 1 and 6000 ms.
        int seconds = Math.max(1, Math.min(255, timeout));
        byte[] data = new byte[]{mode, ByteUtils.intByte(seconds), ByteUtils.intByte(keyType)};
        EventBus.getDefault().post(new RequestData(PackageUtils.CMD_PIN_BLOCK, data, seconds * 1000 + LINK_MARGIN_MS));
    }

    /**
     * 参数: 密钥索引类型, MAC 算法, 两字节长度加数据
     */
    @Override
    public void requestGetMacData(int keyIndexType, int macType, byte[] macData) {
        // Four header bytes, then the data. Example: 10 data bytes give keyIndexType, macType,
        // 0x00, 0x0A, then the data. Only the low 16 bits of the length are sent.
        byte[] data = new byte[4 + macData.length];
        data[0] = ByteUtils.intByte(keyIndexType);
        data[1] = ByteUtils.intByte(macType);
        data[2] = (byte) (macData.length >> 8);
        data[3] = (byte) macData.length;
        System.arraycopy(macData, 0, data, 4, macData.length);
        // Uses the default 5000 ms timeout, since the user does not wait here.
        EventBus.getDefault().post(new RequestData(PackageUtils.CMD_PIN_DATA_MAC, data));
    }

    /**
     * Replies are dropped while no callback is set.
     */
    public void onEventMainThread(PinBlock pinBlock) {
        if (callBackPinpadInterface != null) {
            callBackPinpadInterface.onReceivePinPadPinBlock(pinBlock);
        }
    }

    public void onEventMainThread(PinpadMacData pinpadMacData) {
        if (callBackPinpadInterface != null) {
            callBackPinpadInterface.onReceivePinpadMacData(pinpadMacData);
        }
    }
}
