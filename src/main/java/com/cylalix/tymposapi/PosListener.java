/*
 * Callbacks raised by PosService and its message handler as device, key, MAC, card and transaction
 * steps finish; results arrive as booleans, byte arrays or untyped HashMaps.
 */
package com.cylalix.tymposapi;

import java.util.HashMap;

public interface PosListener {

    void onDeviceOpened(boolean isOpened);

    void onStatusChecked(boolean[] status);

    void onMacReceived(byte[] mac);

    void onCardRead(HashMap cardInfo);

    void onDeviceChecked(boolean isOnline);

    void onCardRejected(HashMap deviceInfo);

    void onReleased();

    void onStatusUpdate(HashMap params);

    void onTransactionResult(HashMap data);
}
