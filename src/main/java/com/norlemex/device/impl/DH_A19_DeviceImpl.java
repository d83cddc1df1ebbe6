/*
 * Adapts a Bluetooth card reader driven by QPOSService to the IDevice interface, turning each
 * command into a device call and each device callback into an AsyncResult handed to the caller's
 * CommandListener. Every device-backed command first installs a fresh QPOSListenerAdapter through
 * initListener and only then starts the device call, so only the most recent command's callbacks
 * answer, and commands must run one at a time. A card read flows from startWaitingCard (swipe or
 * chip detection, amount, online request) through the synchronous-style reader and PIN steps to
 * onLineICProcess, which returns the host reply to the chip. init must run before any other call,
 * and destory clears the service, so init is needed again afterwards.
 */
package com.norlemex.device.impl;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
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
import com.norlemex.b.listener.QPOSListenerAdapter;
import com.norlemex.device.util.HexUtil2;
import com.dspread.xpos.QPOSService;
import com.dspread.xpos.QPOSService.CommunicationMode;
import com.dspread.xpos.QPOSService.DoTradeResult;
import com.dspread.xpos.QPOSService.EmvOption;
import com.dspread.xpos.QPOSService.Error;
import com.dspread.xpos.QPOSService.TransactionResult;
import com.dspread.xpos.QPOSService.TransactionType;
import com.dspread.xpos.QPOSService.UpdateInformationResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

public class DH_A19_DeviceImpl implements IDevice {

	private CommandListener<Void> mylistener;
	private IDevice.DeviceListener devListener;
	private QPOSService pos ;
	private String mac = "";
	private byte[] random;
	private boolean isInterruptTrade;

	/**
	 * Volatile because the interrupt methods may be called from a thread other than the one
	 * running writeAid; it is cleared at the start of each write and on destory.
	 */
	private volatile boolean isInterruptAddAid;

	private volatile boolean isInterruptAddRid;

	@Override
	public void init(Context ctx) {
		// Builds the service for Bluetooth 2 mode; the remaining methods use pos without a null
		// check, so they rely on this having succeeded.
		pos = QPOSService.getInstance(CommunicationMode.BLUETOOTH_2Mode);
		if (pos != null) {
			pos.setConext(ctx);
			// The handler binds to the calling thread's Looper, so this method has to run on a
			// thread that has one and device callbacks are posted there.
			Handler handler = new Handler(Looper.myLooper());
			pos.initListener(handler,new QPOSListenerAdapter() {
				@Override
				public void onError(Error errorState) {
					SDKLog.i("构造 onError:"+errorState.name());
				}

			});
		}
	}

	@Override
	public void interruptConnectDev() {
		// Connect, fetch and trade interruption all share this one device reset; there is no
		// per-command cancel.
		pos.resetPosStatus();
	}

	@Override
	public void interruptFetch() {
		pos.resetPosStatus();
	}

	@Override
	public void interruptTrade() {
		SDKLog.i("resetPosStatus");
		pos.resetPosStatus();
	}

	@Override
	public void interruptWriteAid() {
		// Only raises the flag; writeAid resets it to false when it next starts.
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
		return DeviceType.DEV_TYPE_DH_A19;
	}

