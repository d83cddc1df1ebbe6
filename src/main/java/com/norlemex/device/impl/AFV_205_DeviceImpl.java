/*
 * Extends the base driver so that the PIN is read from the device's own keypad instead of being
 * left to the caller. inputPin and inputPin4IC remember the card and request a PIN block with a
 * timeout in whole seconds. The base class's listener routes the reply to onReturnPinBlockHandler,
 * which adds the PIN, reports it and then forgets the card. Because the card and the listener are
 * each held in one field, only one PIN request should be outstanding at a time.
 */
package com.norlemex.device.impl;

import com.zenrebex.anf01.lib.inter.FinalPBOCListener;
import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.listener.CommandListener;

import java.util.Map;

public class AFV_205_DeviceImpl extends AFV_106_DeviceImpl {

	/**
	 * Set by each PIN request and cleared at the end of every onReturnPinBlockHandler call. A
	 * reply that arrives with no stored card is reported as an error.
	 */
	private CardInfo cardInfo;

	@Override
	public int getDeviceType() {
		return DeviceType.DEV_TYPE_AFV_205;
	}

	@Override
	public DevConfig getCurrentConfig() {
		return DevConfig.getConfigByType(DeviceType.DEV_TYPE_AFV_205);
	}
	
	@Override
	public void inputPin(CardInfo cardInfo,
			long payTimeOutMill, String amount, CommandListener<CardInfo> commandListner) {
		SDKLog.i("AFPOS_01 inputPin....");
		this.mCommandListener = commandListner;
		this.cardInfo = cardInfo;
		// For example, 60000 ms becomes 60 s, and any value under 1000 becomes 0.
		int timeOut = (int) (payTimeOutMill/1000);
		mController.getPinBlock(timeOut);
	}

	@Override
	public void inputPin4IC(CardInfo cardInfo, String amount,
			long payTimeOutMill, CommandListener<CardInfo> commandListner) {
		SDKLog.i("AFPOS_01 inputPin4IC....");
		this.mCommandListener = commandListner;
		this.cardInfo = cardInfo;
		int timeOut = (int) (payTimeOutMill/1000);
		mController.getPinBlock(timeOut);
	}

	@Override
	public void onReturnPinBlockHandler(int code, Map<String, String> res) {
		super.onReturnPinBlockHandler(code, res);
		SDKLog.i("AFPOS_01 onReturnPinBlockHandler code:"+code);
		SDKLog.i("AFPOS_01 onReturnPinBlockHandler cardType:"+(cardInfo == null ? null : String.valueOf(cardInfo.getCardType())));
		// 磁条卡在取得密码后结束设备端交易流程
		if (cardInfo !=null ) {
			// Type 1 is what the base card-info handler assigns to magnetic cards. For them,
			// transSuccess is sent with a listener that ignores both outcomes.
			if (cardInfo.getCardType()==1) {
				mController.transSuccess(new FinalPBOCListener() {

					@Override
					public void onPBOCStopSuccess() {
					}

					@Override
					public void onError(int errorCode, String errorMessage) {
						
					}
				});
			}
		}

		AsyncResult<CardInfo> payResult = new AsyncResult<CardInfo>();

		// With no stored card, the error branch runs even for code 0, and getErrorInfo(0) gives
		// code 5.
		if (code == 0&&cardInfo!=null) {
			String pinBolck = res.get("PINBLOCK");
			// A PIN block made entirely of F digits is stored as an empty string.
			if ("FFFFFFFFFFFFFFFF".equalsIgnoreCase(pinBolck)) {
				pinBolck="";
			}
			cardInfo.setPass(pinBolck);
			// Cards typed 0 (IC cards with full data) report type 8; every other card type reports
			// 12.
			payResult.type = cardInfo.getCardType()==0 ? 8 : 12;
			payResult.msg = "获取密码成功...";
			payResult.data = cardInfo;
			if (mCommandListener != null) {
				mCommandListener.onDevResponse(-1, payResult);
			}
		} else {
			Map<String, String> error = getErrorInfo(code);
			payResult.type = 11;
			payResult.code = Integer.valueOf(error.get("errorCode"));
			payResult.msg = error.get("errorMsg");
			if (mCommandListener != null) {
				mCommandListener.onDevResponse(-1, payResult);
			}
		}
		
		cardInfo = null;
	}

}
