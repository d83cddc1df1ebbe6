/*
 * Adapts an audio-jack card reader, driven through CSwiper, to the IDevice interface. Almost every
 * command runs on a new thread and replies through its CommandListener with an AsyncResult whose
 * type, code and msg fields carry the outcome. A card read is split in two: startWaitingCard
 * stores cmdListener and starts the EMV swipe, and elvotroListener later fills a CardInfo,
 * delivers it and clears the listener. Online IC processing works the same way through
 * pbocListener, secondIssuance and onICResponse. init must run before any other call, because apos
 * and receiver are only assigned there, and destory releases them.
 */
package com.norlemex.device.impl;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.AudioReceiver;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.IDevice;
import com.norlemex.device.IsoUtil;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.device.OnScanReceiveListener;
import com.norlemex.device.Sha1Util;
import com.norlemex.device.listener.CommandListener;
import com.soldania.android.ftf.Util;
import com.soldania.cswiper4.CSwiper;
import com.soldania.cswiper4.CSwiperStateChangedListener;
import com.soldania.cswiper4.DecodeResult;
import com.soldania.protol.android.CommandReturn;
import com.soldania.protol.android.TransactionDateTime;
import com.soldania.protol.android.TransactionInfo;
import com.soldania.protol.android.TransationCurrencyCode;
import com.soldania.protol.android.TransationNum;
import com.soldania.protol.android.TransationTime;
import com.soldania.protol.android.TransationType;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class Elvotro_i21_DeviceImpl implements IDevice {
	/**
	 * Reader handle created in init and set to null in destory, so any call that reaches it after
	 * destory needs a new init first.
	 */
	private CSwiper apos;
	/**
	 * Listener of the card read in progress, set by startWaitingCard; each reader callback that
	 * uses it sets it back to null, so it gets one final result.
	 */
	private CommandListener<CardInfo> cmdListener;
	/**
	 * Volatile because onLineICProcess assigns it on a worker thread while reader callbacks read
	 * and clear it on another.
	 */
	private volatile CommandListener<NotifyPBOCData> pbocListener;
	private DeviceListener devListener;
	/**
	 * Four fresh random bytes from each startWaitingCard; they go to the reader and are appended
	 * to the CardInfo random in onDecodeCompleted.
	 */
	private byte[] random;
	private AudioReceiver receiver;
	/**
	 * While set, plug, unplug and timeout events from the AudioReceiver go to the scan caller
	 * instead of devListener.
	 */
	private OnScanReceiveListener scanDeviceListener;
	/**
	 * Stop flags polled by the writeAid and writeRid loops before each entry; volatile so a flag
	 * set on another thread is seen by the loop.
	 */
	private volatile boolean isInterruptAddAid;
	private volatile boolean isInterruptAddRid;
	/**
	 * Reader event handler; it turns each terminal event into one AsyncResult for whichever
	 * pending listener is set.
	 */
	private CSwiperStateChangedListener elvotroListener = new CSwiperStateChangedListener() {

		@Override
		public void onWaitingForDevice() {
			SDKLog.i("onWaitingForDevice");
		}

		@Override
		public void onWaitingForCardSwipe() {
			SDKLog.i("onWaitingForCardSwipe");
		}

		// Ends a pending card read with type 2, code 4.
		@Override
		public void onTimeout() {
			SDKLog.i("onTimeout");
			if (cmdListener != null) {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 2;
				result.msg = "等待超时";
				result.code = 4;
				cmdListener.onDevResponse(-1, result);
				cmdListener = null;
			}
		}

		@Override
		public void onNoDeviceDetected() {
			SDKLog.i("onNoDeviceDetected");
		}

		// Ends a pending card read with type 2, code 2.
		@Override
		public void onInterrupted() {
			SDKLog.i("onInterrupted");
			if (cmdListener != null) {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 2;
				result.msg = "中断成功";
				result.code = 2;
				cmdListener.onDevResponse(-1, result);
				cmdListener = null;
			}
		}

		// Second-issuance answer: a result of 1 maps to PBOC type 5 and anything else to type 4,
		// with the raw data attached and delivered as AsyncResult type 10.
		@Override
		public void onICResponse(int result, byte[] resuiltScript, byte[] data) {
			SDKLog.i("onICResponse");
			if (pbocListener != null) {
				NotifyPBOCData pbocData = new NotifyPBOCData();
				if(result == 1){
					pbocData.setType(5);
				}else{
					pbocData.setType(4);
				}
				pbocData.setResult(data);
				AsyncResult<NotifyPBOCData> res = new AsyncResult<NotifyPBOCData>();
				res.type = 10;
				res.msg = "IC回调数据写入成功...";
				res.data = pbocData;
				pbocListener.onDevResponse(-1, res);
				pbocListener = null;
			}
		}

		// Errors go to both pending listeners, so a failure during either a card read or online IC
		// processing is reported and the listener cleared.
		@Override
		public void onError(int errorCode, String errorMessage) {
			Log.e("4testCheckSum", getClass().getSimpleName()+"-------   onError    arg0:"+errorCode+"   arg1:"+errorMessage);
			if (cmdListener != null) {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 2;
				result.msg = errorMessage;
				cmdListener.onDevResponse(-1, result);
				cmdListener = null;
			}
			if (pbocListener != null) {
				AsyncResult<NotifyPBOCData> result = new AsyncResult<NotifyPBOCData>();
				result.type = 2;
				result.msg = errorMessage;
				pbocListener.onDevResponse(-1, result);
				pbocListener = null;
			}
		}

		// Pulling the reader raises both stop flags, so a running AID or RID write stops before
		// its next entry.
		@Override
		public void onDeviceUnplugged() {
			interruptWriteAid();
			interruptWriteRid();
		}

		@Override
		public void onDevicePlugged() {
		}

		@Override
		public void onDecodingStart() {
			SDKLog.i("onDecodingStart");
		}

		@Override
		public void onDecodeError(DecodeResult decodeResult) {
			Log.e("4testCheckSum", getClass().getSimpleName()+"-------   onDecodeError    arg0:"+decodeResult);
			if (cmdListener != null) {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 2;
				result.msg = "等待刷卡失败...";
				cmdListener.onDevResponse(-1, result);
				cmdListener = null;
			}
		}

		// tm_flag 1 marks an IC card (code 0, type 0, field 55 and card serial as hex); any other
		// value is treated as a stripe card (code 1, type 1, empty track 1).
		@Override
		public void onDecodeCompleted(String formatID, String ksn, String encTracks,
				int track1Length, int track2Length, int track3Length, String randomNumber, String maskedPAN,
				String pan, String expiryDate, String cardHolderName, String mac,
				int tm_flag, byte[] cardSeriNo, byte[] cvm, byte[] ic55Data) {
			Log.e("4testCheckSum", getClass().getSimpleName()+"-------  onDecodeCompleted   mac:"+mac+"   random:"+randomNumber);
			if (cmdListener != null) {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				CardInfo cardInfo = new CardInfo();
				result.type = 3;
				result.msg = "获取卡数据成功...";
				if (1 == tm_flag) {
					result.code = 0;
					cardInfo.setCardType(0);
					cardInfo.setIcData(IsoUtil.Byte2Hex(ic55Data));
					cardInfo.setCardSerial(IsoUtil.Byte2Hex(cardSeriNo));
				} else {
					result.code = 1;
					cardInfo.setCardType(1);
					cardInfo.setTrack1("");
				}
				// Encrypted track data is stored as track 2 for both card kinds.
				cardInfo.setTrack2(encTracks);
				cardInfo.setMac(mac);
				cardInfo.setRandom(randomNumber);
				// The CardInfo random is the reader's random string followed by the bytes
				// generated in startWaitingCard.
				cardInfo.appendRandom(random);
				cardInfo.setCardNo(maskedPAN);
				result.data = cardInfo;
				Log.e("4testCheckSum", getClass().getSimpleName()+"-------  onDecodeCompleted   cardInfo.getRandom():"+cardInfo.getRandom());
				cmdListener.onDevResponse(-1, result);
				cmdListener = null;
			}
		}

		@Override
		public void onCardSwipeDetected() {
			SDKLog.i("onCardSwipeDetected");
		}
		
		// Forwards the reader's EMV wait to devListener as an IC-card-reading notice.
		@Override
		public void EmvOperationWaitiing() {
			SDKLog.i("EmvOperationWaitiing");
			onReadingICCard();
		}

	};

	/**
	 * AudioReceiver events; during a scan they become device maps for scanDeviceListener,
	 * otherwise plug events go to devListener.
	 */
	private AudioReceiver.AudioReceiverListener receiverListener = new AudioReceiver.AudioReceiverListener() {

		// devListener is told of the lost connection in every case; a scanning caller also gets an
		// empty map, meaning no device is present.
		@Override
		public void onLoseConnect() {
			Elvotro_i21_DeviceImpl.this.onLoseConnect();
			if (scanDeviceListener != null) {
				HashMap<String, DevInfo> map = new HashMap<String, DevInfo>();
				scanDeviceListener.onFindDevReceive(map);
			}
		}

		// The jack gives no identity, so a single placeholder DevInfo is reported, keyed by the
		// same text as its address.
		@Override
		public void onDevicePlugged() {
			if (scanDeviceListener != null) {
				HashMap<String, DevInfo> map = new HashMap<String, DevInfo>();
				DevInfo info = new DevInfo();
				info.setName("当前插入的设备");
				info.setMacAddress("其他信息未知");
				map.put("其他信息未知", info);
				scanDeviceListener.onFindDevReceive(map);
			} else {
				Elvotro_i21_DeviceImpl.this.onDevPlugged();
			}

		}

		// A scan timeout is delivered once, then the scan listener is dropped.
		@Override
		public void onFindDevTimeout() {
			if (scanDeviceListener != null) {
				scanDeviceListener.onScanDevTimeout();
				scanDeviceListener = null;
			}
		}
	};
	
	public Elvotro_i21_DeviceImpl() {
		
	}

	/**
	 * Creates the reader with elvotroListener as its event sink, registers its service receiver,
	 * and creates the AudioReceiver that reports plug changes.
	 */
	@Override
	public void init(Context c) {
		apos = CSwiper.GetInstance(c, elvotroListener);
		apos.registerServiceReceiver();
		receiver = AudioReceiver.createInstance(c, receiverListener);
	}

	@Override
	public void interruptFetch() {
		
	}

	@Override
	public void interruptConnectDev() {
		
	}

	/**
	 * stopCSwiper runs on its own thread, off the caller's thread.
	 */
	@Override
	public void interruptTrade() {
		new Thread(){
			@Override
			public void run() {
				apos.stopCSwiper();
			}
		}.start();
	}

	@Override
	public void interruptWriteAid() {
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
		return DeviceType.DEV_TYPE_ELVOTRO_i21;
	}
	@Override
	public DevConfig getCurrentConfig(){
		SDKLog.i("getDeviceType : Elvotro_i21");
		return DevConfig.getConfigByType(DeviceType.DEV_TYPE_ELVOTRO_i21) ;
	}
	/**
	 * Does not contact the reader; it always reports type 1 success on a new thread.
	 */
	@Override
	public void connectDevice(final DevInfo info, final CommandListener<Void> listener) {
		SDKLog.i("connectDevice");
		new Thread(){
			@Override
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 1;
				result.msg = "设备连接成功...";
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	/**
	 * An unknown terminal type (-1) gives type 4 with a message; an empty KSN gives type 4 with no
	 * message.
	 */
	@Override
	public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener) {
		SDKLog.i("fetchDeviceInfo");
		new Thread(){
			@Override
			public void run() {
				AsyncResult<FetchDevInfo2> result = new AsyncResult<FetchDevInfo2>();

				CommandReturn cmd = apos.getTerminalType();
				if(cmd.deviceType == -1){
					result.type = 4;
					result.msg = "未识别的设备...";
					SDKLog.i(result.msg);
				}else{
					String ksn = apos.getKSN();
					if(TextUtils.isEmpty(ksn)){
						result.type = 4;
					}else{
						FetchDevInfo2 info = new FetchDevInfo2();
						// The KSN arrives as hex and is turned into bytes and then characters, for
						// example "3132" becomes "12" and then "800012".
						info.setKsn("8000"+new String(IsoUtil.Hex2Byte(ksn)));
						result.type = 3;
						result.data = info;
					}
				}
				listener.onDevResponse(0, result);
			}
		}.start();
	}

	/**
	 * Reports disconnection (type 6, code 0) without calling the reader.
	 */
	@Override
	public void disconnDevice(final CommandListener<Void> listener) {
		SDKLog.i("disconnDevice");
		new Thread(){
			@Override
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 6;
				result.code = 0;
				result.msg = "断开设备成功...";
				listener.onDevResponse(0, result);
			}
			
		}.start();
	}

	/**
	 * The key bytes are not sent anywhere; the listener just gets type 17.
	 */
	@Override
	public void updateWorkKey(byte[] pin, final CommandListener<Void> listener) {
		new Thread(){
			@Override
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 17;
				listener.onDevResponse(0, result);
			}
			
		}.start();
	}

	/**
	 * Clears the stop flag before starting the thread, so an interrupt left over from an earlier
	 * write does not cancel this one.
	 */
	@Override
	public void writeAid(final String[] aids, final CommandListener<Void> listener) {
		SDKLog.i("Elvotro V1 writeAid");
		isInterruptAddAid = false;
		new Thread(){
			@Override
			public void run() {
				
				AsyncResult<Void> result = new AsyncResult<Void>();
				
				int i = 0;
				for(; i < aids.length; i++){
					if(isInterruptAddAid){
						break;
					}
					SDKLog.i("writeAid index:"+i);
					// Each entry gets the "31" hex prefix and is written to slot i; the boolean
					// from the reader is only logged, so a failed slot still counts as written.
					byte[] aid = Util.hexStringToByteArray("31"+aids[i]);
					boolean res = apos.updateTerminalParameters(1, i, aid);
					SDKLog.i("aid res:"+res);
				}
				// Interrupted only if the loop broke early. With 5 AIDs and a stop seen at i=2 the
				// message reports 2 written; a stop after the last entry still reports success,
				// and an empty array succeeds at once.
				if(isInterruptAddAid && i<aids.length){
					result.type = 18;
					result.msg = "写入数据被中断,已写入"+i+"条...";
					listener.onDevResponse(-1, result);
				}else{
					result.type = 16;
					result.code = 0;
					result.msg = "写入Aid数据成功...";
					listener.onDevResponse(-1, result);
				}
				
			}
		}.start();
	}

	/**
	 * Same flow as writeAid, but with table selector 0, its own stop flag, and result types 19 and
	 * 17.
	 */
	@Override
	public void writeRid(final String[] rids, final CommandListener<Void> listener) {
		SDKLog.i("Elvotro V1 writeRid");
		isInterruptAddRid = false;
		new Thread() {
			@Override
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				int i = 0;
				for(; i < rids.length; i++){
					if(isInterruptAddRid){
						break;
					}
					SDKLog.i("writeRid index:"+i);
					byte[] rid = Util.hexStringToByteArray("31"+rids[i]);
					boolean res = apos.updateTerminalParameters(0, i, rid);
					SDKLog.i("rid res:"+res);
				}
				if(isInterruptAddRid && i<rids.length){
					result.type = 19;
					result.msg = "写入数据被中断,已写入"+i+"条...";
					listener.onDevResponse(-1, result);
				}else{
					result.type = 17;
					result.code = 0;
					result.msg = "写入Rid数据成功...";
					listener.onDevResponse(-1, result);
				}
			}
		}.start();
	}

	@Override
	public void startWaitingCard(final long timeout, final String amount, final int supportPayType, 
			final CommandListener<CardInfo> listener) {
		Log.e("4testCheckSum", getClass().getSimpleName()+"-------   Elvotro V1 startWaitingCard");
		// Stored before the thread starts, so a reader callback can never arrive while no listener
		// is set.
		this.cmdListener = listener;
		new Thread(){
			@Override
			public void run() {
				// The comma puts the date at characters 0 to 5 and the time at 7 to 12.
				SimpleDateFormat df = new SimpleDateFormat("yyMMdd,HHmmss", Locale.US);
				String dtime = df.format(new Date());
				String date = dtime.substring(0, 6);
				String time = dtime.substring(7, 13);
				
				TransationNum num = new TransationNum();
				TransationType type = new TransationType();
				TransationTime ttime = new TransationTime();
				TransactionInfo info = new TransactionInfo();
				TransactionDateTime dateTime = new TransactionDateTime();
				TransationCurrencyCode currencyCode = new TransationCurrencyCode();
				
				//金额为0时交易类型设为"31",否则为"00"
				if(Long.parseLong(amount) == 0){
					type.setType("31");
				}else{
					type.setType("00");
				}
				
				ttime.setTime(time);
				dateTime.setDateTime(date);
				currencyCode.setCode("0156");
				info.setNum(num);
				info.setTime(ttime);
				info.setType(type);
				info.setDateTime(dateTime);
				info.setCurrencyCode(currencyCode);
				// A new array on every call, so an earlier CardInfo keeps the bytes it was built
				// from.
				random = new byte[4];
				new SecureRandom().nextBytes(random);
				Log.e("4testCheckSum", getClass().getSimpleName()+"-------   startWaitingCard  random:"+random );

				int binaryStr2Byte = Util.binaryStr2Byte("10100011");
				
				// appendData is encoded with the platform default charset; null is passed on when
				// it is unset.
				byte[] appendIp = DevConfig.appendData != null ? DevConfig.appendData.getBytes() : null;
				Log.e("4testCheckSum", getClass().getSimpleName()+"-------   startWaitingCard  appendData:"+DevConfig.appendData );
				// The timeout is given in milliseconds and reaches the reader in whole seconds,
				// for example 30000 becomes 30 and 1500 becomes 1. The reply comes later through
				// elvotroListener, not from this call.
				apos.statEmvSwiper((byte)0x00, new byte[] { (byte) binaryStr2Byte, 0x03, 0, 0 }, random, amount, appendIp,(int) (timeout / 1000), info);
				Log.e("4testCheckSum", getClass().getSimpleName()+"-------   startWaitingCard  完成apos.statEmvSwiper方法" );

			}
			
		}.start();

	}

	/**
	 * Returns the same CardInfo as type 13 without reading anything further, since the card data
	 * already came from onDecodeCompleted.
	 */
	@Override
	public void readerCardDataCipher(final CardInfo info, final long timeout, final String amount,
			final CommandListener<CardInfo> listener) {
		new Thread(){
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 13;
				result.msg = "读取磁条卡数据完成...";
				result.data = info;
				listener.onDevResponse(-1, result);
			};
		}.start();
	}

	@Override
	public void readerCardNFCData(CardInfo info, byte transType, String amount, CommandListener<CardInfo> listener) {
	}

	/**
	 * No PIN is taken on the reader; code 6 with type 11 hands the unchanged CardInfo back for PIN
	 * entry in the app.
	 */
	@Override
	public void inputPin(final CardInfo info, final long timeout, final String amount,
			final CommandListener<CardInfo> listener) {
		new Thread(){
			@Override
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 11;
				result.msg = "应用层输入和加密密码...";
				result.data = info;
				result.code = 6; 
				listener.onDevResponse(-1, result);
			}
			
		}.start();
	}
	
	@Override
	public void inputPin4IC(final CardInfo info, final String amount, final long timeout,
			final CommandListener<CardInfo> listener) {
		new Thread(){
			@Override
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 11;
				result.msg = "应用层输入和加密密码...";
				result.data = info;
				result.code = 6; 
				listener.onDevResponse(-1, result);
			}

		}.start();
	}
	
	@Override
	public void inputPinNFC(CardInfo info, String amount, long timeout,	CommandListener<CardInfo> listener) {
	}

	/**
	 * Sends two replies with one AsyncResult instance: type 6 first, then the same object changed
	 * to type 14 with the card data, so a listener that keeps the first reference sees the second
	 * values.
	 */
	@Override
	public void readerCardIcData(final CardInfo info, byte transType, String amount, final CommandListener<CardInfo> listener) {
		new Thread(){
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 6;
				result.msg = "读取IC卡数据完成...";
				listener.onDevResponse(-1, result);
				result.type = 14;	
				result.msg = "等待发起输入密码...";
				result.data = info;
				listener.onDevResponse(-1, result);
			};
		}.start();
	}

	/**
	 * An empty or null input gives type 7 with no data.
	 */
	@Override
	public void calculateMac(final String data, final CommandListener<String> listener) {
		SDKLog.i("calculateMac");
		new Thread(){
			@Override
			public void run() {
				AsyncResult<String> result = new AsyncResult<String>();
				if (TextUtils.isEmpty(data)) {
					result.type = 7;
					result.msg = "计算Mac失败...";
					listener.onDevResponse(-1, result);
				} else {
					//data 格式为“strs[0]#strs[1]”：strs[0] 取 SHA1 后拼接 strs[1]
					String[] strs = data.split("#", -1);
					Log.e("4testCheckSum", getClass().getSimpleName()+"-------   calculateMac方法   strs："+ Arrays.toString(strs));
					String resMac = Sha1Util.sha1Hex(strs[0]);
					Log.e("4testCheckSum", getClass().getSimpleName()+"-------   calculateMac方法   strs[0]加密后："+ resMac);
					resMac = resMac+strs[1];
					Log.e("4testCheckSum", getClass().getSimpleName()+"-------   calculateMac方法   拼接上strs[1]后："+ resMac);
					result.type = 8;
					result.msg = "获取mac结果成功...";
					// The hex digest and the appended part are both upper-cased, for example
					// "abc#1f" gives the digest of "abc" followed by "1F".
					result.data = resMac.toUpperCase(Locale.US);
					Log.e("4testCheckSum", getClass().getSimpleName()+"-------   calculateMac方法   resMac转大写后："+ result.data);
					listener.onDevResponse(-1, result);
				}
			}
			
		}.start();
	}

	/**
	 * The listener is set on the worker thread just before secondIssuance, so onICResponse or
	 * onError can find it and clear it.
	 */
	@Override
	public void onLineICProcess(final CallbackPBOCData data, final CommandListener<NotifyPBOCData> listener) {
		SDKLog.i("onLineICProcess："+listener);
		new Thread() {
			@Override
			public void run() {
				pbocListener = listener;
				String RC = data.getAuthCode();
				apos.secondIssuance(RC, data.getPbocData());
			}
		}.start();
		
	}

	/**
	 * Null arrays count as empty; if both are empty the result is null, otherwise tar1 is followed
	 * by tar2.
	 */
	@SuppressWarnings("unused")
	private byte[] concatByteArray(byte[] tar1, byte[] tar2) {
		int len1 = 0;
		int len2 = 0;
		byte[] temp = null;
		if (tar1 != null) {
			len1 = tar1.length;
		}

		if (tar2 != null) {
			len2 = tar2.length;
		}

		if (len1 + len2 != 0) {
			temp = new byte[len1 + len2];
		}

		for (int i = 0; i < len1; i++) {
			temp[i] = tar1[i];
		}

		for (int i = 0; i < len2; i++) {
			temp[i + len1] = tar2[i];
		}
		return temp;
	}

	@Override
	public void display(String text, long timeout, final CommandListener<Void> listener) {
		new Thread() {
			@Override
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				//不向设备发送显示内容,直接回调
				result.type = 18;
				// text and timeout are ignored; the reply is always type 18.
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	/**
	 * Reports type 20 without any reader call.
	 */
	@Override
	public void finalPBOC(final CommandListener<Void> listener) {
		new Thread() {
			@Override
			public void run() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 20;
				listener.onDevResponse(-1, result);
			}
		}.start();
	}

	/**
	 * Releases the reader first, then ends any running scan with a timeout notice so its caller is
	 * not left waiting, and finally unregisters the audio receiver.
	 */
	@Override
	public void destory() {
		apos.deleteCSwiper();
		apos = null;
		if(scanDeviceListener != null){
			scanDeviceListener.onScanDevTimeout();
			scanDeviceListener = null;
		}
		receiver.unregisterReceiver();
	}
	
	private void onLoseConnect(){
		if (devListener != null) {
			devListener.onLoseConnect();
		}
	}
	
	private void onDevPlugged(){
		if (devListener != null) {
			devListener.onDevicePlugged();
		}
	}
	
	private void onReadingICCard(){
		if (devListener != null) {
			devListener.onReadingICCard();
		}
	}

	/**
	 * The listener is stored before the scan starts, so plug events raised by the scan are routed
	 * to it.
	 */
	public void startScanDevice(int timeout, OnScanReceiveListener listener) {
		this.scanDeviceListener = listener;
		receiver.startScanDevice(timeout, receiverListener);
	}

	/**
	 * Reports the scan as finished and drops the listener, so later plug events go to devListener
	 * again.
	 */
	public void stopScanDevice() {
		if(scanDeviceListener != null){
			scanDeviceListener.onFindFinished();
			scanDeviceListener = null;
		}
	}

}
