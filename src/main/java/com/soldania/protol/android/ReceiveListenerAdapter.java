/*
 * Implements BluetoothReceiveListener by forwarding to the controller's listener and logger. Every
 * error message is shown, but only certain error codes are also passed on through onError.
 * Received data is only logged as hex, and timeouts are only logged.
 */
package com.soldania.protol.android;

import com.soldania.android.ftf.Util;

// 蓝牙消息接收对象
final class ReceiveListenerAdapter implements BluetoothReceiveListener {
    ReceiveListenerAdapter(BLECommandController controller) {
        this.controller = controller;
    }

        @Override
        public final void onError(int errorId, String message) {

            // The message is shown for every error code before any filtering, so codes that are
            // not forwarded below still reach onShowMessage.
            controller.listener.onShowMessage(message);

            controller.logger.debug("code: " + errorId + "\n" + "msg" + message);
            // The ZHONG_HUI customer also gets -201 forwarded, while -2 and -1 are forwarded for
            // every customer.
            if (controller.customer == Customer.ZHONG_HUI
                    && errorId == -201) {
                controller.listener.onError(errorId, message);
            }
            if (errorId == -2) {
                controller.listener.onError(errorId, message);
            } else if (errorId == -1) {
                controller.listener.onError(errorId, message);
            } 
        }

        // 蓝牙，接收数据
        @Override
        public final void onReceiveData(byte[] data) {
            controller.logger.debug("------elvotro Bluetooth " + "onReceive :"
                    + Util.BinToHex(data, 0, data.length));
        }

        @Override
        public final void onTimeOut() {
            controller.logger.debug("Bluetooth send timeout");
        }

    

    private final BLECommandController controller;

}
