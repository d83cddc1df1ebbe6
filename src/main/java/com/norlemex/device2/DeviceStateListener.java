package com.norlemex.device2;

import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.NotifyPbocData;

import java.util.Map;

/**
 * Callbacks for device, connection, card and trade events. DeviceStateListenerAdapter gives empty
 * defaults for all of them.
 */
public interface DeviceStateListener {

    void onMessage(String message);

    void onConfigChanged(NotifyPbocData data);

    void onPasswordInputs(CardInfo2... cardInfo2);

    void onProgress(int currLen, int totalLen);

    void onStateChanged(int newState);

    void onDeviceFound(DevInfo info);

    void onDevicesFound(Map<String, DevInfo> infos);

    void onDeviceChanged(DevInfo info);

    void onPasswordSet(CardInfo2 info);

    void onPasswordResult(CardInfo2 info, String msg);

    void onDataReceived(String data);

    void onPasswordInvalid(CardInfo2 info);

    void onPasswordUpdated(CardInfo2 info);

    void onCodeReceived(String code);

    void onError(int errCode);

    void onInterrupted();

    void onDisconnected();

    void onSearchStopped();

    void onInputFailed();

    void onConnected();

    void onFinished();

    void onDeviceLost(DevInfo info);

    void onDeviceDetached(DevInfo info);

    void onTradeStarted();

    void onCardInserted();

    void onTradeCompleted();

    void onTradeFinished();

    void onCardRemoved();

    void onPinRequested();

    void onAmountRequested();

    void onSignatureRequested();

    void onOnlineRequested();

    void onReversalRequested();

    void onCardRead();

    void onCardError();

    final class DeviceStateText {

        /**
         * Maps one state value to a label: 1 disconnected, 2 scanning, 4 connecting, 8 idle, 16
         * disconnecting, 32 working. Each is a single bit, so a combined value such as 3 matches
         * no case and gets the default text.
         */
        public static String describeState(int newState) {
            String text;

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
