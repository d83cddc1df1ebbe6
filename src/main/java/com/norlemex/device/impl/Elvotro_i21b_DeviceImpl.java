/*
 * Adapts the IDevice contract to a BLE card reader controller. init builds that controller with a
 * callback listener that turns error -2 into a lost-connection notice. Most commands then block on
 * a controller call inside a new thread, pack the outcome into an AsyncResult with a numeric type,
 * code and message, and hand it to the caller's CommandListener. Several steps (magstripe read,
 * PIN entry, IC read, display, final PBOC) make no controller call and answer with fixed results.
 * The controller and device listener are shared by all calls, so init must run before any
 * controller-backed method and again after destory.
 */
package com.norlemex.device.impl;

import android.content.Context;
import android.text.TextUtils;

import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.IDevice;
import com.norlemex.device.IsoUtil;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.device.listener.CommandListener;
import com.soldania.android.ftf.Util;
import com.soldania.protol.android.BLECommandController;
import com.soldania.protol.android.CommandReturn;
import com.soldania.protol.android.CommunicationListener;
import com.soldania.protol.android.TransactionDateTime;
import com.soldania.protol.android.TransactionInfo;
import com.soldania.protol.android.TransationCurrencyCode;
import com.soldania.protol.android.TransationTime;
import com.soldania.protol.android.TransationType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Elvotro i21b implementation of IDevice over BLECommandController. Almost every command runs on a
 * new thread and answers through its listener, so callbacks arrive off the caller's thread.
 */
public class Elvotro_i21b_DeviceImpl implements IDevice {

	/**
	 * Set by interruptWriteAid on the caller's thread and polled by the writeAid worker loop;
	 * volatile makes the change visible across threads.
	 */
	private volatile boolean isInterruptAddAid;
	/**
	 * Same role as isInterruptAddAid, but for the writeRid loop.
	 */
	private volatile boolean isInterruptAddRid;

	/**
	 * Created in init and nulled in destory, so it is null outside that span.
	 */
	private BLECommandController controller;

	/**
	 * Notified only from onError with code -2; it may be null, which that handler checks.
	 */
	private DeviceListener devListener;

	private byte[] random;

	@Override
	public void init(Context ctx) {
		// Every callback in this listener only logs, except onError.
		controller = BLECommandController.GetInstance(ctx,
				new CommunicationListener() {
					@Override
					public void onWaitingcard() {
						SDKLog.i("onWaitingcard");
					}

					@Override
					public void onWaitingPin() {
						SDKLog.i("onWaitingPin");

					}

					@Override
					public void onWaitingOper() {
						SDKLog.i("onWaitingOper");
					}

					@Override
					public void onTimeout() {
						SDKLog.i("onTimeout");
					}

					@Override
					public void onShowMessage(String message2Display) {
						SDKLog.i("onShowMessage:" + message2Display);

					}

					@Override
					public void onICWaitingOper() {
						SDKLog.i("onICWaitingOper");
					}

					@Override
					public void onError(int error, String errorMessage) {
						SDKLog.i("i21b DeviceImpl onError code:" + error);
						SDKLog.i(errorMessage);
						// Error -2 is the only code mapped to a lost-connection notification;
						// other errors are just logged.
						if (-2 == error) {
							if (null != devListener) {
								devListener.onLoseConnect();
							}
						}
					}
				}
				);
	}

	@Override
	public void interruptConnectDev() {
		// comm_reset runs synchronously on the caller's thread and no response is delivered.
		controller.comm_reset();
		
	}

	@Override
	public void interruptFetch() {
		controller.comm_reset();
	}

	@Override
	public void interruptTrade() {
		// The reset happens first on the caller's thread; Get_CommExit then runs on a worker, and
		// its result is only logged.
		controller.comm_reset();
		new Thread() {
			public void run() {
				CommandReturn cr = controller.Get_CommExit();
				SDKLog.i("Get_CommExit Result:" + cr.Return_Result);
			};
		}.start();
	}

	@Override
	public void interruptWriteAid() {
		// Only raises the flag; the writeAid loop checks it before each entry, so an entry already
		// being sent still completes.
		isInterruptAddAid = true;
	}

	@Override
	public void interruptWriteRid() {
		isInterruptAddRid = true;
	}

	@Override
	public void setDeviceListener(DeviceListener listener) {
		devListener = listener;
	}

	@Override
	public int getDeviceType() {
		SDKLog.i("getDeviceType Elvotro_i21b");
		return DeviceType.DEV_TYPE_ELVOTRO_i21b;
	}

