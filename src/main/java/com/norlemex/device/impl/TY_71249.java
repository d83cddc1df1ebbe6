package com.norlemex.device.impl;

import com.norlemex.b.listener.ResultCallback;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.CallResult;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.device.CardInfo;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.IDevice;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.bluetooth.BluetoothPosDevice;
import com.norlemex.device.listener.CommandListener;

/**
 * The TY 71249 reader (type 9) for the older stack: the cylalix driver BluetoothPosDevice, seen as an
 * IDevice. Each IDevice call goes to its PbocService twin; a CallResult comes back as an
 * AsyncResult (code as type, status as code) and CardInfo2 as CardInfo.
 */
public class TY_71249 extends BluetoothPosDevice implements IDevice {

	private DeviceListener devListener;

	@Override
	public void destory() {
		close();
	}

	@Override
	public DevConfig getCurrentConfig() {
		return DevConfig.getConfigByType(getDeviceType());
	}

	@Override
	public int getDeviceType() {
		return getStatus();
	}

	@Override
	public void disconnDevice(CommandListener<Void> listener) {
		disconnDevice(forward(listener));
	}

	@Override
	public void connectDevice(DevInfo devInfo, CommandListener<Void> listener) {
		connectDevice(devInfo, forward(listener));
	}

	@Override
	public void display(String msg, long amount, CommandListener<Void> listener) {
		display(msg, amount, forward(listener));
	}

	@Override
	public void fetchDeviceInfo(CommandListener<FetchDevInfo2> listener) {
		fetchDeviceInfo(forward(listener));
	}

	@Override
	public void inputPin(CardInfo cardInfo, long amount, String pan, CommandListener<CardInfo> listener) {
		inputPin(toCardInfo2(cardInfo), amount, pan, forwardCard(listener));
	}

	@Override
	public void updateWorkKey(byte[] workKey, CommandListener<Void> listener) {
		updateWorkKey(workKey, forward(listener));
	}

	@Override
	public void inputPin4IC(CardInfo cardInfo, String pan, long amount, CommandListener<CardInfo> listener) {
		inputPin4IC(toCardInfo2(cardInfo), pan, amount, forwardCard(listener));
	}

	@Override
	public void calculateMac(String data, CommandListener<String> listener) {
		calculateMac(data, forward(listener));
	}

	@Override
	public void writeAid(String[] aids, CommandListener<Void> listener) {
		writeAid(aids, forward(listener));
	}

	@Override
	public void writeRid(String[] rids, CommandListener<Void> listener) {
		writeRid(rids, forward(listener));
	}

	@Override
	public void startWaitingCard(long ms, String ckey, int cardType, CommandListener<CardInfo> listener) {
		startWaitingCard(ms, ckey, cardType, forwardCard(listener));
	}

	@Override
	public void readerCardIcData(CardInfo cardInfo, byte extraDataMacType, String pan, CommandListener<CardInfo> listener) {
		readerCardIcData(toCardInfo2(cardInfo), extraDataMacType, pan, forwardCard(listener));
	}

	@Override
	public void onLineICProcess(CallbackPBOCData data, final CommandListener<NotifyPBOCData> listener) {
		onLineICProcess(new NamedData(data.getAuthCode(), data.getPbocData()), new ResultCallback<NotifyPbocData>() {
			@Override
			public void onResult(int resultCode, CallResult<NotifyPbocData> result) {
				NotifyPBOCData pboc = null;
				if (result.data != null) {
					pboc = new NotifyPBOCData();
					pboc.setType(result.data.getType());
					pboc.setResult(result.data.getResult());
				}
				listener.onDevResponse(resultCode, toAsync(result, pboc));
			}
		});
	}

	@Override
	public void finalPBOC(CommandListener<Void> listener) {
		finalPBOC(forward(listener));
	}

