package com.norlemex.device2;

import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.NotifyPbocData;

import java.util.Map;

/**
 * Gives every DeviceStateListener callback an empty body, so a listener extends this and overrides
 * only what it needs. The class is not abstract, so it can also be used directly as a listener
 * that ignores every event. A method added to DeviceStateListener needs a matching override here,
 * or this class stops compiling.
 */
public class DeviceStateListenerAdapter implements DeviceStateListener{

    @Override
    public void onMessage(String message) {

    }

    @Override
    public void onConfigChanged(NotifyPbocData data) {

    }

    @Override
    public void onPasswordInputs(CardInfo2... cardInfo2) {

    }

    @Override
    public void onProgress(int currLen, int totalLen) {

    }

    @Override
    public void onStateChanged(int newState) {

    }

    @Override
    public void onDeviceFound(DevInfo info) {

    }

    @Override
    public void onDevicesFound(Map<String, DevInfo> infos) {

    }

    @Override
    public void onDeviceChanged(DevInfo info) {

    }

    @Override
    public void onPasswordSet(CardInfo2 info) {

    }

    @Override
    public void onPasswordResult(CardInfo2 info, String msg) {

    }

    @Override
    public void onDataReceived(String data) {

    }

    @Override
    public void onPasswordInvalid(CardInfo2 info) {

    }

    @Override
    public void onPasswordUpdated(CardInfo2 info) {

    }

    /**
     * Error codes are dropped unless a subclass overrides this.
     */
    @Override
    public void onError(int errCode) {

    }

    @Override
    public void onInterrupted() {

    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onFinished() {

    }

    @Override
    public void onDeviceLost(DevInfo info) {

    }

    @Override
    public void onDeviceDetached(DevInfo info) {

    }

    @Override
    public void onCodeReceived(String code) {

    }

    @Override
    public void onSearchStopped() {

    }

    @Override
    public void onInputFailed() {

    }

    @Override
    public void onTradeStarted() {

    }

    @Override
    public void onCardInserted() {

    }

    @Override
    public void onTradeCompleted() {

    }

    @Override
    public void onTradeFinished() {

    }

    @Override
    public void onCardRemoved() {

    }

    @Override
    public void onPinRequested() {

    }

    @Override
    public void onAmountRequested() {

    }

    @Override
    public void onSignatureRequested() {

    }

    @Override
    public void onOnlineRequested() {

    }

    @Override
    public void onReversalRequested() {

    }

    @Override
    public void onCardRead() {

    }

    @Override
    public void onCardError() {

    }
}