	@Override
	public void connectDevice(final DevInfo info,
			final CommandListener<Void> listener) {
		new Thread() {
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				try {
					// A return of 0 reports type 1; any other return or an exception reports type
					// 0. Either way the listener gets exactly one response.
					int res = controller.openDevice(info.getMacAddress());
					if (res == 0) {
						result.type = 1;
						result.msg = "设备连接成功...";
					} else {
						result.type = 0;
						result.msg = "设备连接失败...";
					}
				} catch (Exception e) {
					SDKLog.e("connectDevice error");
					result.type = 0;
					result.msg = "设备连接失败...";
				}
				listener.onDevResponse(-1, result);
			};
		}.start();
	}

	@Override
	public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener) {
		SDKLog.i("i21b fetchDeviceInfo");
		new Thread() {
			public void run() {
				AsyncResult<FetchDevInfo2> result = new AsyncResult<FetchDevInfo2>();
				try {
					
					CommandReturn cr = controller.getTerminalTypeReI21();
					
					if(cr!=null){
						SDKLog.i("Result:"+cr.Return_Result);
					}
					if (cr != null && cr.Return_Result == 0) {
						FetchDevInfo2 info = new FetchDevInfo2();
						// The KSN bytes are hex-encoded, then upper-cased and have their first
						// four hex digits replaced below, e.g. 1234abcd becomes 7500ABCD.
						String ksn = Util.BinToHex(cr.ksn, 0, cr.ksn.length);
						// An empty KSN is reported as type 4; Return_Result is 0 here, so
						// transCode gives code 0 and getMsgByCode an empty message.
						if(TextUtils.isEmpty(ksn)){
							result.type = 4;
							result.code = transCode(cr.Return_Result);
							result.msg = getMsgByCode(cr.Return_Result);
							listener.onDevResponse(0, result);
							return;
						}
						ksn =ksn.toUpperCase(Locale.US);
						// A KSN shorter than four hex digits makes substring throw, which lands in
						// the catch and reports type 4.
						ksn = "7500" + ksn.substring(4, ksn.length());
						info.setKsn(ksn);
						// btName is decoded with the platform default charset.
						info.setName(new String(cr.btName));
						result.type = 3;
						result.code = 0;
						result.msg = "设备信息获取成功...";
						result.data = info;
						listener.onDevResponse(0, result);
					} else {
						result.type = 4;
						result.code=transCode(cr.Return_Result);
						result.msg = getMsgByCode(cr.Return_Result);
						listener.onDevResponse(0, result);
					}
				} catch (Exception e) {
					// Any exception yields type 4 with code and message left at their AsyncResult
					// defaults.
					e.printStackTrace();
					result.type = 4;
					listener.onDevResponse(0, result);
				}
			};
		}.start();
	}

	@Override
	public void disconnDevice(final CommandListener<Void> listener) {
		SDKLog.i("i21b disconnDevice");
		new Thread() {
			public void run() {
				// closeDevice has no return value to check; the response always reports type 6
				// with code 0.
				controller.closeDevice();
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 6;
				result.code = 0;
				result.msg = "断开设备成功...";
				listener.onDevResponse(0, result);
			};
		}.start();
	}

	@Override
	public void updateWorkKey(final byte[] pin,
			final CommandListener<Void> listener) {
		SDKLog.i("i21b updateWorkKey");
		new Thread() {
			public void run() {
				// The same key block is passed for all three key arguments; 0 gives type 17,
				// anything else type 15 with a transCode code.
				CommandReturn res = controller.Get_RenewKey(pin, pin, pin);
				AsyncResult<Void> result = new AsyncResult<Void>();
				SDKLog.i("res.Return_Result:" + res.Return_Result);
				if (res != null && res.Return_Result == 0) {
					result.type = 17;
					result.msg = "载入工作密钥成功...";
				} else {
					result.type = 15;
					result.code=transCode(res.Return_Result);
					SDKLog.i("res.Return_Result:" + res.Return_Result);
					result.msg = "写入工作密钥失败...";
				}
				listener.onDevResponse(-1, result);
			};
		}.start();
	}

	@Override
	public void writeAid(final String[] aids,
			final CommandListener<Void> listener) {
		SDKLog.i("i21b writeAid");
		// Cleared on the caller's thread before the worker starts, so an interrupt issued before
		// this call has no effect.
		isInterruptAddAid = false;
		new Thread() {
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				int i;
				// Entry i is hex-decoded after a 31 prefix and written to slot i. The first
				// nonzero return stops the loop and reports i as the count written, e.g. failure
				// on the third entry reports 2.
				for (i = 0; i < aids.length && !isInterruptAddAid; i++) {
					SDKLog.i("writeAid index:" + i);
					byte[] aid = IsoUtil.Hex2Byte("31" + aids[i]);
					CommandReturn cr = controller.updateTerminalParameters(1, i,
							aid);
					if (cr.Return_Result != 0) {
						result.type = 18;
						result.code=transCode(cr.Return_Result);
						result.msg = "写入数据失败,已写入" + i + "条...";
						listener.onDevResponse(-1, result);
						return;
					}
				}
				// If the flag is set only after the last entry, i equals aids.length and the run
				// still counts as success.
				if (isInterruptAddAid && i < aids.length) {
					result.type = 18;
					result.msg = "写入数据被中断,已写入" + i + "条...";
					listener.onDevResponse(-1, result);
				} else {
					result.type = 16;
					result.code = 0;
					result.msg = "写入Aid数据成功...";
					listener.onDevResponse(-1, result);
				}
			};
		}.start();
	}

	@Override
	public void writeRid(final String[] rids,
			final CommandListener<Void> listener) {
		SDKLog.i("i21b writeRid");
		isInterruptAddRid = false;
		new Thread() {
			public void run() {
				int i;
				AsyncResult<Void> result = new AsyncResult<Void>();
				// Same flow as writeAid, but with parameter kind 0 and result types 19 for failure
				// and 17 for success.
				for (i = 0; i < rids.length && !isInterruptAddRid; i++) {
					SDKLog.i("writeRid index:" + i);
					byte[] rid = IsoUtil.Hex2Byte("31" + rids[i]);
					CommandReturn cr = controller.updateTerminalParameters(0, i,
							rid);
					if (cr.Return_Result != 0) {
						result.type = 19;
						result.code=transCode(cr.Return_Result);
						result.msg = "写入数据失败,已写入" + i + "条...";
						listener.onDevResponse(-1, result);
						return;
					}
				}
				if (isInterruptAddRid && i < rids.length) {
					result.type = 19;
					result.msg = "写入数据被中断,已写入" + i + "条...";
					listener.onDevResponse(-1, result);
				} else {
					result.type = 17;
					result.code = 0;
					result.msg = "写入Rid数据成功...";
					listener.onDevResponse(-1, result);
				}
			};
		}.start();
	}

	@Override
	public void startWaitingCard(final long timeout, final String amount,
			int supportPayType, final CommandListener<CardInfo> listener) {
		new Thread() {
			public void run() {
				// The formatted string looks like YYMMDD,hhmmss; date takes characters 0–5 and
				// time characters 7–12, skipping the comma at index 6.
				SimpleDateFormat df = new SimpleDateFormat("yyMMdd,HHmmss",
						Locale.US);
				String dtime = df.format(new Date());
				String date = dtime.substring(0, 6);
				String time = dtime.substring(7, 13);

				TransactionInfo info = new TransactionInfo();
				TransationType type = new TransationType();
				TransationTime ttime = new TransationTime();
				TransactionDateTime dateTime = new TransactionDateTime();
				TransationCurrencyCode currencyCode = new TransationCurrencyCode();

				// The amount is parsed as a whole number; zero selects type 31, any other value
				// type 00.
				if (Long.parseLong(amount) == 0) {
					type.setType("31");
				} else {
					type.setType("00");
				}
				ttime.setTime(time);
				dateTime.setDateTime(date);
				currencyCode.setCode("0156");

				info.setTime(ttime);
				info.setType(type);
				info.setDateTime(dateTime);
				info.setCurrencyCode(currencyCode);

				// The three binary strings become the first three bytes of the option array passed
				// to the swiper, followed by a zero byte.
				int flag1 = Util.binaryStr2Byte("00000000");
				int flag2 = Util.binaryStr2Byte("10111110");
				int flag3 = Util.binaryStr2Byte("00000100");

				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				SDKLog.i("startWaitingCard timeout:" + timeout / 1000);
				try {
					// The timeout is divided by 1000 with truncation, e.g. 30500 becomes 30.
					CommandReturn cr = controller.statEmvSwiperI21((byte) 0x00,
							new byte[] { (byte) flag1, (byte) flag2,
									(byte) flag3, 0x00 }, null, amount, null,
							(int) (timeout / 1000), info);
					SDKLog.i("random:" + cr.Return_PSAMRandom);
					SDKLog.i("startWaitingCard cr:" + cr);

					if (cr != null && cr.Return_Result == 0) {

						CardInfo cardInfo = new CardInfo();
						result.type = 3;
						result.msg = "等待刷卡成功...";
						// CardType 1 is treated as IC: CardInfo type 0, code 0, with EMV data and
						// card serial. Any other value is treated as magstripe: type 1, code 1,
						// empty track 1 and hex track 3.
						if (1 == cr.CardType) {
							result.code = 0;
							cardInfo.setCardType(0);
							cardInfo.setIcData(IsoUtil
									.Byte2Hex(cr.emvDataInfo));
							cardInfo.setCardSerial(IsoUtil
									.Byte2Hex(cr.CardSerial));
						} else {
							result.code = 1;
							cardInfo.setCardType(1);
							cardInfo.setTrack1("");
							cardInfo.setTrack3(IsoUtil
									.Byte2Hex(cr.Return_Track3));
						}

						// Left null when absent, which makes isEmpty reject the card.
						if (cr.Return_ENCCardNo != null) {
							cardInfo.setCardNo(new String(cr.Return_ENCCardNo));
						}
						cardInfo.setTrack2(IsoUtil.Byte2Hex(cr.Return_PSAMTrack));
						cardInfo.setPan(IsoUtil.Byte2Hex(cr.Return_PAN));

						SDKLog.i("cr.Return_Result == 0 CardInfo:" + cardInfo);

						// Even with Return_Result 0, missing fields turn the reply into type 2,
						// with code 0 and an empty message derived from that 0.
						if (isEmpty(cardInfo)) {
							result.type = 2;
							result.code=transCode(cr.Return_Result);
							result.msg = getMsgByCode(cr.Return_Result);
							listener.onDevResponse(-1, result);
						} else {
							result.data = cardInfo;
							listener.onDevResponse(-1, result);
						}
					} else {
						SDKLog.i("startWaitingCard Result Err Code:" +cr.Return_Result);
						result.type = 2;
						result.code=transCode(cr.Return_Result);
						result.msg = getMsgByCode(cr.Return_Result);
						listener.onDevResponse(-1, result);
					}
				} catch (Exception e) {
					e.printStackTrace();
					SDKLog.e(e.toString());
					result.type = 2;
					listener.onDevResponse(-1, result);
				}
			};
		}.start();
	}

	/**
	 * True when the card number or track 2 is null, or, for an IC card (type 0), when IC data or
	 * card serial is null. Magstripe cards need neither of those two fields.
	 */
	private boolean isEmpty(CardInfo info) {
		if (info.getCardNo() == null || info.getTrack2() == null
				|| (info.getCardType() == 0 && (info
						.getIcData() == null || info.getCardSerial() == null))) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void readerCardDataCipher(final CardInfo info, final long timeout,
			String amount, final CommandListener<CardInfo> listener) {
		new Thread() {
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				// No reader call: the given CardInfo is returned unchanged as type 13, code 6.
				result.type = 13;
				result.msg = "读取磁条卡数据完成...";
				result.data = info;
				result.code = 6;
				listener.onDevResponse(-1, result);
			};
		}.start();
	}

	@Override
	public void readerCardNFCData(final CardInfo info, byte transType,
			String amount, final CommandListener<CardInfo> listener) {

	}

	@Override
	public void inputPin(final CardInfo info, final long timeout,
			final String amount, final CommandListener<CardInfo> listener) {
		new Thread() {
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				// No reader call: replies type 11, code 6, carrying the given CardInfo unchanged.
				result.type = 11;
				result.msg = "应用层输入和加密密码...";
				result.data = info;
				result.code = 6;
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	@Override
	public void inputPin4IC(final CardInfo info, final String amount,
			final long timeout, final CommandListener<CardInfo> listener) {
		new Thread() {
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				// Identical reply to inputPin: type 11, code 6, with the given CardInfo.
				result.type = 11;
				result.msg = "应用层输入和加密密码...";
				result.data = info;
				result.code = 6;
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	@Override
	public void inputPinNFC(CardInfo info, String amount, long timeout,
			CommandListener<CardInfo> listener) {

	}

	@Override
	public void readerCardIcData(final CardInfo info, byte transType,
			String amount, final CommandListener<CardInfo> listener) {
		new Thread() {
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				// Two responses go out in order on one AsyncResult instance: type 6 first, then
				// the same object is changed to type 14 with data and code 6.
				result.type = 6;
				result.msg = "读取IC卡数据完成...";
				listener.onDevResponse(-1, result);
				result.type = 14;
				result.msg = "等待发起输入密码...";
				result.data = info;
				result.code = 6;
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	@Override
	public void calculateMac(final String data,
			final CommandListener<String> listener) {
		SDKLog.i("calculateMac");
		new Thread() {
			public void run() {
				// The hex data is decoded to bytes before the call; a result of 0 returns the MAC
				// as hex with type 8, anything else type 7.
				CommandReturn cr = controller.calculateMac(0, 0,
						1, null, null, IsoUtil.Hex2Byte(data));
				AsyncResult<String> result = new AsyncResult<String>();
				if (cr.Return_Result == 0) {
					result.type = 8;
					result.msg = "计算mac成功...";
					result.data = IsoUtil.Byte2Hex(cr.Return_PSAMMAC);
					listener.onDevResponse(-1, result);
				} else {
					result.type = 7;
					result.msg = "计算Mac失败...";
					listener.onDevResponse(-1, result);
				}
			};
		}.start();
	}

	@Override
	public void onLineICProcess(final CallbackPBOCData data,
			final CommandListener<NotifyPBOCData> listener) {

		SDKLog.i("onLineICProcess");

		new Thread() {
			public void run() {
				
				String RC = data.getAuthCode();
				// The auth code and PBOC data go to the second-issuance call. On success, resultIC
				// 0 maps to notify type 5 and any other value to 4, and the payload is IC data
				// followed by script data.
				CommandReturn cr = controller.secondIssuanceRe(RC, data.getPbocData());
				AsyncResult<NotifyPBOCData> result = new AsyncResult<NotifyPBOCData>();
				NotifyPBOCData data1 = new NotifyPBOCData();
				if (cr.Return_Result == 0) {
					if (cr.resultIC == 0) {
						data1.setType(5);
					} else {
						data1.setType(4);
					}
					byte[] temp = concatByteArray(cr.resuiltDataIC, cr.resuiltScriptIC);
					data1.setResult(temp);
					result.type = 10;
					result.msg = "IC回调数据写入成功...";
					result.data = data1;
				} else {
					SDKLog.i("Elvotro onLineICProcess err :" + cr.Return_Result);
					result.type = 9;
					result.msg = "IC数据写入失败...";
				}
				listener.onDevResponse(-1, result);
			};
		}.start();
	}

	/**
	 * Null arrays count as length 0, and the result is null when both are null or empty, e.g. {1}
	 * and {2,3} give {1,2,3}, while {1,2} and null give {1,2}.
	 */
	private byte[] concatByteArray(byte[] tar1,byte[] tar2){
		int len1 = 0;
		int len2 = 0;
		byte[] temp = null;
		if(tar1!=null){
			len1 = tar1.length;
		}
		if(tar2!=null){
			len2 = tar2.length;
		}
		if((len1+len2) != 0){
			temp = new byte[len1+len2];
		}
		for(int i=0;i<len1;i++){
			temp[i] = tar1[i];
		}
		for(int i=0;i<len2;i++){
			temp[i+len1] = tar2[i];
		}
		return temp;
	}
	
	@Override
	public void display(String data, long timeout,
			CommandListener<Void> listener) {
		// Replies on the caller's thread with type 18 alone, without a reader call.
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 18;
		listener.onDevResponse(-1, result);
	}

	@Override
	public void finalPBOC(CommandListener<Void> listener) {
		// Replies on the caller's thread with type 20 alone, without a reader call.
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 20;
		listener.onDevResponse(-1, result);
	}

	/**
	 * Only device code 10 has a message; every other code gives an empty string.
	 */
	private String getMsgByCode(int code) {
		String msg = "";
		switch (code) {
		case 10:
			msg = "用户取消";
			break;
		}
		return msg;
	}

	/**
	 * Folds device codes 1, 10 and 14 into 2; every other code, including 0, becomes 0.
	 */
	private int transCode(int devCode){
		int smCode = 0;
		
		switch(devCode){
		case 1:
		case 10:
		case 14:
			smCode = 2;
			break;
		}
		
		return smCode;
	}
	
	@Override
	public void destory() {
		// After release the controller is nulled, so any controller-backed call needs init first;
		// both interrupt flags are reset too.
		controller.release();
		controller = null;
		devListener = null;
		isInterruptAddAid = false;
		isInterruptAddRid = false;
	}

	@Override
	public DevConfig getCurrentConfig() {
		// The configuration is looked up by this device's type constant, the same one
		// getDeviceType returns.
		return DevConfig.getConfigByType(DeviceType.DEV_TYPE_ELVOTRO_i21b);
	}
}
