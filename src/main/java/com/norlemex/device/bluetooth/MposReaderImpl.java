/*
 * Adapts a Bluetooth card reader, driven through the mpos SDK handle, to PbocService. It connects
 * and loads keys, writes AID and public-key lists, waits for and reads magnetic, contact and
 * contactless cards, takes PINs, computes MACs and finishes online IC processing. Reader calls are
 * asynchronous: SDK listener callbacks fill a CallResult with a numeric code, often with a status
 * from mapErrorCode and text from getErrorMessage, then hand it to the caller's ResultCallback.
 * Shared fields link the calls: version from fetchDeviceInfo decides which interfaces
 * startWaitingCard enables, cardType decides whether finalPBOC calls PBOCStop, busy limits pause()
 * to one cancel, and two flags stop list writes between entries. init must come before any reader
 * call.
 */
package com.norlemex.device.bluetooth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.b.listener.ResultCallback;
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
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import smit.app.lib.TypeConvert;

public class MposReaderImpl implements PbocService {

	/**
	 * Reader handle obtained as a singleton in init(Context); every reader call in this class goes
	 * through it.
	 */
	private NorlemexMPOS mpos;
	/**
	 * Null until fetchDeviceInfo succeeds. startWaitingCard parses it with Integer.valueOf.
	 */
	private String version;
	/**
	 * Set by release() and cleared by writeRid. writeRidFrom checks it before sending each entry,
	 * so an entry already sent still completes. It is volatile so that a write from another thread
	 * is seen at the next check.
	 */
	private volatile boolean ridInterrupted;
	/**
	 * Set by finish() and cleared by writeAid. writeAidFrom checks it before each entry, in the
	 * same way ridInterrupted is checked for public keys.
	 */
	private volatile boolean aidInterrupted;
	/**
	 * Set by pause(). It is cleared by the card, PIN, MAC, display and PBOC callbacks, by
	 * notifyDisconnect and by close(). While it is true, pause() sends no further cancel.
	 */
	private volatile boolean busy;
	private PbocService.ListenerCallback listener;
	/**
	 * Card kind from the last successful startWaitingCard: 0 for contact IC, -2 for contactless, 1
	 * otherwise. It starts at 0, so finalPBOC calls PBOCStop when no card has been seen.
	 */
	private int cardType;

	/**
	 * Must run before any method that calls the reader.
	 */
	public void init(Context application) {
		mpos = NorlemexMPOS.getInstance(application);
	}

	/**
	 * Asks the reader to break off an open that is in progress. No field of this class changes.
	 */
	@Override
	public void reset() {
		mpos.breakOpenProcess();
	}

	/**
	 * Sends at most one cancel-trade request per busy period. For example, two pause() calls
	 * before any callback send one cancel; the second call returns at the busy check.
	 */
	@Override
	public void pause() {
		LogUtil.logInfo("interruptCancelTrade");
		if (busy) {
			return;
		}
		busy = true;
		mpos.cancleTrade();
	}

	/**
	 * Only raises ridInterrupted. A running writeRid chain sees it before its next entry and
	 * reports code 19 with the count written so far.
	 */
	@Override
	public void release() {
		LogUtil.logInfo("interruptWriteRid");
		ridInterrupted = true;
	}

	/**
	 * Only raises aidInterrupted. A running writeAid chain sees it before its next entry and
	 * reports code 18 with the count written so far.
	 */
	@Override
	public void finish() {
		LogUtil.logInfo("interruptWriteAid");
		aidInterrupted = true;
	}

	@Override
	public void setDeviceListener(ListenerCallback listener) {
		this.listener = listener;
	}

	/**
	 * Constant 1, whatever the connection state is.
	 */
	@Override
	public int getStatus() {
		return 1;
	}

