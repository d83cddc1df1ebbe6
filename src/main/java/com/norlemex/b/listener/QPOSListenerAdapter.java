/*
 * Gives each QPOSServiceListener callback declared here an empty body, so a subclass overrides
 * only the events it needs and the rest are ignored. Because the class is abstract, it is only
 * ever used through a subclass. It holds no state and imposes no call order. Each method ignores
 * its arguments, so anything not overridden has no effect at all.
 */
package com.norlemex.b.listener;

import com.dspread.xpos.QPOSService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public abstract class QPOSListenerAdapter implements QPOSService.QPOSServiceListener {

	@Override
	public void onRequestWaitingUser() {

	}

	@Override
	public void onQposInfoResult(Hashtable<String, String> posInfoData) {

	}

	@Override
	public void onQposIdResult(Hashtable<String, String> posIdTable) {

	}

	/**
	 * Device error states are discarded unless a subclass overrides this.
	 */
	@Override
	public void onError(QPOSService.Error errorState) {
	}

	@Override
	public void onRequestDisplay(QPOSService.Display displayMsg) {
	}

	@Override
	public void onRequestNoQposDetected() {
	}

	/**
	 * The offered ArrayList of Strings is ignored here; an override is needed to act on it.
	 */
	@Override
	public void onRequestSelectEmvApp(ArrayList<String> appList) {
	}

	/**
	 * Both the trade result and its decodeData table are dropped unless this is overridden.
	 */
	@Override
	public void onDoTradeResult(QPOSService.DoTradeResult result, Hashtable<String, String> decodeData) {
	}

	@Override
	public void onConfirmAmountResult(boolean confirmed) {

	}

	@Override
	public void onRequestFinalConfirm() {

	}

	/**
	 * The card number string is discarded here.
	 */
	@Override
	public void onGetCardNoResult(String cardNo) {

	}

	/**
	 * The tlv string is ignored; only an override can act on it.
	 */
	@Override
	public void onRequestOnlineProcess(String tlv) {
	}

	@Override
	public void onReturnCustomConfigResult(boolean isSuccess, String config) {
	}

	@Override
	public void onSetParamsResult(boolean isSuccess, Hashtable<String, Object> returnParams) {
	}

	/**
	 * This and the three Bluetooth bonding callbacks after it are all empty, so bonding progress
	 * and failure go unreported by default.
	 */
	@Override
	public void onBluetoothBondFailed() {


	}

	@Override
	public void onBluetoothBonding() {

	}

	@Override
	public void onBluetoothBonded() {

	}

	@Override
	public void onBluetoothBondTimeout() {

	}

	@Override
	public void onReturnPowerOnIccResult(boolean isSuccess, String ksn, String atr, int atrLen) {

	}

	@Override
	public void onReturnPowerOffIccResult(boolean isSuccess) {

	}

	@Override
	public void onReturnApduResult(boolean isSuccess, String apdu, int apduLen) {

	}

	@Override
	public void onReturnSetSleepTimeResult(boolean isSuccess) {

	}

	/**
	 * The PIN result table is dropped here.
	 */
	@Override
	public void onReturnGetPinResult(Hashtable<String, String> result) {

	}

	@Override
	public void onGetInputAmountResult(boolean isSuccess, String amount) {

	}

	@Override
	public void onReturnBatchSendAPDUResult(LinkedHashMap<Integer, String> batchSendAPDUResponse) {

	}

	@Override
	public void onRequestCalculateMac(String calMac) {
	}

	@Override
	public void onCbcMacResult(String result) {
	}

	@Override
	public void onGetPosComm(int mod, String amount, String posid) {
	}

	@Override
	public void onPinKey_TDES_Result(String pinBlock) {
	}

	@Override
	public void onRequestTransactionResult(QPOSService.TransactionResult transactionResult) {
	}

	@Override
	public void onRequestTransactionLog(String tlv) {

	}

	@Override
	public void onRequestBatchData(String tlv) {
	}

	/**
	 * Both connect and disconnect notices are ignored unless overridden.
	 */
	@Override
	public void onRequestQposConnected() {
	}

	@Override
	public void onRequestQposDisconnected() {
	}

	@Override
	public void onReturnDownloadRsaPublicKey(HashMap<String, String> map) {

	}

	/**
	 * The arg0 byte array is ignored.
	 */
	@Override
	public void onRequestSignatureResult(byte[] arg0) {
	}

	@Override
	public void onRequestIsServerConnected() {
	}

	@Override
	public void onReturnNFCApduResult(boolean arg0, String arg1, int arg2) {
	}

	@Override
	public void onReturnPowerOffNFCResult(boolean arg0) {
	}

	@Override
	public void onReturnPowerOnNFCResult(boolean arg0, String arg1, String arg2, int arg3) {

	}

	@Override
	public void onRequestTime() {
	}

	@Override
	public void onRequestUpdateWorkKeyResult(QPOSService.UpdateInformationResult updateInformationResult) {
	}

	@Override
	public void onRequestSetAmount() {
	}

	@Override
	public void onRequestSetPin() {
	}

	/**
	 * Firmware update results are discarded here.
	 */
	@Override
	public void onUpdatePosFirmwareResult(QPOSService.UpdateInformationResult result) {
	}

	@Override
	public void onLcdShowCustomDisplay(boolean arg0) {
	}

	@Override
	public void onUpdateMasterKeyResult(boolean arg0, Hashtable<String, String> arg1) {
	}

	@Override
	public void onEmvICCExceptionData(String arg0) {
	}


	@Override
	public void onReadBusinessCardResult(boolean arg0, String arg1) {
	}

	@Override
	public void onWriteBusinessCardResult(boolean arg0) {
	}

	@Override
	public void onReturnReversalData(String arg0) {
	}

	@Override
	public void onReturniccCashBack(Hashtable<String, String> arg0) {

	}

	/**
	 * The success flag for setting the master key is ignored.
	 */
	@Override
	public void onReturnSetMasterKeyResult(boolean isSuccess) {

	}
}
