/*
 * Adapts the NorlemexMPOS card reader to the IDevice interface. Each operation sends an
 * asynchronous reader command and turns the reader's callback into an AsyncResult with a numeric
 * type, a code and a message, which is passed to the caller's CommandListener. The mpos instance
 * is set only in init and cleared in destory, so init must run before any other call. The three
 * volatile interrupt flags are shared between the caller's thread and the reader callbacks. Error
 * code 20 from any reader callback that checks it goes through onLoseConnect, which clears the
 * trade flag and notifies the DeviceListener.
 */
package com.norlemex.device.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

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
import com.landicorp.android.mpos.reader.NorlemexMPOS;
import com.landicorp.android.mpos.reader.PBOCOnlineDataProcessListener;
import com.landicorp.android.mpos.reader.PBOCStartListener;
import com.landicorp.android.mpos.reader.PBOCStopListener;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps one reader handle per instance, so a second command started before the first callback
 * arrives shares the same flags and reader.
 */
public class M35DeviceImpl implements IDevice {

	/**
	 * Only onLoseConnect reads this listener, and only after a null check, so the field may stay
	 * unset.
	 */
	private DeviceListener devListener;
	private volatile boolean isInterruptAddAid;// 是否在写入aid中断标志

	private volatile boolean isInterruptAddRid;// 是否在写入rid中断标志

	/**
	 * Set by interruptTrade so that the cancel command goes to the reader once. Success and error
	 * callbacks, and onLoseConnect, clear it again.
	 */
	private volatile boolean isInterruptTrade;// 停止交易中断

	/**
	 * Any method that reaches the reader dereferences this field, so those calls fail with a
	 * NullPointerException before init or after destory.
	 */
	private NorlemexMPOS mpos;
	@Override
	public void init(Context context) {
		mpos = NorlemexMPOS.getInstance(context);
	}

	@Override
	public void interruptConnectDev() {
		// Asks the reader to break off an open that is still in progress; the result reaches the
		// caller through connectDevice's openFail or openSucc callback.
		mpos.breakOpenProcess();
	}

	@Override
	public void interruptTrade() {
		SDKLog.i("interruptCancelTrade");
		// A repeated call while the flag is still set sends no second cancel command to the
		// reader.
		if (!isInterruptTrade) {
			isInterruptTrade = true;
			mpos.cancleTrade();
		}

	}

	@Override
	public void interruptWriteRid() {
		SDKLog.i("interruptWriteRid");
		// Only writerRid reads this flag, before each next public key is sent, so a write already
		// in flight still completes first.
		isInterruptAddRid = true;
	}

	@Override
	public void interruptWriteAid() {
		SDKLog.i("interruptWriteAid");
		// Checked by writerAid before each next AID, in the same way as the RID flag.
		isInterruptAddAid = true;
	}

	@Override
	public void setDeviceListener(DeviceListener devListener) {
		this.devListener = devListener;

	}

	@Override
	public int getDeviceType() {
		return DeviceType.DEV_TYPE_M35;
	}