	/**
	 * Opens a duplex Bluetooth link to the device's MAC address. A successful open with a key goes
	 * on to loadMasterKey. Each open outcome gives the callback one result: connected (1), key
	 * loaded (22), key failed (23) or connection failed (0).
	 */
	@Override
	public void connectDevice(DevInfo dev, ResultCallback<Void> callback) {
		// The key is copied locally and cleared from dev before the link opens, so dev no longer
		// carries it; the listener reads the copy.
		final String tmk = dev.getTmk();
        dev.setTmk(null);
		LogUtil.logInfo("connectDevice");
		DeviceInfo detail = new DeviceInfo();
		detail.setName(dev.getName());
		detail.setIdentifier(dev.getMacAddress());
		detail.setDevChannel(CommunicationManagerBase.DeviceCommunicationChannel.BLUETOOTH);
		BasicReaderListeners.OpenDeviceListener openDeviceListener=new BasicReaderListeners.OpenDeviceListener() {
			// One CallResult per connection attempt, filled by whichever open callback runs and
			// handed on to loadMasterKey.
			CallResult<Void> result = new CallResult<Void>();
			@Override
			public void openSucc() {
				result.code = 1;
				result.message = "设备连接成功...";
				// An empty key reports the connection alone, with result code 1. A 42-char key is
				// 2 hex chars of index plus 40 hex chars, a 20-byte key; any other key fails with 23.
				if(TextUtils.isEmpty(tmk)){
					callback.onResult(-1, result);
				}else if(tmk.length() == 42){
					LogUtil.logInfo("设备连接成功，开始烧主密钥...");
					loadMasterKey(tmk, result, callback);
				}else{
					result.code = 23;
					result.message = "烧主密钥失败";
					callback.onResult(0, result);
				}
			}
			@Override
			public void openFail() {
				result.code = 0;
				result.message = "设备连接失败...";
				callback.onResult(0, result);
			}
		};
		Log.i(MposReaderImpl.class.getSimpleName(),"dev [name:"+detail.getName()+" Identifier:"+detail.getIdentifier()
				+" DevChannel:"+detail.getDevChannel()+"   mpos==null:"+(mpos==null)+"  openDeviceListener==null:"+(openDeviceListener==null));
		mpos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, detail, openDeviceListener);
	}

	/**
	 * The first two hex chars become one index byte, e.g. "0A" gives index 10. The result object
	 * from connectDevice is reused, so its code 1 is overwritten with 22 or 23.
	 */
	private void loadMasterKey(String tmk, final CallResult<Void> result, final ResultCallback<Void> callback) {
		//TMK 前两位为密钥索引，后面的为密钥
		String tmkIndex = tmk.substring(0, 2);
		byte index = ByteUtils2.fromHex(tmkIndex)[0];
		String tmkHex = tmk.substring(2);
		byte[] tmkBytes = ByteUtils2.fromHex(tmkHex);
		mpos.loadMasterKey(index, tmkBytes, new BasicReaderListeners.LoadMasterKeyListener(){
			@Override
			public void onLoadMasterKeySucc() {
				result.code = 22;
				result.message ="烧主密钥成功";
				callback.onResult(-1, result);
			}

			@Override
			public void onError(int i, String s) {
				result.code = 23;
				result.message ="烧主密钥失败   i:" + i +"   s:" + s;
				callback.onResult(0, result);
			}
		});
	}

	/**
	 * Builds a FetchDevInfo2 from the reader's serial numbers and stores the firmware version for
	 * startWaitingCard, then reports code 3. On error it reports code 4 with the mapped status and
	 * message.
	 */
	@Override
	public void fetchDeviceInfo(ResultCallback<FetchDevInfo2> callback) {
		LogUtil.logInfo("fetchDeviceInfo");
		mpos.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {
			CallResult<FetchDevInfo2> result = new CallResult<FetchDevInfo2>();
			@Override
			public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
				FetchDevInfo2 info = new FetchDevInfo2();
				// A serial longer than 12 chars is used as the KSN unchanged, and the name takes
				// its last 7 chars; a 16-char serial contributes indices 9 to 15. A shorter serial
				// gets "6000" prepended, so an 8-char serial becomes a 12-char KSN, and the name
				// uses deviceSN instead.
				if(deviceInfo.clientSN.length() > 12){
					info.setKsn(deviceInfo.clientSN);
					info.setName("LDV2-"+deviceInfo.clientSN.substring(deviceInfo.clientSN.length() - 7, deviceInfo.clientSN.length()));
				}else {
					info.setKsn("6000" + deviceInfo.clientSN);
					info.setName("M35-" + deviceInfo.deviceSN);
				}
				LogUtil.logInfo("M35是否支持NFC："+deviceInfo.capability.isSupportRFCard);
				version = deviceInfo.userSoftVer;
				result.code = 3;
				result.status = 0;
				result.message = "设备信息获取成功...";
				result.data = info;
				callback.onResult(0, result);
			}

			@Override
			public void onError(int i, String s) {
				LogUtil.logInfo("fetch error code: 0x"+Integer.toString(i, 16)+"  "+s);
				// 20 is 0x14, the code getErrorMessage labels as lost connection. The listener set
				// by setDeviceListener is told before the error result goes out; the other
				// listeners in this class make the same check.
				if (i == 20) {
					notifyDisconnect();
				}
				result.code = 4;
				result.status = mapErrorCode(i);
				result.message = getErrorMessage(i);
				callback.onResult(0, result);
			}
		});
	}

	/**
	 * Only the success callback is handled, and it reports code 6.
	 */
	@Override
	public void disconnDevice(final ResultCallback<Void> callback) {
		mpos.closeDevice(new BasicReaderListeners.CloseDeviceListener() {
			CallResult<Void> result = new CallResult<Void>();

			@Override
			public void closeSucc() {
				result.code = 6;
				result.status = 0;
				result.message = "断开设备成功...";
				callback.onResult(0, result);
			}
		});

	}

	/**
	 * Loads the same bytes into slot 0 as PIN key, MAC key and track key, in turn. Each load
	 * starts only from the previous one's success callback. After all three succeed it reports 17;
	 * the first failure stops the chain and reports 15, so a MAC key failure leaves the PIN key
	 * already loaded.
	 */
	@Override
	public void updateWorkKey(final byte[] data, final ResultCallback<Void> callback) {
		LogUtil.logInfo("updateWorkKey");
		mpos.loadPinKey((byte) 0, data, new BasicReaderListeners.LoadPinKeyListener() {
			CallResult<Void> result = new CallResult<Void>();

			@Override
			public void onLoadPinKeySucc() {
				mpos.loadMacKey((byte) 0, data, new BasicReaderListeners.LoadMacKeyListener() {
					@Override
					public void onLoadMacKeySucc() {
						mpos.loadTrackKey((byte) 0, data, new BasicReaderListeners.LoadTrackKeyListener() {
							@Override
							public void onLoadTrackKeySucc() {
								LogUtil.logInfo("onLoadTrackKeySucc");
								result.code = 17;
								result.status = 0;
								result.message = "载入工作密钥成功...";
								callback.onResult(-1, result);
							}

							@Override
							public void onError(int errCode, String errMsg) {
								LogUtil.logInfo("loadTrackKey error code: 0x" + Integer.toString(errCode, 16));
								if (errCode == 20) {
									notifyDisconnect();
								}
								result.code = 15;
								result.status = mapErrorCode(errCode);
								result.message = getErrorMessage(errCode);
								callback.onResult(0, result);
							}
						});
					}

					@Override
					public void onError(int i, String s) {
						LogUtil.logInfo("loadmackey error code: 0x" + Integer.toString(i, 16));
						if (i == 20) {
							notifyDisconnect();
						}
						result.code = 15;
						result.status = mapErrorCode(i);
						result.message = getErrorMessage(i);
						callback.onResult(0, result);
					}
				});
			}

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtil.logInfo("updataWK err code: 0x" + Integer.toString(errCode, 16));
				if (errCode == 20) {
					notifyDisconnect();
				}
				result.code = 15;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}
		});
	}

	/**
	 * Clears aidInterrupted, then starts the chain at index 0, so a finish() from an earlier run
	 * does not stop this one.
	 */
	@Override
	public void writeAid(String[] regex, ResultCallback<Void> callback) {
		LogUtil.logInfo("writerAid");
		this.aidInterrupted = false;
		writeAidFrom(0, regex, callback);
	}

	/**
	 * Clears ridInterrupted, then starts at index 0, so a release() from an earlier run does not
	 * stop this one.
	 */
	@Override
	public void writeRid(String[] regex, ResultCallback<Void> callback) {
		LogUtil.logInfo("writerRid");
		this.ridInterrupted = false;
		writeRidFrom(0, regex, callback);
	}

	/**
	 * Chooses which card interfaces the reader listens on, then waits up to timeout, cast to int,
	 * showing the amount. A success records the card kind in cardType for finalPBOC.
	 */
	@Override
	public void startWaitingCard(long timeout, String amount, int mode,
			ResultCallback<CardInfo2> callback) {
		LogUtil.logInfo("startWaitingCard: 版本："+version);
		BasicReaderListeners.WaitCardType type = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD;
		// version holds userSoftVer and is set only by fetchDeviceInfo(ResultCallback), so that call
		// must have succeeded first. Integer.valueOf drops leading zeros, so "010301" compares as
		// 10301. Firmware below that always waits for magnetic or contact IC only.
		if(Integer.valueOf(version)>=Integer.valueOf("010301")){
			// amount must parse as a long. "0" listens for magnetic and contact cards only; any
			// other amount also enables contactless.
			if(Long.parseLong(amount)==0){
				type = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD;
			}else{
				type = BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD;
			}
			// Mode 2 narrows a contactless-capable wait to contactless only: amount "100" with
			// mode 2 gives RF_CARD. With amount "0" the mode has no effect.
			if(type==BasicReaderListeners.WaitCardType.MAGNETIC_IC_CARD_RFCARD && mode==2){
				type = BasicReaderListeners.WaitCardType.RF_CARD;
			}
		}
		LogUtil.logInfo("startWaitingCard: 方式："+type.toString());
		mpos.waitingCard(type, amount, "交易", (int) timeout, new BasicReaderListeners.WaitingCardListener() {
			CallResult<CardInfo2> result = new CallResult<CardInfo2>();
			CardInfo2 cardInfo = new CardInfo2();

			@Override
			public void onWaitingCardSucc(BasicReaderListeners.CardType cardKind) {
				busy = false;
				result.code = 3;
				result.message = "等待刷卡成功...";
                // The result status, cardInfo's type and the cardType field get the same value: 0
                // for contact IC, -2 for contactless, 1 for any other kind.
                if(cardKind == BasicReaderListeners.CardType.IC_CARD){
                    result.status = 0;
                    cardInfo.setCardType(0);
                    cardType = 0;
                }else if(cardKind == BasicReaderListeners.CardType.RF_CARD){
					result.status = -2;
					cardInfo.setCardType(-2);
					cardType = -2;
				}else {
                    result.status = 1;
                    cardInfo.setCardType(1);
                    cardType =1;
                }
				result.data = cardInfo;
				callback.onResult(-1, result);
			}

			// Clears busy so that pause() can cancel again, then reports code 2 with the mapped
			// status; a 0x8E10 timeout, for example, gives status 4.
			@Override
			public void onError(int errCode, String errMsg) {
				LogUtil.logInfo("startWaitingCard err code: 0x" + Integer.toString(errCode, 16));
				busy = false;
				if (errCode == 20) {
					notifyDisconnect();
				}
				result.code = 2;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}

			@Override
			public void onProgressMsg(String message) {
				LogUtil.logInfo("onProgressMsg:"+message);

			}
		});
	}

	/**
	 * The input is a hex string converted to bytes. The MAC comes back as upper-case hex with code
	 * 8, or an error gives code 7 with the SDK's own message and no status mapping.
	 */
	@Override
	public void calculateMac(String string, final ResultCallback<String> callback) {
		byte[] byteStr = ByteUtils2.fromHex(string);
		mpos.calculateMac(byteStr, new BasicReaderListeners.CalcMacListener() {
			CallResult<String> result = new CallResult<String>();
			@Override
			public void onCalcMacSucc(byte[] mac) {
				busy = false;
				result.code = 8;
				result.message = "获取mac结果成功...";
				result.data = ByteUtils2.toHex(mac).toUpperCase(Locale.US);
				callback.onResult(-1, result);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				busy = false;
				if (errCode == 20) {
					notifyDisconnect();
				}
				result.code = 7;
				result.message = errMsg;
				callback.onResult(-1, result);
			}
		});
	}

	/**
	 * Starts a quick contactless trade stamped with the current date and time. The SDK answers
	 * through two listeners: one gives PAN, track 2 cipher and card serial (code 21), the other
	 * the PIN block and IC data (code 20). Either error path reports code 4 with no status or
	 * message.
	 */
	@Override
	public void readerCardNFCData(final CardInfo2 cardInfo, final byte txType,
			final String amount, final ResultCallback<CardInfo2> callback) {

            LogUtil.logInfo("readerCardNFCData");
            MPosQPBOCStartTradeParameter mParam = new MPosQPBOCStartTradeParameter();  //EMV数据获取参数类

            // The pattern yields 13 chars with a comma at index 6, so substring(0, 6) is yyMMdd
            // and substring(7, 13) is HHmmss.
            String format = "yyMMdd,HHmmss";
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
            String dateTime = simpleDateFormat.format(new Date());
            String date = dateTime.substring(0, 6);
            String time = dateTime.substring(7, 13);
            mParam.setTradeAmount(amount);            //设置授权金额
            // Other amount is twelve zeros, the same fixed value that readerCardIcData sends.
            mParam.setOtherAmount("000000000000");     //设置其他金额
            mParam.setTradeType(txType);                 //设置交易类型
            mParam.setDate(date);           //设置日期
            mParam.setTime(time);           //设置时间
            mParam.setOnlineFlag((byte) 0x01);


            mpos.qpbocStartTrade(mParam, new BasicReaderListeners.EMVProcessListener() {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();

                @Override
                public void onError(int errCode, String errMsg) {
                    LogUtil.logInfo("NFC卡读失败readerCardNFCData ConfigDol err code: " + Integer.toString(errCode, 16) + "---msg = " + errMsg);
                    busy = false;
                    result.code = 4;
                    callback.onResult(-1, result);
                }

                @Override
                public void onEMVProcessSucc(MPosEMVProcessResult emvProcessResult) {
                    LogUtil.logInfo("NFC onEMVProcessSucc 等待发起输入密码");
                    busy = false;
                    // -2 marks a contactless card, the same value startWaitingCard and finalPBOC() use.
                    cardInfo.setCardType(-2);
                    cardInfo.setCardNo(emvProcessResult.getPan());
                    // Contactless reads store the track 2 cipher; readerCardIcData stores the
                    // plain track 2.
                    cardInfo.setTrack2(emvProcessResult.getTracke2Cipher());
                    cardInfo.setCardSerial(emvProcessResult.getPanSerial());

                    result.code = 21;
                    result.message = "等待发起输入密码...";
                    result.data = cardInfo;
                    callback.onResult(-1, result);

                }
            }, new PBOCStartListener() {
                CallResult<CardInfo2> result = new CallResult<CardInfo2>();
                @Override
                public void onPBOCStartSuccess(StartPBOCResult spr) {
                    LogUtil.logInfo("onPBOCStartSucess 读取NFC卡数据完成");
                    String pass = ByteUtils2.toHex(spr.getPwdData());
                    busy = false;
                    // A PIN block of sixteen 'f' hex digits is stored as an empty string. inputPin
                    // and readerCardIcData handle it the same way.
                    if ("ffffffffffffffff".equals(pass)) {
                        pass = "";
                    }
                    cardInfo.setPass(pass);
                    cardInfo.setIcData(ByteUtils2.toHex(spr.getICCardData()));
                    result.code = 20;
                    result.message = "读取NFC卡数据完成...";
                    callback.onResult(-1, result);
                    LogUtil.logInfo("\nNFC 55域读取完成");
                }

                @Override
                public void onError(int errCode, String errMsg) {
                    LogUtil.logInfo("NFC 读卡失败 errCode"+Integer.toString(errCode, 16)+errMsg);
                    busy = false;
                    result.code = 4;
                    callback.onResult(-1, result);
                }
            });

	}

	/**
	 * Sends nothing to the reader. A new thread reports code 8 with cardInfo as passed in, so the
	 * callback runs off the caller's thread.
	 */
	@Override
	public void inputPin4IC(final CardInfo2 cardInfo, final String amount,
			final long timeout, final ResultCallback<CardInfo2> callback) {
		LogUtil.logInfo("inputPin4IC");
		new Thread() {
			@Override
			public void run() {
				CallResult<CardInfo2> result = new CallResult<CardInfo2>();
				result.code = 8;
				result.message = "获取密码成功...";
				result.data = cardInfo;
				callback.onResult(-1, result);
			}
		}.start();
	}

	@Override
	public void inputPinNFC(final CardInfo2 cardInfo, final String amount,
			final long timeout, final ResultCallback<CardInfo2> callback) {
		LogUtil.logInfo("inputPinNFC卡输入密码 amount:"+amount);
		// Same as inputPin4IC: nothing is read from the device, and the callback runs on its
		// own thread.
		new Thread(){

			@Override
			public void run() {
				LogUtil.logInfo("inputPinNFC 获取密码成功");
				CallResult<CardInfo2> result = new CallResult<CardInfo2>();
				result.code = 8;
				result.message = "获取密码成功...";
				result.data = cardInfo;
				callback.onResult(-1, result);
			}
		}.start();
	}

	/**
	 * Asks the reader for a PIN, passing the amount, the timeout and the card number already in
	 * cardInfo. Success reports code 12 with the PIN block as hex in cardInfo; an error reports
	 * code 11.
	 */
	@Override
	public void inputPin(final CardInfo2 cardInfo, final long timeout,
			String amount, final ResultCallback<CardInfo2> callback) {
		LogUtil.logInfo("inputPin");
		InputPinParameter params = new InputPinParameter();
		params.setAmount(amount);
		params.setTimeout(timeout);
		params.setCardNO(cardInfo.getCardNo());
		mpos.inputPin(params, new BasicReaderListeners.InputPinListener() {
			final CallResult<CardInfo2> result = new CallResult<CardInfo2>();
			@Override
			public void onInputPinSucc(byte[] mPinBlock) {
				busy = false;
				result.code = 12;
				result.message = "获取密码成功...";
				String pass = ByteUtils2.toHex(mPinBlock);
				if ("ffffffffffffffff".equals(pass)) {
					pass = "";
				}
				cardInfo.setPass(pass);
				result.data = cardInfo;
				callback.onResult(-1, result);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtil.logInfo("readerCardDataCipher InputPin err code: 0x" + Integer.toString(errCode, 16));
				busy = false;
				if (errCode == 20) {
					notifyDisconnect();
				}
				result.code = 11;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}
		});
	}

	/**
	 * Reads the plain PAN and, only after that succeeds, the encrypted track data. Both steps
	 * share one result, and a failure at either step reports code 9 with the mapped status.
	 */
	@Override
	public void readerCardDataCipher(final CardInfo2 cardInfo, final long timeout,
			String amount, final ResultCallback<CardInfo2> callback) {
		LogUtil.logInfo("readerCardDataCipher");
		final CallResult<CardInfo2> result = new CallResult<CardInfo2>();
		mpos.getPANPlain(new BasicReaderListeners.GetPANListener() {

			@Override
			public void onGetPANSucc(String pan) {
				LogUtil.logInfo("onGetPANSucc");
				// Card type 1 is the magnetic type, matching the value startWaitingCard assigns for a
				// non-IC, non-RF card.
				cardInfo.setCardNo(pan);
				cardInfo.setCardType(1);

				mpos.getTrackDataCipher(new BasicReaderListeners.GetTrackDataCipherListener() {

					@Override
					public void onGetTrackDataCipherSucc(String track1, String track2, String expDate, String track3) {
						LogUtil.logInfo("onGetTrackDataCipherSucc");
						busy = false;
						cardInfo.setTrack1(track1);
						cardInfo.setTrack2(track2);
						cardInfo.setTrack3(track3);

						result.code = 13;
						result.message = "磁条数据读取完成...";
						result.data = cardInfo;
						callback.onResult(-1, result);
					}

					@Override
					public void onError(int errCode, String errMsg) {
						busy = false;
						if (errCode == 20) {
							notifyDisconnect();
						}
						result.code = 9;
						result.status = mapErrorCode(errCode);
						result.message = getErrorMessage(errCode);
						callback.onResult(-1, result);
					}
				});
			}

			@Override
			public void onError(int errCode, String errMsg) {
				busy = false;
				if (errCode == 20) {
					notifyDisconnect();
				}
				result.code = 9;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}
		});

	}

	/**
	 * Runs the contact PBOC flow with no interface forbidden and no forced online. The EMV
	 * listener sets card type 0, PAN, plain track 2 and serial (code 14); the start listener adds
	 * PIN and IC data (code 6). Both error listeners report code 4 with the mapped status.
	 */
	@Override
	public void readerCardIcData(final CardInfo2 cardInfo, final byte txType, final String amount,
			final ResultCallback<CardInfo2> callback) {

		LogUtil.logInfo("readerCardIcData");
		StartPBOCParam mParam = new StartPBOCParam();

		// Same 13-char layout as readerCardNFCData: date at 0–5, time at 7–12.
		String format = "yyMMdd,HHmmss";
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
		String dateTime = simpleDateFormat.format(new Date());
		String date = dateTime.substring(0, 6);
		String time = dateTime.substring(7, 13);

		mParam.setTransactionType(txType);
		mParam.setAuthorizedAmount(amount);            //设置授权金额
		mParam.setOtherAmount("000000000000");     //设置其他金额
		mParam.setDate(date);           //设置日期
		mParam.setTime(time);           //设置时间


		mParam.setForbidContactCard(false);
		mParam.setForbidContactlessCard(false);
		mParam.setForceOnline(false);
		mParam.setForbidMagicCard(false);

		mpos.startPBOC(mParam, new BasicReaderListeners.EMVProcessListener() {
			CallResult<CardInfo2> result = new CallResult<CardInfo2>();

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtil.logInfo("readerCardIcData ConfigDol err code: 0x" + Integer.toString(errCode, 16));
				busy = false;
				if (errCode == 20) {
					notifyDisconnect();
				}

				result.code = 4;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}

			@Override
			public void onEMVProcessSucc(MPosEMVProcessResult emvProcessResult) {
				busy = false;
				cardInfo.setCardType(0);
				cardInfo.setCardNo(emvProcessResult.getPan());
				cardInfo.setTrack2(emvProcessResult.getTrack2());
				cardInfo.setCardSerial(emvProcessResult.getPanSerial());

				result.code = 14;
				result.message = "等待发起输入密码...";
				result.data = cardInfo;
				callback.onResult(-1, result);

			}
		}, new PBOCStartListener() {
			CallResult<CardInfo2> result = new CallResult<CardInfo2>();
			@Override
			public void onPBOCStartSuccess(StartPBOCResult spr) {
				String pass = ByteUtils2.toHex(spr.getPwdData());
				busy = false;
				if ("ffffffffffffffff".equals(pass)) {
					pass = "";
				}
				cardInfo.setPass(pass);
				cardInfo.setIcData(ByteUtils2.toHex(spr.getICCardData()));
				result.code = 6;
				result.message = "读取IC卡数据完成...";
				callback.onResult(-1, result);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtil.logInfo("readerCardIcData ConfigDol err code: 0x" + Integer.toString(errCode, 16));
				busy = false;
				if (errCode == 20) {
					notifyDisconnect();
				}
				result.code = 4;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}
		});

	}

	/**
	 * Sends the host's online data and authorisation response code back to the card. The reader's
	 * decision is mapped to a NotifyPbocData type.
	 */
	@Override
	public void onLineICProcess(NamedData namedData, final ResultCallback<NotifyPbocData> callback) {
		LogUtil.logInfo("onLineICProcess");
		PBOCOnlineData mParam = new PBOCOnlineData();
		mParam.setOnlineData(namedData.getBytes());
		// The response code name is sent as ASCII bytes. If that charset were unsupported, the
		// name is hex-decoded instead: "00" gives bytes 0x30 0x30 as ASCII but a single 0x00 as
		// hex.
		try {
			mParam.setAuthRespCode(namedData.getName().getBytes("ASCII"));
		} catch (UnsupportedEncodingException e) {
			mParam.setAuthRespCode(ByteUtils2.fromHex(namedData.getName()));
			LogUtil.logInfo("AuthCode 转 ASCII 字节数组异常");
		}
		LogUtil.logInfo("回写AuthRespCode" + mParam.getAuthRespCode() + "OnlineData" + mParam.getOnlineData());

		mpos.onlineDataProcess(mParam, new PBOCOnlineDataProcessListener() {
			CallResult<NotifyPbocData> result = new CallResult<NotifyPbocData>();

			@Override
			public void onError(int errCode, String errMsg) {
				busy = false;
				if (errCode == 20) {
					notifyDisconnect();
				}
				result.code = 9;
				result.message = errMsg;
				callback.onResult(-1, result);
			}

			@Override
			public void onPBOCOnlineDataProcess(
					OnlineDataProcessResult onlineDataProcessResult) {
				busy = false;
                NotifyPbocData data = new NotifyPbocData();
				// compareTo equal to zero means the same enum constant here. Denial maps to 3,
				// approval to 5, IC trade failure to 4 and any other option to 9, and the card's
				// returned IC data goes into the result with code 10.
				if (onlineDataProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.DENIAL) == 0) {
					data.setType(3);
				} else if (onlineDataProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE) == 0) {
					data.setType(5);
				} else if (onlineDataProcessResult.getOnlineDataProcessOption().compareTo(OnlineDataProcessResult.OnlineDataProcessOption.IC_TRADE_FAILED) == 0) {
					data.setType(4);
				} else {
					data.setType(9);
				}
				LogUtil.logInfo("OnlineDataProcessResult received");
				data.setResult(onlineDataProcessResult.getICCardData());
				result.code = 10;
				result.message = "IC回调数据写入成功...";
				result.data = data;
				callback.onResult(-1, result);
			}
		});
	}

	/**
	 * Text for known SDK codes. Any other code yields an empty string, which callers pass on as
	 * the message.
	 */
	private String getErrorMessage(int errCode) {
		switch (errCode) {
			case 0x0010:
				return "设备未打开或已关闭";
			case 0x0012:
				return "数据发送失败";
			case 0x0014:
				return "与设备断开连接";
			case 0x0015:
				return "Ic卡交易失败";
			case 0x8E00:
				return "读卡器通用错误";
			case 0x8E05:
				return "Data域内容有误";
			case 0x8E10:
				return "用户操作超时";
			case 0x8E11:
				return "用户取消";
			case 0x8E12:
				return "收到取消指令";
			case 0x8E40:
				return "磁条卡数据错误";
		}
		return "";
	}

	/**
	 * Folds SDK codes into a status: IC trade failure and general reader error give 5, timeout
	 * gives 4, user cancel or a received cancel command gives 2, and anything else gives 0.
	 */
	private int mapErrorCode(int errCode){
		int finalErrCode = 0;
		switch (errCode) {
			case 0x0015:
			case 0x8E00:
				finalErrCode = 5;
				break;
			case 0x8E10:
				finalErrCode = 4;
				break;
			case 0x8E11:
			case 0x8E12:
				finalErrCode = 2;
				break;
		}
		return finalErrCode;
	}

	/**
	 * After this, every method that touches mpos needs init() again. ridInterrupted is left as is,
	 * but writeRid resets it before writing.
	 */
	@Override
	public void close() {
		mpos = null;
		listener = null;
		aidInterrupted = false;
		busy = false;
	}

	/**
	 * Adds one AID per call and recurses from the success callback, so entries go one at a time in
	 * array order. The stop check runs before each send. With three entries and finish() after the
	 * second succeeds, the next call reports code 18 with 2 written.
	 */
	private void writeAidFrom(final int index, final String[] regex,
			final ResultCallback<Void> callback) {
		LogUtil.logInfo("writerAid index:" + index);
		if (index >= regex.length || aidInterrupted) {
			if (callback != null) {
				CallResult<Void> result = new CallResult<Void>();
				// Interruption wins over completion: if finish() came after the last entry
				// succeeded, the result is still code 18, with the full count.
				if (aidInterrupted) {
					result.code = 18;
					result.message = "写入数据被中断,已写入" + index + "条...";
					callback.onResult(-1, result);
				} else {
					result.code = 16;
					result.status = 0;
					result.message = "写入Aid数据成功...";
					callback.onResult(-1, result);
				}
			}
			return;
		}
		// Each entry must be a hex string; fromHex turns it into the bytes sent to the reader.
		byte[] AID = ByteUtils2.fromHex(regex[index]);

		mpos.AddAid(AID, new BasicReaderListeners.AddAidListener() {
			@Override
			public void onAddAidSucc() {
				writeAidFrom(index + 1, regex, callback);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtil.logInfo("writerAid error code: 0x" + Integer.toString(errCode, 16));
				if (errCode == 20) {
					notifyDisconnect();
				}
				CallResult<Void> result = new CallResult<Void>();
				result.code = 18;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}
		});
	}

	/**
	 * The same one-at-a-time chain as writeAidFrom, sending public keys with addPubKey. Completion
	 * reports 17; interruption or failure reports 19.
	 */
	private void writeRidFrom(final int index, final String[] regex,
			final ResultCallback<Void> callback) {

		LogUtil.logInfo("writeRid index:" + index);
		if (index >= regex.length || ridInterrupted) {
			CallResult<Void> result = new CallResult<Void>();
			if (ridInterrupted) {
				result.code = 19;
				result.message = "写入数据被中断,已写入" + index + "条...";
				callback.onResult(-1, result);
			} else {
				result.code = 17;
				result.status = 0;
				result.message = "写入Rid数据成功...";
				callback.onResult(-1, result);
			}
			return;
		}

		byte[] RID = ByteUtils2.fromHex(regex[index]);

		mpos.addPubKey(RID, new BasicReaderListeners.AddPubKeyListener() {

			@Override
			public void onAddPubKeySucc() {
				writeRidFrom(index + 1, regex, callback);
			}

			@Override
			public void onError(int errCode, String errMsg) {
				LogUtil.logInfo("writerRid error code:0x"
						+ Integer.toString(errCode, 16));
				if (errCode == 20) {
					notifyDisconnect();
				}
				CallResult<Void> result = new CallResult<Void>();
				result.code = 19;
				result.status = mapErrorCode(errCode);
				result.message = getErrorMessage(errCode);
				callback.onResult(-1, result);
			}
		});
	}

	@Override
	public void cancel() {
	}

	@Override
	public DeviceType getSession() {
		// Always DeviceType.fromValue(1), whatever device is connected.
		return DeviceType.fromValue(1);
	}

	@Override
	public void display(String amount, long timeout, final ResultCallback<Void> callback) {
		final CallResult<Void> result = new CallResult<Void>();
		// Width is counted in GBK bytes against 22. "100.00" is 6 bytes, leaving 16, so the column
		// is 16/2+1 = 9. At 25 bytes the spare is -3, and -3/2+1 is 0, which is raised to 1.
		int length = 22-amount.getBytes(Charset.forName("GBK")).length;
		int index = length /2+1;
		if(index<1){
			index=1;
		}
		// The timeout arrives in milliseconds and is passed in whole seconds: 30000 becomes 30 and
		// 1500 becomes 1.
		mpos.displayLines(2,index , amount, true, (int)(timeout/1000), new BasicReaderListeners.DisplayLinesListener() {
			@Override
			public void onDisplayLinesSucc() {
				busy = false;
				result.code = 18;
				callback.onResult(-1, result);
			}

			@Override
			public void onError(int err, String msg) {
				busy = false;
				if (err == 20) {
					notifyDisconnect();
				}
				result.code = 19;
				result.status = mapErrorCode(err);
				result.message = msg;
				callback.onResult(-1, result);
			
			}
		});
	}

	/**
	 * For a contactless card (cardType -2) it reports code 20 at once without calling the reader.
	 * Otherwise PBOCStop runs, and its callbacks report 20, or 21 on error.
	 */
	@Override
	public void finalPBOC(final ResultCallback<Void> callback) {
		final CallResult<Void> result = new CallResult<Void>();
		if(cardType == -2){
			busy = false;
			result.code = 20;
			callback.onResult(-1, result);
		}else{
			mpos.PBOCStop(new PBOCStopListener() {
				@Override
				public void onPBOCStopSuccess() {
					busy = false;
					result.code =20;
					callback.onResult(-1, result);

				}

				@Override
				public void onError(int err, String msg) {
					busy = false;
					if (err == 20) {
						notifyDisconnect();
					}
					result.code = 21;
					result.status = mapErrorCode(err);
					result.message = msg;
					callback.onResult(-1, result);
				}
			});
		}

	}

	/**
	 * Clears busy so a later pause() can cancel again. The listener is set by
	 * setDeviceListener(ListenerCallback) and dropped by close().
	 */
	private void notifyDisconnect() {
		busy = false;
		if (listener != null) {
			listener.onLoseConnect();
		}
	}

}
