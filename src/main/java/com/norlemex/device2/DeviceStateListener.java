/*
 * Declares the callback set that DeviceManager.registerListener passes on to the session. It
 * covers search, connection, card waiting and reading, PIN entry, MAC, key and AID/RID writes,
 * PBOC steps and state changes. The nested DeviceStateText maps a state number to a Chinese label.
 */
package com.norlemex.device2;

import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.NotifyPbocData;

import java.util.Map;

public interface DeviceStateListener {

    void onErrorMsg(String message);

    void onPBOCSuccess(NotifyPbocData data);

    /**
     * Takes varargs, so it may be called with zero, one or several CardInfo2 objects.
     */
    void onWaitingCardFail(CardInfo2... cardInfo2);

    /**
     * DeviceStateText.describeState below labels the values 1, 2, 4, 8, 16 and 32.
     */
    void onChangeState(int oldState, int newState);

    void onWaitingCardSuccess(int type);

    void onConnectDevSuccess(DevInfo info);

    void onFindDevice(Map<String, DevInfo> infos);

    void onConnectDevFail(DevInfo info);

    void onReadIcDataSuccess(CardInfo2 info);

    void onAppLayerInputPin(CardInfo2 info, String amount);

    void onCalculateMacSuccess(String mac);

    void onReadNFCDataSuccess(CardInfo2 info);

    void onReadCipherDataSuccess(CardInfo2 info);

    void onWriteWorkKeySuccess(String code);

    void onFinalPBOCResult(int errCode);

    void onDevPlugged();

    void onLoseConnect();

    void onTradeFail();

    void onWriteWorkKeyFail();

    void onClosedBtooth();

    void onSearchTimeout();

    void onConnecting(DevInfo info);

    void onWriteAidRidSuccess(DevInfo info);

    void onDisconnectSuccess();

    void onCalculateMacFail();

    void userCancelSuccess();

    void onReadingICCardForV1();

    void onAppLayerInputPinTimeout();

    void writeAidRidInterruptSuccess();

    void onTradeTimeout();

    void bypassedEvent();

    void onPBOCFail();

    void onSearchStartFailure();

    void onDeviceNotSelected();

    void onWriteAidRidFail();

    /**
     * A class nested in an interface is implicitly public and static, so it is used without any
     * listener instance.
     */
    final class DeviceStateText {

        public static String describeState(int newState) {
            String text;

            // Each case is a single power of two; a combined value such as 3 matches no case and
            // falls to the default label.
            switch (newState) {
                case 8:
                    text = "已闲置";
                    break;
                case 1:
                    text = "已断开";
                    break;
                case 2:
                    text = "扫描中";
                    break;
                case 4:
                    text = "连接中";
                    break;
                case 16:
                    text = "断开中";
                    break;
                case 32:
                    text = "工作中";
                    break;
                default:
                    text = "位置状态：错误";
                    break;
            }

            return text;
        }
    }

}
