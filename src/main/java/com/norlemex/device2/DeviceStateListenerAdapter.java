/*
 * Implements all DeviceStateListener callbacks as no-ops, so a subclass registered through
 * DeviceManager.registerListener overrides only the events it needs. The class is concrete, so it
 * can also be registered as is; it then receives every event and ignores it. It keeps no state,
 * and the method order here has no meaning.
 */
package com.norlemex.device2;

import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.NotifyPbocData;

import java.util.Map;

public class DeviceStateListenerAdapter implements DeviceStateListener{

    /**
     * Error text is dropped unless a subclass overrides this.
     */
    @Override
    public void onErrorMsg(String message) {

    }

    @Override
    public void onPBOCSuccess(NotifyPbocData data) {

    }

    /**
     * The varargs parameter matches the interface; an override may receive an empty array.
     */
    @Override
    public void onWaitingCardFail(CardInfo2... cardInfo2) {

    }

    /**
     * State changes are ignored here; an override can get a label for them from
     * DeviceStateText.describeState.
     */
    @Override
    public void onChangeState(int oldState, int newState) {

    }

    @Override
    public void onWaitingCardSuccess(int type) {

    }

    @Override
    public void onConnectDevSuccess(DevInfo info) {

    }

    /**
     * The map of found devices, keyed by String, is ignored here.
     */
    @Override
    public void onFindDevice(Map<String, DevInfo> infos) {

    }

    @Override
    public void onConnectDevFail(DevInfo info) {

    }

    @Override
    public void onReadIcDataSuccess(CardInfo2 info) {

    }

    @Override
    public void onAppLayerInputPin(CardInfo2 info, String amount) {

    }

    @Override
    public void onCalculateMacSuccess(String mac) {

    }

    @Override
    public void onReadNFCDataSuccess(CardInfo2 info) {

    }

    @Override
    public void onReadCipherDataSuccess(CardInfo2 info) {

    }

    /**
     * The errCode is discarded unless overridden.
     */
    @Override
    public void onFinalPBOCResult(int errCode) {

    }

    @Override
    public void onDevPlugged() {

    }

    /**
     * A lost connection goes unnoticed unless a subclass overrides this.
     */
    @Override
    public void onLoseConnect() {

    }

    @Override
    public void onClosedBtooth() {

    }

    @Override
    public void onSearchTimeout() {

    }

    @Override
    public void onConnecting(DevInfo info) {

    }

    @Override
    public void onWriteAidRidSuccess(DevInfo info) {

    }

    @Override
    public void onWriteWorkKeySuccess(String code) {

    }

    /**
     * Trade failure and trade timeout are both silent in this adapter.
     */
    @Override
    public void onTradeFail() {

    }

    @Override
    public void onWriteWorkKeyFail() {

    }

    @Override
    public void onDisconnectSuccess() {

    }

    @Override
    public void onCalculateMacFail() {

    }

    @Override
    public void userCancelSuccess() {

    }

    @Override
    public void onReadingICCardForV1() {

    }

    @Override
    public void onAppLayerInputPinTimeout() {

    }

    @Override
    public void writeAidRidInterruptSuccess() {

    }

    @Override
    public void onTradeTimeout() {

    }

    @Override
    public void bypassedEvent() {

    }

    @Override
    public void onPBOCFail() {

    }

    @Override
    public void onSearchStartFailure() {

    }

    @Override
    public void onDeviceNotSelected() {

    }

    @Override
    public void onWriteAidRidFail() {

    }
}