	@Override
	public void connectDevice(final DevInfo devInfo, final CommandListener<Void> listener) {
		// The connect outcome is reported through the listener: type 1 on connection, type 0 on
		// error, on no device found or on disconnection, always with code -1.
		pos.initListener(new QPOSListenerAdapter() {
			@Override
			public void onError(Error errorState) {
				SDKLog.i("connectDevice onError:"+errorState.name());
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 0;
				result.msg = "设备连接失败...";
				listener.onDevResponse(-1, result);
			}

			@Override
			public void onRequestNoQposDetected() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 0;
				result.msg = "设备连接失败...";
				listener.onDevResponse(-1, result);
			}

			@Override
			public void onRequestQposConnected() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 1;
				result.msg = "设备连接成功...";
				listener.onDevResponse(-1, result);
			}

			@Override
			public void onRequestQposDisconnected() {
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 0;
				result.msg = "设备连接失败...";
				listener.onDevResponse(-1, result);
			}
		});

		//连接
		mac = devInfo.getMacAddress();
		// Connects to the address from devInfo; the 25 is passed through unchanged to the service.
		pos.connectBluetoothDevice(true, 25, devInfo.getMacAddress());
	}

	//获取设备序列号
	@Override
	public void fetchDeviceInfo(final CommandListener<FetchDevInfo2> listener) {
		SDKLog.i("qpos_reader fetchDeviceInfo");
		pos.initListener(new QPOSListenerAdapter() {
			@Override
			public void onQposIdResult(Hashtable<String, String> posIdTable) {
				AsyncResult<FetchDevInfo2> result = new AsyncResult<FetchDevInfo2>();
				FetchDevInfo2 info = new FetchDevInfo2();
				// A missing posId becomes an empty string, so it falls into the length check below
				// and yields type 4 rather than a null error.
				String posId = posIdTable.get("posId")==null?"":posIdTable.get("posId");
				if (posId.length() < 12) {
					result.type = 4;
					listener.onDevResponse(0, result);
					return;
				}
				// Keeps the last 8 characters of posId behind a fixed "8500" prefix: posId
				// "ABCDEF0123456789" gives last 12 "EF0123456789", then last 8 "23456789", and the
				// KSN "850023456789".
				String sn = posId.substring(posId.length()-12,posId.length());
				sn = sn.substring(sn.length()-8,sn.length());
				sn = "8500"+sn;
				info.setKsn(sn);
				result.type = 3;
				result.code = 0;
				result.msg = "设备信息获取成功...";
				result.data = info;
				listener.onDevResponse(0, result);
			}

			@Override
			public void onError(Error errorState) {
				SDKLog.i("fetchDeviceInfo onError:"+errorState.name());
				AsyncResult<FetchDevInfo2> result = new AsyncResult<FetchDevInfo2>();
				result.type = 4;
				listener.onDevResponse(0, result);
			}

		});
		pos.getQposId();
	}

	@Override
	public void disconnDevice(final CommandListener<Void> listener) {
		SDKLog.i("qpos_reader disconnDevice");
		pos.initListener(new QPOSListenerAdapter() {
			@Override
			public void onError(Error errorState) {
				SDKLog.i("disconnDevice onError:"+errorState.name());
			}
			@Override
			public void onRequestQposDisconnected() {
				// Success is only reported when the disconnect callback arrives; an error is
				// logged and the listener gets no answer.
				AsyncResult<Void> result = new AsyncResult<Void>();
				result.type = 6;
				result.code = 0;
				result.msg = "断开设备成功...";
				listener.onDevResponse(0, result);
			}
		});

		pos.disconnectBT();

	}

	@Override
	public void updateWorkKey(byte[] workKey, final CommandListener<Void> listener) {
		SDKLog.i("qpos_reader updateWorkKey");

		// The hex string is split at character 32: the first 16 bytes of workKey become the key,
		// and the remaining hex padded with "00000000" becomes the check value; a 20-byte key
		// gives 40 hex characters, so 32 for the key and 8+8 for the check value. A key shorter
		// than 16 bytes makes substring throw.
		String key = IsoUtil.Byte2Hex(workKey);
		String pinkey = key.substring(0, 32);
		String checkValue = key.substring(32)+"00000000";

		pos.initListener(new QPOSListenerAdapter() {

			@Override
			public void onRequestUpdateWorkKeyResult(UpdateInformationResult result) {
				AsyncResult<Void> asyncResult = new AsyncResult<Void>();
				// Any result other than UPDATE_SUCCESS is reported as a failure with type 15.
				if(result==UpdateInformationResult.UPDATE_SUCCESS){
					asyncResult.type = 17;
					asyncResult.msg = "载入工作密钥成功...";
				}else {
					asyncResult.type = 15;
					asyncResult.msg = "写入工作密钥失败...";
				}
				listener.onDevResponse(-1,asyncResult);
			}

			@Override
			public void onError(Error errorState) {
				SDKLog.i("updateWorkKey onError:"+errorState.name());
				AsyncResult<Void> asyncResult = new AsyncResult<Void>();
				asyncResult.type = 15;
				asyncResult.msg = "写入工作密钥失败...";
				listener.onDevResponse(-1,asyncResult);
			}

		});

		SDKLog.i("checkValue:"+checkValue);
		// The same key and check value are passed for all four key slots, followed by the two
		// trailing arguments as given.
		pos.udpateWorkKey(pinkey, checkValue, pinkey, checkValue, pinkey, checkValue, pinkey, checkValue, 0, 20);

	}

	@Override
	public void writeAid(String[] aids, CommandListener<Void> listener) {
		SDKLog.i("qpos_reader writeAid");
		// Clears a pending interrupt and answers at once with type 16 on the calling thread.
		isInterruptAddAid = false;
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 16;
		result.code = 0;
		result.msg = "写入Aid数据成功...";
		listener.onDevResponse(-1, result);
	}

	@Override
	public void writeRid(String[] rids, CommandListener<Void> listener) {
		SDKLog.i("qpos_reader writeRid");
		// Same pattern as writeAid, answering with type 17.
		isInterruptAddRid = false;
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 17;
		result.code = 0;
		result.msg = "写入Rid数据成功...";
		listener.onDevResponse(-1, result);
	}

	@SuppressWarnings("unchecked")
	private void waitingCardFail(CommandListener listener){
		SDKLog.i("waitingCardFail");
		AsyncResult<CardInfo> asyncresult = new AsyncResult<CardInfo>();
		asyncresult.type = 2;
		listener.onDevResponse(-1, asyncresult);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void startWaitingCard(long timeOut,final String amount, int supportPayType,
								 final CommandListener<CardInfo> listener) {
		this.pos.initListener(new QPOSListenerAdapter() {

			@Override
			public void onError(Error arg0) {
				SDKLog.i("startWaitingCard onError:"+arg0.name());
				waitingCardFail(listener);
			}

			@Override
			public void onRequestTransactionResult(TransactionResult arg0) {
				SDKLog.i("onRequestTransactionResult:" + arg0.name());
				// Any transaction result arriving while waiting for a card is treated as a
				// failure.
				waitingCardFail(listener);
			}

			@Override
			public void onDoTradeResult(DoTradeResult result,
					Hashtable<String, String> decodeData) {
				SDKLog.i("onDoTradeResult : "+result.name());
				// NONE or NOT_ICC ends the wait, ICC continues into the EMV flow that later
				// reaches onRequestOnlineProcess, and MCR answers straight away with swipe data;
				// other results are only logged.
				if(result == DoTradeResult.NONE || result == DoTradeResult.NOT_ICC){
					SDKLog.i("DoTradeResult.NONE ||　DoTradeResult.NOT_ICC");
					waitingCardFail(listener);
				}else if(result == DoTradeResult.ICC){
					SDKLog.i("DoTradeResult.ICC");
					pos.doEmvApp(EmvOption.START);
				}else if(result == DoTradeResult.MCR){
					SDKLog.i("DoTradeResult.MCR");
					AsyncResult<CardInfo> asyncresult = new AsyncResult<CardInfo>();
					CardInfo cardInfo = new CardInfo();
					String encTrack1 = decodeData.get("encTrack1");
					String encTrack3 = decodeData.get("encTrack3");
					// Swipe replies use type 3 with code 1 and card type 1, while the chip path
					// below uses code 0 and card type 0, which lets the caller tell the two apart.
					asyncresult.type = 3;
					asyncresult.code = 1;
					cardInfo.setCardType(1);
					cardInfo.setTrack1(encTrack1);
					cardInfo.setTrack3(encTrack3);
					if(decodeData.get("maskedPAN")!=null){
						cardInfo.setCardNo(new String(decodeData.get("maskedPAN")));
					}
					cardInfo.setTrack2(decodeData.get("encTrack2"));
					asyncresult.data = cardInfo;
					SDKLog.i("CardInfo:"+cardInfo);
					listener.onDevResponse(-1, asyncresult);
				}
			}

			@Override
			public void onRequestSetPin() {
				SDKLog.i("onRequestSetPin");
				pos.sendPin("123456");
			}


			@Override
			public void onRequestSetAmount() {
				String aa = "156";//货币代码
				String bb = "";//返现金额
				String temp = "";
				TransactionType transactionType = TransactionType.GOODS;
				// Strips leading zeros from amount: "000000001234" becomes "1234". An all-zero or
				// empty amount leaves temp empty, which switches the trade to a balance inquiry.
				for(int i=0;i<amount.length();i++){
					String mm = amount.substring(i, i+1);
					if(!"0".equals(mm)){
						temp = amount.substring(i, amount.length());
						break;
					}
				}
				SDKLog.i("temp:"+temp);
				//验证余额
				if (TextUtils.isEmpty(temp)) {
					transactionType = TransactionType.INQUIRY;
				}
				SDKLog.i("onRequestSetAmount:"+temp);
				pos.setAmount(temp,bb, aa, transactionType);
			}


			@Override
			public void onRequestIsServerConnected() {
				SDKLog.i("onRequestIsServerConnected");
				pos.isServerConnected(true);
			}

			@Override
			public void onRequestOnlineProcess(String tlv) {
				SDKLog.i("waiting onRequestOnlineProcess");
				// The chip TLV is parsed by the service into named fields; missing fields come
				// through as null on the CardInfo.
				Hashtable<String, String> decodeData = pos.anlysEmvIccData(tlv);
				AsyncResult<CardInfo> asyncresult = new AsyncResult<CardInfo>();
				CardInfo cardInfo = new CardInfo();
				asyncresult.type = 3;
				asyncresult.code = 0;
				cardInfo.setCardType(0);
				cardInfo.setIcData(decodeData.get("iccdata"));
				cardInfo.setCardSerial(decodeData.get("cardSquNo"));
				//读出卡号
				if(decodeData.get("maskedPAN")!=null){
					cardInfo.setCardNo(new String(decodeData.get("maskedPAN")));
				}
				//二磁道
				cardInfo.setTrack2(decodeData.get("encTrack2"));
				// maskedPAN is stored both as card number and as PAN.
				cardInfo.setPan(decodeData.get("maskedPAN"));
				asyncresult.data = cardInfo;
				SDKLog.i("CardInfo:"+cardInfo);
				listener.onDevResponse(-1, asyncresult);
			}
			@SuppressLint("SimpleDateFormat")
			@Override
			public void onRequestTime() {
				// Sends the local time as a 14-digit year-to-second string.
				String terminalTime = new SimpleDateFormat("yyyyMMddHHmmss")
						.format(Calendar.getInstance().getTime());
				pos.sendTime(terminalTime);
			}


			@Override
			public void onRequestSelectEmvApp(ArrayList<String> arg0) {
				// Always picks the first application offered by the card.
				pos.selectEmvApp(0);
			}


			@Override
			public void onRequestFinalConfirm() {
				pos.finalConfirm(true);
			}

		});
		// Converts the millisecond timeout to whole seconds by truncation, e.g. 60000 becomes 60,
		// and anything under 1000 becomes 0.
		pos.doTrade((int)(timeOut/1000));
	}

	@Override
	public void readerCardIcData(final CardInfo info, byte process, String time, final CommandListener<CardInfo> listener) {
		SDKLog.i("readerCardIcData");
		// Does not talk to the device: the card data was already collected in startWaitingCard, so
		// this only reports progress on a new thread.
		new Thread() {
			public void run() {
				// The same result object is sent twice with its fields rewritten in between (type
				// 6, then type 14 carrying info), so a listener must read it during the callback
				// rather than keep it.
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

	@Override
	public void readerCardDataCipher(final CardInfo info, long time, String option, final CommandListener<CardInfo> listener) {
		// Passes the already collected swipe CardInfo back as type 13 with code 6, on a new thread
		// so the reply is asynchronous.
		new Thread() {
			@SuppressWarnings("unchecked")
			public void run() {
				AsyncResult<CardInfo> result = new AsyncResult<>();
				result.type = 13;
				result.msg = "读取磁条卡数据完成...";
				result.data = info;
				result.code = 6;
				listener.onDevResponse(-1, result);

			};
		}.start();


	}

	@Override
	public void readerCardNFCData(CardInfo info, byte process, String time, CommandListener<CardInfo> listener) {

	}

	@SuppressWarnings("unchecked")
	@Override
	public void inputPin(final CardInfo info, long keyId, final String amount, final CommandListener<CardInfo> listener) {
		// Reports type 11 with the card info so the application layer handles PIN entry and
		// encryption; nothing is sent to the device.
		new Thread() {
			public void run() {
				//输入密码
				AsyncResult<CardInfo> result = new AsyncResult<>();
				result.type = 11;
				result.msg = "应用层输入和加密密码...";
				result.data = info;
				result.code = 6;
				listener.onDevResponse(-1, result);

			};
		}.start();

	}

	@SuppressWarnings("unchecked")
	@Override
	public void inputPin4IC(final CardInfo info, String amount, long timeout, final CommandListener<CardInfo> listener) {
		// Same reply as inputPin, used for chip cards.
		new Thread() {
			public void run() {
				//输入密码
				AsyncResult<CardInfo> result = new AsyncResult<CardInfo>();
				result.type = 11;
				result.msg = "应用层输入和加密密码...";
				result.data = info;
				result.code = 6;
				listener.onDevResponse(-1, result);

			};
		}.start();

	}

	@Override
	public void inputPinNFC(CardInfo info, String money, long keyId, CommandListener<CardInfo> listener) {

	}

	@Override
	public void calculateMac(String data, final CommandListener<String> listener) {
		SDKLog.i("calculateMac--->"+data);

		pos.initListener(new QPOSListenerAdapter() {
			@Override
			public void onRequestCalculateMac(String calMac) {
				SDKLog.i("calMac:"+calMac);
				// A null or empty MAC from the device counts as failure (type 7); a non-empty one
				// is returned as data with type 8.
				if (calMac != null && !TextUtils.isEmpty(calMac)) {
					AsyncResult<String> result = new AsyncResult<String>();
					result.type = 8;
					result.msg = "计算mac成功...";
					result.data = calMac;
					listener.onDevResponse(-1, result);
				} else {
					AsyncResult<String> result = new AsyncResult<String>();
					result.type = 7;
					result.msg = "计算Mac失败...";
					listener.onDevResponse(-1, result);
				}
			}

			@Override
			public void onError(Error errorState) {
				SDKLog.i("onError:"+errorState.name());
				AsyncResult<String> result = new AsyncResult<String>();
				result.type = 7;
				result.msg = "计算Mac失败...";
				listener.onDevResponse(-1, result);
			}

		});
		// Starts the MAC calculation with the given data; the result arrives in
		// onRequestCalculateMac above.
		pos.MacKeyEncryptAll(data, 10);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onLineICProcess(final CallbackPBOCData data, final CommandListener<NotifyPBOCData> listener) {
		SDKLog.i("onLineICProcess");
		data.getAuthCode();
		pos.initListener(new QPOSListenerAdapter() {
			// Lives as long as this listener, so reversal or batch TLV that arrives before the
			// final result ends up in the reply, the later one overwriting the earlier.
			private NotifyPBOCData notifyData = new NotifyPBOCData();
			@Override
			public void onReturnReversalData(String tlv) {
				SDKLog.i("onReturnReversalData:"+tlv);
				notifyData.setResult(HexUtil2.hexToBytes(tlv));
			}

			@Override
			public void onRequestBatchData(String tlv) {
				SDKLog.i("onRequestBatchData:"+tlv);
				notifyData.setResult(HexUtil2.hexToBytes(tlv));
			}

			@Override
			public void onRequestTransactionResult(TransactionResult transactionResult) {
				SDKLog.i("onRequestTransactionResult:"+transactionResult.name());
				// Only APPROVED (type 5) and DECLINED (type 3) set a type; any other result still
				// answers type 10 with the type left unset.
				if(transactionResult==TransactionResult.APPROVED){
					notifyData.setType(5);
				}else if(transactionResult==TransactionResult.DECLINED){
					notifyData.setType(3);
				}
				AsyncResult<NotifyPBOCData> result = new AsyncResult<NotifyPBOCData>();
				result.type = 10;
				result.msg = "IC回调数据写入成功...";
				result.data = notifyData;
				listener.onDevResponse(-1, result);
			}

			@Override
			public void onError(Error errorState) {
				SDKLog.i("onError :"+errorState.name());
				AsyncResult<NotifyPBOCData> result = new AsyncResult<NotifyPBOCData>();
				result.type = 9;
				result.msg = "IC数据写入失败...";
				listener.onDevResponse(-1, result);
			}
		});

		//应答码（tag 8A）取主机的应答码，如 "00" 即16进制 3030，拼在二次处理数据之前
		String tlv = "8A02"+ IsoUtil.Byte2Hex(data.getAuthCode().getBytes())+ IsoUtil.Byte2Hex(data.getPbocData());
		pos.sendOnlineProcessResult(tlv);

	}

	@Override
	public void display(String text, long timeOut, CommandListener<Void> listener) {
		// Answers type 18 at once on the calling thread; text and timeout are not sent to the
		// device.
		final AsyncResult<Void> result = new AsyncResult<>();
		result.type = 18;
		listener.onDevResponse(-1,result);
	}

	@Override
	public void finalPBOC(final CommandListener<Void> listener) {
		// Answers type 20 at once on the calling thread.
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 20;
		listener.onDevResponse(-1,result);
	}

	private int transCode(int code) {
		switch (code) {
		case 0x01:
		case 0x0A:
		case 0x0E:
			return 2;
		default:
			return 0;
		}
	}

	private String getMsgByCode(int code) {
		String msg = "";
		switch (code) {
		case 0x0A:
			msg = "用户取消";
			break;
		default:
			break;
		}
		return msg;
	}

	@Override
	public void destory() {
		// After this pos is null, so every command except the interrupt flags needs init again.
		pos.onDestroy();
		pos = null;
		devListener = null;
		isInterruptAddAid = false;
		isInterruptAddRid = false;
	}

	@Override
	public DevConfig getCurrentConfig() {
		// The configuration is looked up by this device's type constant.
		return DevConfig.getConfigByType(DeviceType.DEV_TYPE_DH_A19);
	}

}