	@Override
	public void connectDevice(DevInfo devInfo, final CommandListener<Void> l) {
		// The master key is copied into a final local and then cleared from devInfo, so after this
		// call the DevInfo object no longer holds it.
		final String tmk = devInfo.getTmk();
		devInfo.setTmk(null);
		SDKLog.i("connectDevice");
		DeviceInfo dev = new DeviceInfo();
		dev.setName(devInfo.getName());
		dev.setIdentifier(devInfo.getMacAddress());
		// Only the name and the MAC address taken as identifier are copied; the link is always
		// Bluetooth, opened in duplex mode.
		dev.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		BasicReaderListeners.OpenDeviceListener openDeviceListener = new BasicReaderListeners.OpenDeviceListener() {
			AsyncResult<Void> result = new AsyncResult<Void>();

			@Override
			public void openSucc() {
				result.type = 1;
				result.msg = "设备连接成功...";
				// An empty or null key means a plain connect and reports type 1. A 42-character
				// key is burned before anything is reported. Any other length reports type 23
				// without touching the reader again.
				if (TextUtils.isEmpty(tmk)) {
					l.onDevResponse(-1, result);
				} else if (tmk.length() == 42) {
					SDKLog.i("设备连接成功，开始烧主密钥...");
					burnTMK(tmk, result, l);
				} else {
					result.type = 23;
					result.msg = "烧主密钥失败";
					l.onDevResponse(0, result);
				}
			}

			@Override
			public void openFail() {
				result.type = 0;
				result.msg = "设备连接失败...";
				l.onDevResponse(0, result);
			}
		};
		Log.i(M35DeviceImpl.class.getSimpleName(), "dev [name:" + dev.getName()
				+ " Identifier:" + dev.getIdentifier() + " DevChannel:"
				+ dev.getDevChannel() + "   mpos==null:" + (mpos == null)
				+ "  openDeviceListener==null:"
				+ (openDeviceListener == null));
		mpos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, dev,
				openDeviceListener);
	}

	// The first two hex digits are the key index, the rest is the master key.
	private void burnTMK(String tmk, final AsyncResult<Void> result, final CommandListener<Void> l) {
		// For a 42-character key, characters 0–1 become the one-byte index, and characters 2–41
		// become the 20-byte key passed to loadMasterKey.
		String index = tmk.substring(0, 2);
		byte byteIndex = IsoUtil.Hex2Byte(index)[0];
		String mainKey = tmk.substring(2);
		byte[] bytesMainKey = IsoUtil.Hex2Byte(mainKey);
		mpos.loadMasterKey(byteIndex, bytesMainKey, new BasicReaderListeners.LoadMasterKeyListener() {
			
			@Override
			public void onLoadMasterKeySucc() {
				// Reuses the result object from the open listener, so it still carries the connect
				// step's fields until these lines overwrite type and msg.
				result.type = 22;
				result.msg = "烧主密钥成功";
				l.onDevResponse(-1, result);
			}
			
			@Override
			public void onError(int i, String s) {
				result.type = 23;
				result.msg = "烧主密钥失败   i:" + i + "   s:" + s;
				l.onDevResponse(0, result);
			}
		});
	}

	@Override
	public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> l) {
		SDKLog.i("fetchDeviceInfo");
		mpos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			AsyncResult<FetchDevInfo2> result = new AsyncResult<FetchDevInfo2>();

			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
				FetchDevInfo2 info = new FetchDevInfo2();
				// The KSN is the reader's clientSN with the fixed prefix "6000", and the name is
				// the deviceSN prefixed with "M35-".
				info.setKsn("6000" + deviceInfo.clientSN);
				info.setName("M35-" + deviceInfo.deviceSN);
				result.type = 3;
				result.code = 0;
				result.msg = "设备信息获取成功...";
				result.data = info;
				l.onDevResponse(0, result);
			}

			@Override
			public void onError(int code, String s) {
				SDKLog.i("fetch error code: 0x" + Integer.toString(code, 16) + "  " + s);
				// Code 20 also fires onLoseConnect before the error result is sent, so the
				// DeviceListener hears about the lost link before this listener does.
				if(code == 20){
					onLoseConnect();
				}
				result.type = 4;
				// transCode maps only a few reader codes and returns 0 for the rest, so code alone
				// can't tell every failure from success; type 4 marks the failure.
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(0, result);
			}
		});
	}

	@Override
	public void disconnDevice(final CommandListener<Void> l) {
		// Only the success callback is handled here, so the listener is called only when the close
		// succeeds.
		mpos.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
			AsyncResult<Void> result = new AsyncResult<Void>();

			@Override
			public void closeSucc() {
				result.type = 6;
				result.code = 0;
				result.msg = "断开设备成功...";
				l.onDevResponse(0, result);
			}
		});

	}

	@Override
	public void updateWorkKey(final byte[] keys, final CommandListener<Void> l) {

		SDKLog.i("updateWorkKey");
		// The same key bytes are loaded in three chained steps, PIN key, then MAC key, then track
		// key, all at index 0. Each step starts only from the previous step's success callback,
		// and the first error ends the chain with type 15.
		mpos.loadPinKey((byte) 0, keys, new BasicReaderListeners.LoadPinKeyListener() {
			AsyncResult<Void> result = new AsyncResult<Void>();

			@Override
			public void onError(int errCode, String desc) {
				SDKLog.i("updataWK err code: 0x" + Integer.toString(errCode, 16));
				if(errCode == 20){
					onLoseConnect();
				}
				result.type = 15;
				result.code = transCode(errCode);
				result.msg = getMsgByCode(errCode);
				l.onDevResponse(-1, result);
			}

			@Override
			public void onLoadPinKeySucc() {
					// This nested listener writes into the outer result object, so type 15 or 17
					// always reaches the caller through that same instance.
					mpos.loadMacKey((byte) 0, keys, new BasicReaderListeners.LoadMacKeyListener() {
						@Override
						public void onError(int errCode, String desc) {
							SDKLog.i("loadmackey error code: 0x" + Integer.toString(errCode, 16));
							if(errCode == 20){
								onLoseConnect();
							}
							result.type = 15;
							result.code = transCode(errCode);
							result.msg = getMsgByCode(errCode);
							l.onDevResponse(0, result);
						}

						@Override
						public void onLoadMacKeySucc() {
							mpos.loadTrackKey((byte) 0, keys,
									new BasicReaderListeners.LoadTrackKeyListener() {
										@Override
										public void onError(int errCode,
												String desc) {
											SDKLog.i("loadTrackKey error code: 0x" + Integer.toString(errCode, 16));
											if(errCode == 20){
												onLoseConnect();
											}
											result.type = 15;
											result.code = transCode(errCode);
											result.msg = getMsgByCode(errCode);
											l.onDevResponse(0, result);
										}

										@Override
										public void onLoadTrackKeySucc() {
											SDKLog.i("onLoadTrackKeySucc");
											// Type 17 is sent only after all three loads have
											// succeeded.
											result.type = 17;
											result.code = 0;
											result.msg = "载入工作密钥成功...";
											l.onDevResponse(-1, result);
										}
									});
						}
					}
					);
			}
		});
	}

	@Override
	public void writeAid(String[] aids, CommandListener<Void> l) {
		SDKLog.i("writerAid");
		// The flag is cleared before the first write, so an interrupt left over from an earlier
		// list doesn't stop this one.
		isInterruptAddAid = false;
		writerAid(0, aids, l);
	}

	@Override
	public void writeRid(String[] rids, CommandListener<Void> l) {
		SDKLog.i("writerRid");
		// Clears the RID interrupt for this list in the same way.
		isInterruptAddRid = false;
		writerRid(0, rids, l);
	}

	@Override
	public void startWaitingCard(long timeout, String amount, int supportPayType,
			final CommandListener<CardInfo> l) {
		SDKLog.i("startWaitingCard");
		// The timeout is narrowed to int and passed as is. Both magnetic-stripe and IC cards are
		// accepted in one wait.
		mpos.waitingCard(BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD, amount, "交易", (int) timeout,
				new BasicReaderListeners.WaitingCardListener() {
			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
			CardInfo info = new CardInfo();
			@Override
			public void onWaitingCardSucc(BasicReaderListeners.CardType cardType) {
				isInterruptTrade = false;
				result.type = 3;
				result.msg = "等待刷卡成功...";
				// An IC card gives code 0 and card type 0; any other card type gives code 1 and
				// card type 1. readerCardDataCipher later sets type 1 for the magnetic path, and
				// readerCardIcData sets type 0.
				if(cardType == BasicReaderListeners.CardType.IC_CARD){
					result.code = 0;
					info.setCardType(0);
				}else{
					result.code = 1;
					info.setCardType(1);
				}
				result.data = info;
				l.onDevResponse(-1, result);
			}

			@Override
			public void onProgressMsg(String msg) {
				SDKLog.i("onProgressMsg:" + msg);
			}

			@Override
			public void onError(int code, String msg) {
				SDKLog.i("startWaitingCard err code: 0x" + Integer.toString(code, 16));
				isInterruptTrade = false;
				if(code == 20){
					onLoseConnect();
				}
				result.type = 2;
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(-1, result);
			}
		});
	}

	@Override
	public void calculateMac(String data, final CommandListener<String> listener) {
		
		// The input must be a hex string; the returned MAC bytes come back as upper-case hex using
		// Locale.US.
		mpos.calculateMac(IsoUtil.Hex2Byte(data), new BasicReaderListeners.CalcMacListener() {
			AsyncResult<String> result = new AsyncResult<String>();
			@Override
			public void onCalcMacSucc(byte[] bytes) {
				isInterruptTrade = false;
				result.type = 8;
				result.msg = "获取mac结果成功...";
				// Locale.US keeps the upper-casing the same whatever the device's default locale
				// is.
				result.data = IsoUtil.Byte2Hex(bytes).toUpperCase(Locale.US);
				listener.onDevResponse(-1, result);
			}

			@Override
			public void onError(int code, String desc) {
				isInterruptTrade = false;
				if(code == 20){
					onLoseConnect();
				}
				result.type = 7;
				result.msg = desc;
				listener.onDevResponse(-1, result);
			}
		});
	}

	@Override
	public void readerCardIcData(final CardInfo info, byte transType, String amount,
			final CommandListener<CardInfo> l) {
		SDKLog.i("readerCardIcData");
		StartPBOCParam param = new StartPBOCParam();
		// The pattern gives 13 characters, "yyMMdd,HHmmss". substring(0, 6) takes the date, and
		// substring(7, 13) takes the time after skipping the comma at index 6.
		SimpleDateFormat format = new SimpleDateFormat("yyMMdd,HHmmss",
				Locale.US);
		String dtime = format.format(new Date());
		String date = dtime.substring(0, 6);
		String time = dtime.substring(7, 13);
		param.setTransactionType(transType);
		param.setAuthorizedAmount(amount);
		// Twelve zeros set the other amount to zero in the same 12-digit form as the authorized
		// amount.
		param.setOtherAmount("000000000000");
		param.setDate(date);
		param.setTime(time);
		param.setForbidContactCard(false);
		param.setForbidContactlessCard(false);
		param.setForceOnline(false);
		param.setForbidMagicCard(false);

		// startPBOC takes two listeners. The EMV-process one sends the PAN, track 2 and PAN serial
		// as type 14. The PBOC-start one sends the PIN block and IC data as type 6. Both write
		// into the caller's CardInfo object.
		mpos.startPBOC(param, new BasicReaderListeners.EMVProcessListener() {
			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();

			@Override
			public void onError(int code, String msg) {
				SDKLog.i("readerCardIcData ConfigDol err code: 0x" + Integer.toString(code, 16));
				isInterruptTrade = false;
				if(code == 20){
					onLoseConnect();
				}
				result.type = 4;
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(-1, result);
			}
			@Override
			public void onEMVProcessSucc(MPosEMVProcessResult processResult) {
				isInterruptTrade = false;
				// Card type 0 matches the IC value that startWaitingCard reports.
				info.setCardType(0);
				info.setCardNo(processResult.getPan());
				info.setTrack2(processResult.getTrack2());
				info.setCardSerial(processResult.getPanSerial());
				result.type = 14;
				result.msg = "等待发起输入密码...";
				result.data = info;
				l.onDevResponse(-1, result);
			}
		}, new PBOCStartListener() {
			AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
			@Override
			public void onPBOCStartSuccess(StartPBOCResult startResult) {
				String pass = IsoUtil.Byte2Hex(startResult.getPwdData());
				isInterruptTrade = false;
				// An 8-byte PIN block of all 0xFF, shown as 16 lower-case "f" characters by
				// Byte2Hex, is stored as an empty pass.
				if("ffffffffffffffff".equals(pass)){
					pass = "";
				}
				info.setPass(pass);
				// Type 6 leaves result.data unset; the caller reads the PIN and IC data from the
				// CardInfo it passed in.
				info.setIcData(IsoUtil.Byte2Hex(startResult.getICCardData()));
				result.type = 6;
				result.msg = "读取IC卡数据完成...";
				l.onDevResponse(-1, result);
			}
			@Override
			public void onError(int code, String msg) {
				SDKLog.i("readerCardIcData ConfigDol err code: 0x" + Integer.toString(code, 16));
				isInterruptTrade = false;
				if(code == 20){
					onLoseConnect();
				}
				result.type = 4;
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(-1, result);
				
			}
		});
	}

	@Override
	public void readerCardDataCipher(final CardInfo info, long timeout, String amount, final CommandListener<CardInfo> l) {
		SDKLog.i("readerCardDataCipher");
		final AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
		// The plain PAN is read first; only on success is the encrypted track request sent, and a
		// failure at either step reports type 9.
		mpos.getPANPlain(new BasicReaderListeners.GetPANListener(){
			@Override
			public void onGetPANSucc(String cardNumber) {
				SDKLog.i("onGetPANSucc");
				info.setCardNo(cardNumber);
				info.setCardType(1);
				mpos.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {
					@Override
					public void onError(int code, String msg) {
						isInterruptTrade = false;
						if(code == 20){
							onLoseConnect();
						}
						// Both failure paths share the one result object created before the first
						// call.
						result.type = 9;
						result.code = transCode(code);
						result.msg = getMsgByCode(code);
						l.onDevResponse(-1, result);
					}

					@Override
					public void onGetTrackDataCipherSucc(String track1,
							String track2, String extra, String track3) {
						SDKLog.i("onGetTrackDataCipherSucc");
						isInterruptTrade = false;
						info.setTrack1(track1);
						info.setTrack2(track2);
						info.setTrack3(track3);
						result.type = 13;
						result.msg = "磁条数据读取完成...";
						result.data = info;
						l.onDevResponse(-1, result);
					}
				});
			}

			@Override
			public void onError(int code, String msg) {
				isInterruptTrade = false;
				if(code == 20){
					onLoseConnect();
				}
				result.type = 9;
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(-1, result);
			}
			
		});
		
	}
	@Override
	public void readerCardNFCData(CardInfo nfcCardinfo, byte transType, String amount,
			final CommandListener<CardInfo> l) {

	}

	@Override
	public void inputPin4IC(final CardInfo nfcInfo, String amount, long timeout,
			final CommandListener<CardInfo> l) {
		SDKLog.i("inputPin4IC");
		// No reader command is sent: the given CardInfo is returned unchanged as type 8, from a
		// newly started thread rather than the caller's thread.
		new Thread(){
			@Override
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 8;
				result.msg = "获取密码成功...";
				result.data = nfcInfo;
				l.onDevResponse(-1, result);
			}
		}.start();
	}

	@Override
	public void inputPinNFC(CardInfo nfcInfo, String amount, long timeout, CommandListener<CardInfo> l) {

	}

	@Override
	public void inputPin(final CardInfo info, long timeout, String amount, final CommandListener<CardInfo> l) {
		SDKLog.i("inputPin");
		InputPinParameter parameter = new InputPinParameter();
		parameter.setAmount(amount);
		parameter.setTimeout(timeout);
		// info must already hold the card number, for example from readerCardDataCipher or
		// readerCardIcData, since it is copied into the PIN request.
		parameter.setCardNO(info.getCardNo());
		mpos.inputPin(parameter, new BasicReaderListeners.InputPinListener() {
			final AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();

			@Override
			public void onError(int code, String msg) {
				SDKLog.i("readerCardDataCipher InputPin err code: 0x" + Integer.toString(code, 16));
				isInterruptTrade = false;
				if(code == 20){
					onLoseConnect();
				}
				result.type = 11;
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(-1, result);
			}

			@Override
			public void onInputPinSucc(byte[] bytes) {
				isInterruptTrade = false;
				result.type = 12;
				result.msg = "获取密码成功...";
				String pass = IsoUtil.Byte2Hex(bytes);
				// An all-0xFF PIN block is turned into an empty pass here too, the same rule as in
				// readerCardIcData.
				if("ffffffffffffffff".equals(pass)){
					pass = "";
				}
				info.setPass(pass);
				result.data = info;
				l.onDevResponse(-1, result);
			}
		});
	}

	@Override
	public void onLineICProcess(CallbackPBOCData data,final CommandListener<NotifyPBOCData> l) {
		SDKLog.i("onLineICProcess");
		PBOCOnlineData d = new PBOCOnlineData();
		d.setOnlineData(data.getPbocData());
		try {
			// The authorization response code is sent as its ASCII bytes; only if that encoding
			// throws are the characters read as hex instead.
			d.setAuthRespCode(data.getAuthCode().getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			d.setAuthRespCode(IsoUtil.Hex2Byte(data.getAuthCode()));
			SDKLog.i("AuthCode 转 ASCII 字节数组异常");
		}

		mpos.onlineDataProcess(d, new PBOCOnlineDataProcessListener() {
			AsyncResult<NotifyPBOCData> result = new AsyncResult<NotifyPBOCData>();
			@Override
			public void onError(int code, String desc) {
				isInterruptTrade = false;
				if(code == 20){
					onLoseConnect();
				}
				result.type = 9;
				result.msg = desc;
				l.onDevResponse(-1, result);
			}
			@Override
			public void onPBOCOnlineDataProcess(OnlineDataProcessResult pbocProcessResult) {
				isInterruptTrade = false;
				NotifyPBOCData data = new NotifyPBOCData();
				// The reader's outcome is mapped to a NotifyPBOCData type: DENIAL gives 3, APPROVE
				// gives 5, IC_TRADE_FAILED gives 4, and any other option gives 9. compareTo of
				// zero on these enum constants means the same constant.
				if(pbocProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.DENIAL) ==0){
					data.setType(3);
				}else if(pbocProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE) == 0){
					data.setType(5);
				}else if(pbocProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.IC_TRADE_FAILED) == 0){
					data.setType(4);
				}else{
					data.setType(9);
				}
				SDKLog.i("OnlineDataProcessResult=" + pbocProcessResult.getICCardData());
				// The IC card data the reader returns is passed on as is, inside result type 10.
				data.setResult(pbocProcessResult.getICCardData());
				result.type = 10;
				result.msg = "IC回调数据写入成功...";
				result.data = data;
				l.onDevResponse(-1, result);
			}
		});
	}

	/**
	 * Turns a reader error code into the message shown to the caller; any code not listed gives an
	 * empty string, not null.
	 */
	private String getMsgByCode(int code) {
		String msg = "";
		switch (code) {
		case 36352:
			msg = "读卡器通用错误";
			break;
		case 18:
			msg = "数据发送失败";
			break;
		case 36369:
			msg = "用户取消";
			break;
		case 36368:
			msg = "用户操作超时";
			break;
		case 36370:
			msg = "收到取消指令";
			break;
		case 36416:
			msg = "磁条卡数据错误";
			break;
		case 36357:
			msg = "Data域内容有误";
			break;
		case 21:
			msg = "Ic卡交易失败";
			break;
		case 20:
			msg = "与设备断开连接";
			break;
		case 16:
			msg = "设备未打开或已关闭";
			break;
		default:
			break;
		}
		return msg;
	}

	/**
	 * Folds reader error codes into a few caller codes: 36352 and 21 give 5, 36369 and 36370 give
	 * 2, and 36368 gives 4. For example, 36369 maps to 2, while 20 or 18 fall through to 0.
	 */
	private int transCode(int code) {
		int fcode = 0;
		switch (code) {
		case 36352:
		case 21:
			fcode = 5;
			break;
		case 36370:
		case 36369:
			fcode = 2;
			break;
		case 36368:
			fcode = 4;
			break;
		}
		return fcode;
	}

	@Override
	public void destory() {
		// Drops the reader and listener references, so any later call through mpos fails until
		// init runs again.
		mpos = null;
		devListener = null;
		isInterruptAddAid = false;
		isInterruptTrade = false;
	}

	/**
	 * Sends one AID per call and recurses from the success callback, so the writes happen one at a
	 * time in array order.
	 */
	private void writerAid(final int index, final String[] aids, final CommandListener<Void> l) {
		SDKLog.i("writerAid index:" + index);
		// The stop check runs before each write. With three AIDs and an interrupt after the second
		// write succeeds, index is 2 and type 18 reports two entries written. Running past the end
		// reports type 16.
		if (index >= aids.length || isInterruptAddAid) {
			if (l != null) {
				AsyncResult<Void> result = new AsyncResult<Void>();
				if (isInterruptAddAid) {
					result.type = 18;
					result.msg = "写入数据被中断,已写入" + index + "条...";
					l.onDevResponse(-1, result);
				} else {
					result.type = 16;
					result.code = 0;
					result.msg = "写入Aid数据成功...";
					l.onDevResponse(-1, result);
				}
			}
			return;
		}
		// Each entry is a hex string turned into bytes before it is sent.
		byte[] aid = IsoUtil.Hex2Byte(aids[index]);
		mpos.AddAid(aid, new BasicReaderListeners.AddAidListener() {
			@Override
			public void onError(int code, String msg) {
				SDKLog.i("writerAid error code: 0x" + Integer.toString(code, 16));
				// An error stops the chain at once; the entries after this index are never sent.
				if(code == 20){
					onLoseConnect();
				}
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 18;
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(-1, result);
			}

			@Override
			public void onAddAidSucc() {
				// Recursion depth grows by one for each entry, but each level starts from a reader
				// callback, not a direct loop.
				writerAid(index + 1, aids, l);
			}
		});
	}

	/**
	 * Works like writerAid for public keys: type 19 for an interrupt or an error, type 17 once
	 * every entry is written.
	 */
	private void writerRid(final int index, final String[] rids, final CommandListener<Void> l) {
		SDKLog.i("writeRid index:" + index);
		if (index >= rids.length || isInterruptAddRid) {
			AsyncResult<Void> result = new AsyncResult<Void>();
			if (isInterruptAddRid) {
				result.type = 19;
				result.msg = "写入数据被中断,已写入" + index + "条...";
				l.onDevResponse(-1, result);
			} else {
				result.type = 17;
				result.code = 0;
				result.msg = "写入Rid数据成功...";
				l.onDevResponse(-1, result);
			}
			return;
		}
		// Each RID entry is converted from hex and sent with addPubKey.
		byte[] rid = IsoUtil.Hex2Byte(rids[index]);
		mpos.addPubKey(rid, new BasicReaderListeners.AddPubKeyListener() {
			@Override
			public void onError(int code, String msg) {
				SDKLog.i("writerRid error code:0x" + Integer.toString(code, 16));
				if(code == 20){
					onLoseConnect();
				}
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 19;
				result.code = transCode(code);
				result.msg = getMsgByCode(code);
				l.onDevResponse(-1, result);
			}

			@Override
			public void onAddPubKeySucc() {
				writerRid(index + 1, rids, l);
			}
		});
	}

	@Override
	public void interruptFetch() {

	}

	@Override
	public void display(String msg, long timeout, final CommandListener<Void> l) {
		final AsyncResult<Void> result = new AsyncResult<Void>();
		// center the text on a 22-byte GBK line, starting at column 1 at least
		int size = (msg.getBytes(Charset.forName("GBK"))).length;
		// The text is centered on a 22-byte line. An 8-byte GBK message gives (22-8)/2+1 = 8,
		// while a 30-byte one gives (22-30)/2+1 = -3, which the next line raises to 1.
		int startIndex = (22-size)/2 + 1;
		startIndex = startIndex < 1 ? 1 : startIndex;
		mpos.displayLines(2, startIndex, msg, true, (int) (timeout / 1000L),new BasicReaderListeners.DisplayLinesListener() {

			@Override
			public void onDisplayLinesSucc() {
				isInterruptTrade = false;
				result.type = 18;
				l.onDevResponse(-1, result);
			}

			@Override
			public void onError(int errCode, String desc) {
				isInterruptTrade = false;
				if(errCode == 20){
					onLoseConnect();
				}
				result.type = 19;
				result.code = transCode(errCode);
				result.msg = desc;
				l.onDevResponse(-1, result);
			}
		});
	}

	@Override
	public void finalPBOC(final CommandListener<Void> l) {
		final AsyncResult<Void> result = new AsyncResult<Void>();
		// Ends the PBOC process on the reader, reporting type 20 on success or type 21 with the
		// reader's own message on error.
		mpos.PBOCStop(new PBOCStopListener() {

			@Override
			public void onPBOCStopSuccess() {
				isInterruptTrade = false;
				result.type = 20;
				l.onDevResponse(-1, result);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				isInterruptTrade = false;
				if(errCode == 20){
					onLoseConnect();
				}
				result.type = 21;
				result.code = transCode(errCode);
				result.msg = errMsg;
				l.onDevResponse(-1, result);
			}
		});
	}

	@Override
	public DevConfig getCurrentConfig() {
		// The config is looked up by the M35 device type, the same value getDeviceType returns.
		return DevConfig.getConfigByType(DeviceType.DEV_TYPE_M35);
	}
	
	/**
	 * Clearing the trade flag here lets a later interruptTrade send a cancel again after the link
	 * is lost.
	 */
	private void onLoseConnect(){
		isInterruptTrade = false;
		if(devListener != null) devListener.onLoseConnect();
	}
}