	@Override
	public void readerCardDataCipher(CardInfo cardInfo, long l, String pan, CommandListener<CardInfo> listener) {
		readerCardDataCipher(toCardInfo2(cardInfo), l, pan, forwardCard(listener));
	}

	@Override
	public void readerCardNFCData(CardInfo cardInfo, byte extraDataMacType, String pan, CommandListener<CardInfo> listener) {
		readerCardNFCData(toCardInfo2(cardInfo), extraDataMacType, pan, forwardCard(listener));
	}

	@Override
	public void inputPinNFC(CardInfo cardInfo, String pan, long amount, CommandListener<CardInfo> listener) {
		inputPinNFC(toCardInfo2(cardInfo), pan, amount, forwardCard(listener));
	}

	@Override
	public void setDeviceListener(DeviceListener lis) {
		this.devListener = lis;
		setDeviceListener(lis == null ? null : new ListenerCallback() {
			@Override
			public void onDevicePlugged() {
				devListener.onDevicePlugged();
			}

			@Override
			public void onReadingICCard() {
				devListener.onReadingICCard();
			}

			@Override
			public void onLoseConnect() {
				devListener.onLoseConnect();
			}
		});
	}

	@Override
	public void interruptTrade() {
		pause();
	}

	@Override
	public void interruptWriteAid() {
		finish();
	}

	@Override
	public void interruptWriteRid() {
		release();
	}

	@Override
	public void interruptFetch() {
		cancel();
	}

	@Override
	public void interruptConnectDev() {
		reset();
	}

	private static <T> ResultCallback<T> forward(final CommandListener<T> listener) {
		return new ResultCallback<T>() {
			@Override
			public void onResult(int resultCode, CallResult<T> result) {
				listener.onDevResponse(resultCode, toAsync(result, result.data));
			}
		};
	}

	private static ResultCallback<CardInfo2> forwardCard(final CommandListener<CardInfo> listener) {
		return new ResultCallback<CardInfo2>() {
			@Override
			public void onResult(int resultCode, CallResult<CardInfo2> result) {
				listener.onDevResponse(resultCode, toAsync(result, toCardInfo(result.data)));
			}
		};
	}

	private static <T> AsyncResult<T> toAsync(CallResult<?> result, T data) {
		AsyncResult<T> async = new AsyncResult<T>();
		async.type = result.code;
		async.code = result.status;
		async.msg = result.message;
		async.data = data;
		return async;
	}

	private static CardInfo2 toCardInfo2(CardInfo c) {
		if (c == null) {
			return null;
		}
		CardInfo2 card = new CardInfo2();
		card.setCardType(c.getCardType());
		card.setCardNo(c.getCardNo());
		card.setPan(c.getPan());
		card.setCardMaskNo(c.getCardMaskNo());
		card.setCardTrailNo(c.getCardTrailNo());
		card.setTrack1(c.getTrack1());
		card.setTrack2(c.getTrack2());
		card.setTrack3(c.getTrack3());
		card.setCardSerial(c.getCardSerial());
		card.setMac(c.getMac());
		card.setPass(c.getPass());
		card.setIcData(c.getIcData());
		card.setRandom(c.getRandom());
		return card;
	}

	private static CardInfo toCardInfo(CardInfo2 c) {
		if (c == null) {
			return null;
		}
		CardInfo card = new CardInfo();
		card.setCardType(c.getCardType());
		card.setCardNo(c.getCardNo());
		card.setPan(c.getPan());
		card.setCardMaskNo(c.getCardMaskNo());
		card.setCardTrailNo(c.getCardTrailNo());
		card.setTrack1(c.getTrack1());
		card.setTrack2(c.getTrack2());
		card.setTrack3(c.getTrack3());
		card.setCardSerial(c.getCardSerial());
		card.setMac(c.getMac());
		card.setPass(c.getPass());
		card.setIcData(c.getIcData());
		card.setRandom(c.getRandom());
		return card;
	}
}
