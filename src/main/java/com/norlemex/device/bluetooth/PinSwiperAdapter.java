/*
 * Gets the PIN block from the card reader itself, where the base adapter answers PIN requests at
 * once without the device. inputPin and inputPin4IC store the callback and card, then ask the
 * controller for a PIN block. The controller's listener, registered by the inherited init, later
 * calls onPinBlockReturned. That method stores the PIN on the card, reports through the stored
 * callback and clears the card. init must run first so that swiperController exists.
 */
package com.norlemex.device.bluetooth;

import com.zenrebex.anf01.lib.inter.FinalPBOCListener;
import com.norlemex.config.DeviceType;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.b.listener.ResultCallback;

import java.util.Map;

public class PinSwiperAdapter extends SwiperAdapter {
    /**
     * Card waiting for a PIN, read and then reset to null by onPinBlockReturned, so a PIN block
     * arriving with no pending request is reported as an error.
     */
    private CardInfo2 card;

    @Override
    public int getStatus() {
        return 11;
    }

    @Override
    public DeviceType getSession() {
        return DeviceType.fromValue(11);
    }

    @Override
    public void inputPin(CardInfo2 cardData, long timeout, String message, ResultCallback<CardInfo2> result) {
        LogUtil.logInfo("AFPOS_01 inputPin....");
        this.callback = result;
        this.card = cardData;
        // Integer division truncates milliseconds to whole seconds: 30500 becomes 30, and anything
        // under 1000 becomes 0.
        int timeout_s = (int) (timeout / 1000L);
        swiperController.getPinBlock(timeout_s);

    }

    @Override
    public void inputPin4IC(CardInfo2 cardInfo, String message, long timeout, ResultCallback<CardInfo2> result) {
        LogUtil.logInfo("AFPOS_01 inputPin4IC....");
        this.callback = result;
        this.card = cardInfo;
        int timeout_s = (int) (timeout / 1000L);
        swiperController.getPinBlock(timeout_s);
    }

    @Override
    public void onPinBlockReturned(int result, Map<String, String> map) {
        super.onPinBlockReturned(result, map);
        LogUtil.logInfo("AFPOS_01 onReturnPinBlockHandler code:" + result);
        LogUtil.logInfo("AFPOS_01 onReturnPinBlockHandler map:" + (map != null ? map.keySet() : null));
        LogUtil.logInfo("AFPOS_01 onReturnPinBlockHandler cardInfo:" + card);
        // Card type 1 is the value handleCardInfo assigns to a magnetic swipe; for it the
        // transaction is closed on the device, and both outcomes are ignored.
        if (card != null && card.getCardType() == 1) {
            swiperController.transSuccess(new FinalPBOCListener() {
                @Override
                public void onPBOCStopSuccess() {

                }

                @Override
                public void onError(int i, String s) {

                }
            });
        }
        CallResult<CardInfo2> callResult = new CallResult<>();
        // With a null card even a zero result takes the error path: getErrorInfo(0) falls to its
        // default, giving status 5.
        if (result == 0 && card != null) {
            String pinBlock = map.get("PINBLOCK");
            String passStr;
            //全F视为空密码
            if ("FFFFFFFFFFFFFFFF".equalsIgnoreCase(pinBlock)) {
                passStr = "";
            } else {
                passStr = pinBlock;
            }
            card.setPass(passStr);
            // Type 0 (an IC card with data, per handleCardInfo) reports code 8; every other type
            // reports 12.
            callResult.code = card.getCardType() == 0 ? 8 : 12;
            callResult.message = "获取密码成功...";
            callResult.data = card;
            if (callback != null) {
                callback.onResult(-1, callResult);
            }
        } else {
            Map<String, String> errorInfo = getErrorInfo(result);
            callResult.code = 11;
            callResult.status = Integer.valueOf(errorInfo.get("errorCode"));
            callResult.message = errorInfo.get("errorMsg");
            if (callback != null) {
                callback.onResult(-1, callResult);
            }
        }
        card = null;
    }

}
