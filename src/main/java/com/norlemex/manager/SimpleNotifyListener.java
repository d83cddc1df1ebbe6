/*
 * Implements every NotifyListener callback with an empty body, so a subclass overrides only the
 * events it needs and the others are silently ignored.
 */
package com.norlemex.manager;

import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;

import java.util.Map;

/**
 * NotifyListener的辅助类，默认空实现
 */
public class SimpleNotifyListener implements NotifyListener {

	/**
	 * Devices arrive keyed by String; the default discards the map.
	 */
	@Override
	public void onFindDevice(Map<String, DevInfo> devInfos) {
	}

	@Override
	public void onSearchTimeout() {
	}

	@Override
	public void onSearchStartFailure() {
	}

	@Override
	public void onConnectDevSuccess(DevInfo info) {
	}

	@Override
	public void onDisconnectSuccess() {
	}

	@Override
	public void onWaitingCardSuccess(int type) {
	}

	@Override
	public void onReadIcDataSuccess(CardInfo cardInfo) {
	}

	@Override
	public void onReadNFCDataSuccess(CardInfo cardInfo) {
	}

	@Override
	public void userCancelSuccess() {
	}

	@Override
	public void userCancelFail() {
	}

	@Override
	public void onReadCipherDataSuccess(CardInfo os) {
	}

	@Override
	public void bypassedEvent() {
	}

	@Override
	public void onConnectDevFail(DevInfo info) {
	}

	@Override
	public void writeAidRidInterruptSuccess() {
	}

	@Override
	public void onTradeTimeout() {
	}

	@Override
	public void onWriteWorkKeyFail() {
	}

	@Override
	public void onWriteAidRidSuccess(DevInfo deviInfo) {
	}

	/**
	 * Varargs: when the caller passes no CardInfo, the parameter is an empty array rather than
	 * null.
	 */
	@Override
	public void onWaitingCardFail(CardInfo... userPassword) {
	}

	@Override
	public void onDeviceNotSelected() {
	}

	@Override
	public void onLoseConntect() {
	}

	@Override
	public void onWriteAidRidFail() {
	}

	@Override
	public void onClosedBtooth() {
	}

	@Override
	public void onTradeFail() {
	}

	@Override
	public void onCalculateMacSuccess(String mac) {
	}

	@Override
	public void onConnecting(DevInfo devInfo) {
	}

	/**
	 * Arguments are State bits, e.g. CONNECTING (4) to IDLE (8); State.toString names single bits
	 * only, so a combined mask falls back to its error text.
	 */
	@Override
	public void onChangeState(int oldState, int newState) {
	}

	@Override
	public void onCalculateMacFail() {
	}

	@Override
	public void onPBOCSuccess(NotifyPBOCData notifyPBOCData) {
	}

	@Override
	public void onPBOCFail() {
	}

	@Override
	public void onDevPlugged() {
	}

	@Override
	public void onReadingICCardForV1() {
	}

	/**
	 * The interface docs tie setPassword and inputPasswordFail to this event, so an override
	 * normally answers with one of them.
	 */
	@Override
	public void onAppLayerInputPin(CardInfo cardInfo, String amount) {
	}

	@Override
	public void onAppLayerInputPinTimeout() {
	}

	/**
	 * The default drops the message, so errors go unseen unless this is overridden.
	 */
	@Override
	public void onErrorMsg(String msg) {
	}

	@Override
	public void onWriteWorkKeySuccess(String keyKsn) {
	}

	@Override
	public void onWriteAidSuccess(String selectId) {
	}

	@Override
	public void onWriteRidSuccess(String data) {
	}

}
