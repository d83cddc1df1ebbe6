/*
 * Connects one card terminal, reached through `DeviceApi`, to the `IDevice` interface, reporting
 * every outcome as an `AsyncResult` passed to `listener.onDevResponse`. Blocking device calls run
 * on new threads and report when they return. Operations that get their result by callback first
 * install a `TYDeviceDelegate` with `setDelegate`, which replaces any earlier delegate, so only
 * the most recently started delegate-based operation gets callbacks. `init` must run first,
 * because every device call goes through `deviceApi`. In the card flow, `startWaitingCard` reads
 * the card. `readerCardIcData`, `readerCardDataCipher` and the PIN methods only hand the
 * `CardInfo` back with the next step's type. `onLineICProcess` and `finalPBOC` finish the IC
 * trade.
 */
package com.norlemex.device.impl;

import android.content.Context;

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
import com.norlemex.device.listener.TYDeviceDelegate;
import com.cylalix.tymposapi.DeviceApi;
import com.cylalix.tymposapi.IDeviceDelegate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class TY_63250_DeviceImpl implements IDevice {

	private boolean isInterruptTrade;
	private byte[] random;
	private CommandListener<Void> mylistener;
	private DeviceListener devListener;
	/**
	 * Written by `interruptWriteAid`/`interruptWriteRid` on the caller's thread and read in the
	 * writer threads' loops; volatile makes the change visible there.
	 */
	private volatile boolean isInterruptAddAid;
	private volatile boolean isInterruptAddRid;
	/**
	 * Created in `init` and set to null in `destory`; any device call made outside that span
	 * throws `NullPointerException`.
	 */
	private DeviceApi deviceApi;
	private String mac = "";


	@Override
	public void init(Context ctx) {
		deviceApi = new DeviceApi(ctx);
		deviceApi.initDevice("BlueToothDevice");
	}

    /**
     * 中断蓝牙的链接
     */
    @Override
    public void interruptConnectDev() {
    }


    /**
     * 中断本次交易
     */
	@Override
	public void interruptTrade() {
		// `cancel` runs on its own thread, so this method returns at once.
		SDKLog.i("interruptTrade");
		new Thread() {
			public void run() {
				deviceApi.cancel();
			};
		}.start();
	}

	@Override
	public void interruptFetch() {
	}

	/**
	 * 中断写入AID
	 */
	@Override
	public void interruptWriteAid() {
		isInterruptAddAid = true;
	}

	@Override
	public void interruptWriteRid() {
		isInterruptAddRid = true;
	}

	/**
	 * 监听
	 * 
	 * @param listener
	 */
	@Override
	public void setDeviceListener(DeviceListener listener) {
		this.devListener = listener;
	}

	/**
	 * 返回设备类型
	 */
	@Override
	public int getDeviceType() {
		return DeviceType.DEV_TYPE_TY_63250;
	}

	/**
	 *连接Device
	 */
	@Override
	public void connectDevice(final DevInfo info, final CommandListener<Void> listener)
	{
		// 设置PBOC相关的监听接口
		IDeviceDelegate delegate = new TYDeviceDelegate() {
			@Override
			public void onConnectedDevice(boolean isConnected)
			{
				// Both outcomes pass code -1 and leave `AsyncResult.code` at its default; only
				// `type` (1 connected, 0 failed) tells them apart.
				if (isConnected) {
					AsyncResult<Void> asynResult = new AsyncResult<Void>();
					asynResult.type = 1;
					asynResult.msg = "设备连接成功...";
					listener.onDevResponse(-1, asynResult);
				} else {
					AsyncResult<Void> asynResult = new AsyncResult<Void>();
					asynResult.type = 0;
					asynResult.msg = "设备连接失败...";
					listener.onDevResponse(-1, asynResult);
				}
			}
		};
		// Replaces whatever delegate an earlier operation installed, so that operation's pending
		// callbacks now reach this one.
		deviceApi.setDelegate(delegate);

		new Thread() {
			@Override
			public void run() {
				deviceApi.connectDevice(info.getMacAddress());
			}
		}.start();
	}

	/**
	 * 获取设备信息
	 */
	@Override
	public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener)
	{
		SDKLog.i("ty 63250 fetchDeviceInfo");
		AsyncResult<FetchDevInfo2> asyncResult = new AsyncResult<FetchDevInfo2>();
		FetchDevInfo2 info = new FetchDevInfo2();
		// Runs on the caller's thread and answers synchronously with code 0. The first four
		// characters of the serial are replaced by "8600": "ABCD123456" becomes "8600123456". A
		// serial shorter than four characters makes `substring` throw.
		String posId = deviceApi.getDeviceSN();
		posId = "8600"+posId.substring(4);
		info.setKsn(posId);
		asyncResult.type = 3;
		asyncResult.code = 0;
		asyncResult.msg = "设备信息获取成功...";
		asyncResult.data = info;
		listener.onDevResponse(0, asyncResult);
	}

	/**
	 *断开设备
	 */
	@Override
	public void disconnDevice(final CommandListener<Void> listener)
	{
		SDKLog.i("ty 63250 disconnDevice");
		IDeviceDelegate delegate = new TYDeviceDelegate(){
			@Override
			public void onDisconnectedDevice(boolean isActic)
			{
				AsyncResult<Void> asynResult = new AsyncResult<Void>();
				//断开设备成功
				asynResult.type = 6;
				asynResult.code = 0;
				asynResult.msg = "断开设备成功...";
				listener.onDevResponse(0, asynResult);
			}
		};
		deviceApi.setDelegate(delegate);

		new Thread() {
			@Override
			public void run() {
				deviceApi.disconnectDevice();
			}
		}.start();
	}

	/**
	 * 更新工作密钥
	 */
	@Override
	public void updateWorkKey(byte[] pinkeyCipher, final CommandListener<Void> listener)
	{
		SDKLog.i("ty 63250 updateWorkKey");

		// The cipher's hex is split after 32 hex characters (16 bytes). For a 20-byte input,
		// `pinkey` is the first 32 characters and `checkValue` is the last 8 plus "00000000".
		// Input shorter than 16 bytes makes `substring(0, 32)` throw.
		String pinStr = IsoUtil.Byte2Hex(pinkeyCipher);

		final String pinkey = pinStr.substring(0, 32);
		final String checkValue = pinStr.substring(32)+"00000000";


		IDeviceDelegate delegate = new TYDeviceDelegate(){
			@Override
			public void onUpdateWorkingKey(boolean[] keyStatuses)
			{
				AsyncResult<Void> asyncResult = new AsyncResult<Void>();
				// Success needs the first three statuses all true (type 17); anything else is type
				// 15. The array must hold at least three entries.
				if(keyStatuses[0]&&keyStatuses[1]&&keyStatuses[2])
				{
					asyncResult.type = 17;
					asyncResult.msg = "载入工作密钥成功...";
				}else {
					asyncResult.type = 15;
					asyncResult.msg = "写入工作密钥失败...";
				}
				listener.onDevResponse(-1, asyncResult);
			}
		};
		SDKLog.i("pinkey:"+pinkey+" checkValue:"+checkValue);
		deviceApi.setDelegate(delegate);
		// Unlike most operations, this is called on the caller's thread; the result still arrives
		// through the delegate above.
		deviceApi.updateWorkingKey(pinStr, pinStr, pinStr);
	}

	/**
	 *写入AID
	 */
	@Override
	public void writeAid(final String[] aids, final CommandListener<Void> listener)
	{
		SDKLog.i("ty 63250 writeAid");
		// Cleared before the thread starts, so an interrupt from an earlier write does not stop
		// this one. An interrupt sent before this line runs is lost.
		isInterruptAddAid = false;
		new Thread() {
			@Override
			public void run() {
				// `isSucc` starts true only for a non-empty array, so null or empty input is
				// reported as failure (type 18).
				boolean isSucc = false;
				if (aids != null && aids.length > 0) {
					isSucc = true;
				}

				if (aids != null) {
					for (String aid : aids) {
						// Once `isSucc` is false it stays false, and the loop stops at the first
						// failed `updateAID` or at an interrupt. For ["A","B","C"] with B failing,
						// A and B are sent, C never is, and type 18 follows.
						if (isSucc && deviceApi.updateAID(aid)) {
							isSucc = true;
						} else {
							isSucc = false;
						}
						if (isSucc == false || isInterruptAddAid) {
							break;
						}
					}
				}
				SDKLog.e("updateAID isSucc: " + isSucc);
				// An interrupt that arrives after every AID was written still reports failure.
				if (isSucc && !isInterruptAddAid) {
					AsyncResult<Void> asynResult = new AsyncResult<Void>();
					asynResult.type = 16;
					asynResult.code = 0;
					asynResult.msg = "写入Aid数据成功...";
					listener.onDevResponse(-1, asynResult);
				} else {
					AsyncResult<Void> asynResult = new AsyncResult<Void>();
					asynResult.type = 18;
					asynResult.msg = "写入Aid数据失败";
					listener.onDevResponse(-1, asynResult);
				}
			};
		}.start();


	}

	/**
	 *写入Rid
	 */
	@Override
	public void writeRid(final String[] rids, final CommandListener<Void> listener)
	{
		SDKLog.i("ty 63250 writeRid");
		// Same reset rule as `writeAid`: a stale interrupt is cleared, and one sent before this
		// line is lost.
		isInterruptAddRid = false;
		new Thread() {
			@Override
			public void run() {
				// Same logic as `writeAid` using `updateRID`. It stops at the first failure or
				// interrupt, and null or empty input gives type 19.
				boolean isSucc = false;
				if (rids != null && rids.length > 0) {
					isSucc = true;
				}

				if (rids != null) {
					for (String rid : rids) {
						if (isSucc && deviceApi.updateRID(rid)) {
							isSucc = true;
						} else {
							isSucc = false;
						}
						if (isSucc == false || isInterruptAddRid) {
							break;
						}
					}
				}

				SDKLog.e("updateRID isSucc: " + isSucc);

				AsyncResult<Void> asynResult = new AsyncResult<Void>();
				if (isSucc && !isInterruptAddRid) {
					asynResult.type = 17;
					asynResult.code = 0;
					asynResult.msg = "写入Rid数据成功...";
					listener.onDevResponse(-1, asynResult);
				} else {
					asynResult.type = 19;
					asynResult.msg = "写入Rid数据失败...";
					listener.onDevResponse(-1, asynResult);
				}

			}
		}.start();

	}


	/**
	 * Takes a raw `CommandListener`, so it can serve the `CardInfo` listener; type 2 marks a
	 * failed card read.
	 */
	private void waitingCardFail(CommandListener listener) {
		SDKLog.i("waitingCardFail");
		AsyncResult<CardInfo> asyncResult = new AsyncResult<CardInfo>();
		asyncResult.type = 2;
		asyncResult.msg = "刷卡失败";
		listener.onDevResponse(-1, asyncResult);
	}


	/**
	 * 刷卡 ===================
	 * 
	 * @param timeout
	 * @param amount
	 * @param supportPayType
	 * @param listener
	 */
	@Override
	public void startWaitingCard(final long timeout,
								 final String amount,
								 int supportPayType,
								 final CommandListener<CardInfo> listener)
	{

		// 设置PBOC相关的监听接口
		IDeviceDelegate delegate = new TYDeviceDelegate(){
			@Override
			public void onWaitingcard()
			{
			}
		};
		deviceApi.setDelegate(delegate);

		new Thread() {
			@Override
			public void run() {
				setName("swipeCardThread");

				// Milliseconds are turned into whole seconds and then cast to a signed byte. 60000
				// ms gives 60, but 200000 ms gives 200, which wraps to -56.
				byte byteTimeout = (byte) (timeout / 1000);
				Date date = new Date();
				// Twelve digits, year through second. `Locale.US` keeps the digits ASCII.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
				String tradeTime = simpleDateFormat.format(date);
				byte tradeType;
				// `amount` must parse as a long. A non-numeric string throws on this thread, and
				// then the listener is never called. "0" selects 0x31 and any other value selects
				// 0x00.
				if(Long.parseLong(amount) == 0) {
					//餘額查詢
					tradeType = (byte)0x31;
				}else {
					tradeType = (byte)0x00;
				}

				SDKLog.i("amount： " + amount);
				SDKLog.i("tradeTime： " + tradeTime);
				SDKLog.i("tradeType： " + tradeType);
				SDKLog.i("byteTimeout： " + byteTimeout);

				// Blocks until the card is read. A null map, or an `errorCode` other than "9000",
				// is reported through `waitingCardFail`.
				Map<String, String> resultCardData = deviceApi.readCard(amount, tradeTime,
						tradeType, byteTimeout);

				//刷卡错误
				if(resultCardData == null || !"9000".equals(resultCardData.get("errorCode")) )
				{
					waitingCardFail(listener);
					return;
				}

				// Only "01" (IC) and "00" (magnetic stripe) produce card data; any other or
				// missing card type is reported as a failed read.
				String cardType = resultCardData.get("cardType");

				//ic卡
				if("01".equals(cardType))
				{
					SDKLog.i("waiting onRequestOnlineProcess");
					AsyncResult<CardInfo> asyncResult = new AsyncResult<CardInfo>();
					CardInfo card = new CardInfo();  //走IC流程，需要获取IC卡的卡号
					// IC result: type 3, code 0, card type 0, with the encrypted track 2 and the
					// IC data.
					asyncResult.type = 3;
					asyncResult.code = 0;
					card.setCardType(0);
					card.setIcData(resultCardData.get("icData"));
					card.setCardSerial(resultCardData.get("cardSeqNum"));
					card.setCardNo(resultCardData.get("cardNumber"));
					card.setTrack2(resultCardData.get("encTrack2Ex"));

					asyncResult.data = card;
					SDKLog.i("CardInfo:" + card);
					listener.onDevResponse(-1, asyncResult);
					return;
				}

				else if("00".equals(cardType))
				{
					SDKLog.i("DoTradeResult.MCR");
					AsyncResult<CardInfo> asyncResult = new AsyncResult<CardInfo>();
					CardInfo card = new CardInfo();
					String track1 = "";
					String tack3 = resultCardData.get("encTrack3Ex");

					// Stripe result: type 3, code 1, card type 1, with track 1 left empty and
					// encrypted tracks 2 and 3.
					asyncResult.type = 3;
					asyncResult.code = 1;
					card.setCardType(1);
					card.setTrack1(track1);
					card.setTrack3(tack3);
					card.setCardNo(resultCardData.get("cardNumber"));
					card.setTrack2(resultCardData.get("encTrack2Ex"));  //加密后的同道2

					asyncResult.data = card;
					SDKLog.i("CardInfo:" + card);
					listener.onDevResponse(-1, asyncResult);
					return;
				}

				waitingCardFail(listener);
			}
		}.start();

	}

	/**
	 *IC卡取数据
	 */
	@Override
	public void readerCardIcData(final CardInfo card,
								 final byte emv,
								 final String amount,
								 final CommandListener<CardInfo> listener) {
		SDKLog.i("readerCardIcData");
		new Thread() {
			@Override
			public void run() {
				// No device call is made. The same `AsyncResult` object is sent twice: first as
				// type 6 without data, then changed to type 14 carrying the card. A listener that
				// keeps the first reference sees those later changes.
				AsyncResult<CardInfo> asyncResult = new AsyncResult<CardInfo>();
				asyncResult.type = 6;
				asyncResult.msg = "读取IC卡数据完成...";
				listener.onDevResponse(-1, asyncResult);

				asyncResult.type = 14;
				asyncResult.msg = "等待发起输入密码...";
				asyncResult.data = card;
				listener.onDevResponse(-1, asyncResult);
			}
		}.start();


	}
	@Override
	public void readerCardNFCData(final CardInfo card, final byte emv, final String amount, final CommandListener<CardInfo> listener) {
	}


	/**
	 *磁条卡获取数据
	 */
	@Override
	public void readerCardDataCipher(final CardInfo card,
									 final long timeout,
									 final String amount,
									 final CommandListener<CardInfo> listener) {
		new Thread() {
			@Override
			public void run() {
				// No device call is made; the card passed in comes back as type 13 with code 6.
				AsyncResult<CardInfo> asyncResult = new AsyncResult<CardInfo>();
				asyncResult.type = 13;
				asyncResult.msg = "读取磁条卡数据完成...";
				asyncResult.data = card;
				asyncResult.code = 6;
				listener.onDevResponse(-1, asyncResult);
			}
		}.start();
	}

	/**
	 * 输入密码
	 */
	@Override
	public void inputPin(final CardInfo card,final long timeout, String amount, final CommandListener<CardInfo> listener)
	{
		new Thread() {
			@Override
			public void run() {
				// The device does not prompt for a PIN. The card is handed back as type 11 with
				// code 6, which leaves PIN entry to the application, as the message says.
				AsyncResult<CardInfo> asyncResult = new AsyncResult<CardInfo>();
				asyncResult.type = 11;
				asyncResult.msg = "应用层输入和加密密码...";
				asyncResult.data = card;
				asyncResult.code = 6;
				listener.onDevResponse(-1, asyncResult);
			}
		}.start();
	}

	@Override
	public void inputPin4IC(final CardInfo card, final String pinKeyIndex, final long timeout, final CommandListener<CardInfo> listener)
	{
		new Thread() {
			@Override
			public void run() {
				// Reports exactly as `inputPin` does: type 11, code 6, with the same card.
				AsyncResult<CardInfo> asyncResult = new AsyncResult<CardInfo>();
				asyncResult.type = 11;
				asyncResult.msg = "应用层输入和加密密码...";
				asyncResult.data = card;
				asyncResult.code = 6;
				listener.onDevResponse(-1, asyncResult);
			}
		}.start();
	}




	@Override
	public void inputPinNFC(CardInfo card, String pinkeyIndex, long time, CommandListener<CardInfo> l) {
	}


	/**
	 *计算Mac
	 */
	@Override
	public void calculateMac(final String macHex, final CommandListener<String> listener)
	{
		SDKLog.i("calculateMac--->" + macHex);
		IDeviceDelegate delegate = new TYDeviceDelegate(){
			@Override
			public void onGetMacWithMKIndex(byte[] macByte)
			{
				// A null MAC is reported as type 7. Otherwise the bytes are hex-encoded and
				// returned as type 8.
				if( macByte!=null ) {
					AsyncResult<String> asyncResult = new AsyncResult<String>();
					asyncResult.type = 8;
					asyncResult.msg = "计算mac成功...";
					String macStr = IsoUtil.Byte2Hex(macByte);
					asyncResult.data = macStr;
					listener.onDevResponse(-1, asyncResult);
				}else {
					AsyncResult<String> asyncResult = new AsyncResult<String>();
					asyncResult.type = 7;
					asyncResult.msg = "计算Mac失败...";
					listener.onDevResponse(-1, asyncResult);
				}
			}
		};
		deviceApi.setDelegate(delegate);

		new Thread() {
			@Override
			public void run() {
			// Uses MAC key index 0 and sends the hex input decoded to bytes.
			deviceApi.getMacWithMKIndex(0, IsoUtil.Hex2Byte(macHex));
			}
		}.start();

	}

	/**
	 *IC卡流程
	 */
	@Override
    public void onLineICProcess(final CallbackPBOCData data, final CommandListener<NotifyPBOCData> listener)
    {
		SDKLog.i("onLineICProcess");

		new Thread() {
			@Override
			public void run() {
		// Sends the host's auth code and the hex-encoded PBOC data. A non-null reply is decoded
		// back to bytes and sent as type 10; null is type 9.
		String respData = deviceApi.ICTradeResponse(data.getAuthCode(), IsoUtil.Byte2Hex(data.getPbocData()));
        	if(respData!=null)
        	{
        		NotifyPBOCData respData1 = new NotifyPBOCData();
        		respData1.setResult(IsoUtil.Hex2Byte(respData));

        		AsyncResult<NotifyPBOCData> asyncResult = new AsyncResult<NotifyPBOCData>();
				asyncResult.type = 10;
				asyncResult.msg = "IC回调数据写入成功...";
				asyncResult.data = respData1;
				listener.onDevResponse(-1,asyncResult);
        	}else {  //IC卡中断情况处理
        		AsyncResult<NotifyPBOCData> asyncResult = new AsyncResult<NotifyPBOCData>();
        		asyncResult.type = 9;
	    		asyncResult.msg = "IC数据写入失败...";
				listener.onDevResponse(-1, asyncResult);

			}
        }
        }.start();
    }

	@Override
	public void display(String msg, long time, CommandListener<Void> l) {
		// `msg` is not shown on the device; the listener gets type 18 at once on the caller's
		// thread.
		AsyncResult<Void> asyncResult = new AsyncResult<Void>();
		asyncResult.type = 18;
		l.onDevResponse(-1, asyncResult);

	}

	@Override
	public void finalPBOC(final CommandListener<Void> l) {
		new Thread() {
			@Override
			public void run() {
				// `confirmTransaction` returning true is reported as type 20 and false as type 21.
				boolean flag = deviceApi.confirmTransaction();
				if(flag){
					AsyncResult<Void> asyncResult = new AsyncResult<Void>();
					asyncResult.type = 20;
					l.onDevResponse(-1, asyncResult);
				}else{
					AsyncResult<Void> asyncResult = new AsyncResult<Void>();
					asyncResult.type = 21;
					l.onDevResponse(-1, asyncResult);
				}
			}
		}.start();

	}



	/**
	 *根据状态码获取
	 *
	 */
	private String getMsgByCode(int smCode) 
	{
		// Only code 10 has a message; every other code gives an empty string.
		String msg = "";
		switch (smCode) 
		{
			case 10:
				msg = "用户取消";
				break;
		}
		return msg;
	}


  /**
   *根据设备具体代码转化为SDK代码
   */
  private int transCode(int devCode) 
  {
		// Device codes 1, 10 and 14 map to 2; every other code maps to 0.
		int smCode = 0;
		switch (devCode) 
		{
			case 1:
			case 10:
			case 14:
			smCode = 2;
			break;
		}
		return smCode;
  }
	

	/**
	 *  销毁设备
	 */
	@Override
	public void destory()
	{
		// After this, device calls throw until `init` runs again. The interrupt flags are cleared
		// so the next write does not start out interrupted.
		deviceApi = null;
		devListener = null;
		isInterruptAddAid = false;
		isInterruptAddRid = false;
	}


	@Override
	public DevConfig getCurrentConfig() {

		// Looks up the configuration by this class's fixed device type.
		return DevConfig.getConfigByType(getDeviceType());
	}
}
