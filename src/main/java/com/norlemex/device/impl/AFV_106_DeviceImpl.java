/*
 * Adapts a card-swiper controller from an external library to the IDevice command interface. Each
 * command stores its CommandListener in mCommandListener and then does one of three things:
 * answers at once with a fixed AsyncResult, answers from a worker thread, or forwards the request
 * to mController. The controller listener that init registers runs the public ...Handler methods,
 * which build an AsyncResult and report to whichever listener is stored at that moment. Every
 * command overwrites mCommandListener, so only one command should be outstanding at a time;
 * otherwise a late device result reaches the newer caller. init must run before any command that
 * uses mController, and after destory the controller is gone until init runs again.
 */
package com.norlemex.device.impl;

import android.content.Context;
import android.text.TextUtils;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.AFCardType;
import com.zenrebex.anf01.lib.inter.AFSwiperControllerListener;
import com.zenrebex.anf01.lib.inter.CAFSwiperController;
import com.zenrebex.anf01.lib.inter.FinalPBOCListener;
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

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AFV_106_DeviceImpl implements IDevice {

	/**
	 * Created by init and set to null by destory. The connect, fetch, swipe, key, MAC and PBOC
	 * commands dereference it without a null check.
	 */
	public CAFSwiperController mController;

	/**
	 * Holds the listener of the most recent command, and asynchronous device callbacks report
	 * through it. It is raw-typed so that results of any type can be passed. Handlers skip
	 * reporting while it is null, as after destory.
	 */
	public CommandListener mCommandListener;

	public volatile boolean isInterruptAddRid;

	public volatile boolean isInterruptAddAid;

	/**
	 * Receives only connection-loss notices, separate from the per-command listeners.
	 */
	public IDevice.DeviceListener devListener;

	@Override
	public void init(Context c) {

		// The null check stops a second init from replacing an existing controller. After destory
		// has nulled it, init builds a fresh one.
		if (mController == null)
			mController = new CAFSwiperController(c,
					new AFSwiperControllerListener() {

						@Override
						public void onDeviceScanning() {
							SDKLog.i("AFPOS_01 onDeviceScanning....");
						}

						@Override
						public void onDeviceScanStopped() {
							SDKLog.i("AFPOS_01 onDeviceScanStopped....");
						}

						@Override
						public void onDeviceListRefresh(int code,
								List<AFBleDevice> list) {
							SDKLog.i("AFPOS_01 onDeviceListRefresh....");
						}

                        // Callbacks that carry results delegate to the public handler methods
                        // below, so a subclass can override one handler, as AFV_205_DeviceImpl
                        // does for PIN blocks, without touching this wiring.
                        @Override
						public void onDeviceConnected() {
							SDKLog.i("AFPOS_01 onDeviceConnected....连接成功");
							onDeviceConnectedHandler();
						}
						
						@Override
						public void onDeviceConnectedFailed(int code) {
							SDKLog.i("AFPOS_01 onDeviceConnectedFailed....连接失败"+" code:"+code);
							onDeviceConnectedFailedHandler();
						}

						@Override
						public void onDeviceDisconnected(int reason) {
							onDeviceDisconnectedHandler(reason);
						}

						@Override
						public void onDetectedCard(AFCardType cardType) {
							SDKLog.i("AFPOS_01 onDetectedCard CardType:"+cardType.toString());
						}

						@Override
						public void onReturnDeviceInfo(int code,
								Map<String, String> map) {
							SDKLog.i("AFPOS_01 onReturnDeviceInfo code:"+code+"\n"+"DeviceInfo map:"+map);
							onReturnDeviceInfoHandler(code, map);
						}

						@Override
						public void onWaitingForCardSwipe() {
							SDKLog.i("AFPOS_01 onWaitingForCardSwipe....");
						}

						@Override
						public void onReturnCardInfo(int code,
								final Map<String, String> map) {
							SDKLog.i("AFPOS_01 onReturnCardInfo code : "+code);
							onReturnCardInfoHandler(code, map);
						}

						@Override
						public void onNeedInsertICCard() {
							SDKLog.i("AFPOS_01 onNeedInsertICCard....");
						}
						
						@Override
						public void onPBOCTwo(int code, String res) {
							SDKLog.i("AFPOS_01 onPBOCTwo....code:"+code);
							onPBOCTwoHandler(code, res);
						}

						@Override
						public void onReturnPinBlock(int code,
								Map<String, String> map) {
							SDKLog.i("AFPOS_01 onReturnPinBlock code:"+code);
							onReturnPinBlockHandler(code,  map);
						}
					});

	}
	
	@Override
	public void interruptFetch() {

	}

	@Override
	public void interruptConnectDev() {
		
	}

	@Override
	public void interruptTrade() {
		// Only a trade can be interrupted here; the other interrupt methods do nothing.
		SDKLog.i("interruptCancelTrade");
		mController.cancleSwipe();
	}

	@Override
	public void interruptWriteAid() {
	}

	@Override
	public void interruptWriteRid() {
	}

	@Override
	public void setDeviceListener(IDevice.DeviceListener listener) {
		this.devListener = listener;
	}

	@Override
	public int getDeviceType() {
		return DeviceType.DEV_TYPE_AFV_106;
	}

	@Override
	public DevConfig getCurrentConfig() {
		return DevConfig.getConfigByType(DeviceType.DEV_TYPE_AFV_106);
	}

	@Override
	public void connectDevice(DevInfo devInfo,
			final CommandListener<Void> commandListener) {
		this.mCommandListener = commandListener;
		SDKLog.i("AFPOS_01 connectDevice...."+devInfo);
		if (devInfo!=null) {
			// A null devInfo is ignored without any error: the listener is stored, but no connect
			// starts, so this call reports nothing.
			mController.connectDevice(devInfo.getMacAddress(), 20L);
		}
	}
	
	@Override
	public void fetchDeviceInfo(
			CommandListener<FetchDevInfo2> commandListener) {
		this.mCommandListener = commandListener;
		// The result comes back later when the controller calls onReturnDeviceInfo, which runs
		// onReturnDeviceInfoHandler against the listener stored here.
		mController.getDeviceInfo();
	}

	@Override
	public void disconnDevice(CommandListener<Void> commandListner) {
		this.mCommandListener = commandListner;
		// If onDeviceDisconnected arrives with a non-zero reason, it is reported to this listener
		// as a successful disconnect. Reason 0 goes to devListener instead.
		mController.disconnectDevice();
	}
	
	@Override
	public void updateWorkKey(final byte[] pinKey, final CommandListener<Void> commandListener) {
		this.mCommandListener = commandListener;
		// importSessionKey runs on a new thread so the caller is not blocked. The result is
		// therefore delivered on that thread, not on the caller's.
		new Thread() {
			public void run() {
				// The same key, hex-encoded, is passed for all three arguments. A result of 0
				// reports type 17; any other value reports type 15.
				int result = mController.importSessionKey(IsoUtil.Byte2Hex(pinKey), IsoUtil.Byte2Hex(pinKey), IsoUtil.Byte2Hex(pinKey));
				AsyncResult<Void> payResult = new AsyncResult<Void>();
				SDKLog.i("updateWorkKey result:"+result);

				if (result == 0) {
					payResult.type = 17;
					payResult.msg="载入工作密钥成功...";
				} else {
					payResult.type = 15;
					payResult.msg="写入工作密钥失败...";
				}
				
				// This reports to the listener passed to this call.
				commandListener.onDevResponse(-1, payResult);
			};
		}.start();

	}

	@Override
	public void writeAid(String[] aidList,
			CommandListener<Void> commandListner) {
		this.mCommandListener = commandListner;
		// Nothing is sent to the device. The AID list is not read, and success is reported
		// synchronously, before this method returns.
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 16;
		result.code = 0;
		result.msg = "写入Aid数据成功...";
		commandListner.onDevResponse(-1, result);
	}

	@Override
	public void writeRid(String[] ridList,
			CommandListener<Void> commandListner) {
		this.mCommandListener = commandListner;
		// As in writeAid, the RID list is not read and success is reported at once.
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 17;
		result.code = 0;
		result.msg = "写入Rid数据成功...";
		commandListner.onDevResponse(-1, result);
	}

	@Override
	public void startWaitingCard(long outTime, String amount, int cardMode,
			CommandListener<CardInfo> commandListner) {
		SDKLog.i("AFPOS_01 启动刷卡....");
		this.mCommandListener = commandListner;
		Integer mPayType;
		// Converts milliseconds to whole seconds by truncation; for example, 30000 becomes 30 and
		// 999 becomes 0.
		int mTimeout = (int) (outTime / 1000);
		// Throws NumberFormatException for an empty or non-numeric amount before anything is sent.
		// The parsed value is used only for the zero test, and startPos still receives the
		// original string, so "000" selects trade type 4 but is passed unchanged.
		long tradeAmount = Long.parseLong(amount);
		// 金额为0时按查询交易处理，否则为消费
		if (tradeAmount == 0) {
			mPayType = new Integer(4);
		} else {
			mPayType = new Integer(2);
		}
		
		mController.setTradeParam(1, mPayType);
		// Card data arrives later through onReturnCardInfo and onReturnCardInfoHandler.
		mController.startPos(amount, mTimeout);
	}

	@Override
	public void readerCardDataCipher(CardInfo cardInfo,
			long payTimeOutMill, String amount, CommandListener<CardInfo> commandListner) {
		this.mCommandListener = commandListner;
		SDKLog.i("AFPOS_01 读取磁条卡信息....");
		// Nothing is read from the device. The CardInfo from the swipe result is echoed back with
		// type 13.
		AsyncResult<CardInfo> res = new AsyncResult<CardInfo>();
		res.type = 13;
		res.msg = "磁条数据读取完成...";
		res.data=cardInfo;
		commandListner.onDevResponse(-1, res);
	}

	@Override
	public void readerCardNFCData(CardInfo cardInfo, byte pbocTag,
			String amount, CommandListener<CardInfo> commandListner) {
		
	}
	
	@Override
	public void inputPin(CardInfo cardInfo,
			long payTimeOutMill, String amount, CommandListener<CardInfo> commandListner) {
		this.mCommandListener = commandListner;
		SDKLog.i("AFPOS_01 inputPin....");
		AsyncResult<CardInfo> res = new AsyncResult<CardInfo>();
		res.type = 11;
		res.msg = "应用层输入和加密密码...";
		res.data = cardInfo;
		// Code 6 with type 11 returns the unchanged CardInfo and leaves PIN entry to the caller.
		// AFV_205_DeviceImpl overrides this to read a PIN block from the device.
		res.code = 6;
		commandListner.onDevResponse(-1, res);
	}

	@Override
	public void inputPin4IC(CardInfo cardInfo, String amount,
			long payTimeOutMill, CommandListener<CardInfo> commandListner) {
		this.mCommandListener = commandListner;
		SDKLog.i("AFPOS_01 inputPin4IC....");
		AsyncResult<CardInfo> res = new AsyncResult<CardInfo>();
		// Sends the same fixed reply as inputPin, for IC cards.
		res.type = 11;
		res.msg = "应用层输入和加密密码...";
		res.data = cardInfo;
		res.code = 6;
		commandListner.onDevResponse(-1, res);
	}
	
	@Override
	public void inputPinNFC(CardInfo cardInfo, String amount,
			long payTimeOutMill, CommandListener<CardInfo> commandListner) {
		
	}

	@Override
	public void readerCardIcData(final CardInfo cardInfo,
			byte pbocTag, String amount, final CommandListener<CardInfo> commandListner) {
		this.mCommandListener = commandListner;
		SDKLog.i("AFPOS_01 读取IC卡信息 ....");
		// Sends two results in order from a new thread without touching the device: type 6 with no
		// data, then type 14 carrying the given CardInfo.
		new Thread(){
			public void run() {
				// Each notification is sent with its own AsyncResult.
				AsyncResult<CardInfo> res = new AsyncResult<CardInfo>();
				res.type = 6;
				res.msg = "读取IC卡数据完成...";
				commandListner.onDevResponse(-1, res);

				res = new AsyncResult<CardInfo>();
				res.type = 14;
				res.msg = "等待发起输入密码...";
				res.data = cardInfo;
				commandListner.onDevResponse(-1, res);
			}
		}.start();
	}

	@Override
	public void calculateMac(final String data, final CommandListener<String> commandListner) {
		this.mCommandListener = commandListner;
		
		new Thread(){
			public void run() {
				// getMac runs on a worker thread. The map's "code" entry is parsed as an int: 0
				// reports type 8 with the MAC from "data", and any other value reports type 7 with
				// no data.
				Map<String, String> resultMap = mController.getMac(data);
				String resultCode = resultMap.get("code");
				String mac = resultMap.get("data");
				
				int resultCode_t = Integer.parseInt(resultCode);
				
				if (resultCode_t == 0) {
					AsyncResult<String> resultOB = new AsyncResult<String>();
					resultOB.type = 8;
					resultOB.msg = "获取mac结果成功...";
					resultOB.data = mac;
					commandListner.onDevResponse(-1, resultOB);
				}else {
					AsyncResult<String> resultOB = new AsyncResult<String>();
					resultOB.type = 7;
					resultOB.msg = "计算mac失败";
					commandListner.onDevResponse(-1, resultOB);
				}
				
			};
		}.start();

	}

	@Override
	public void onLineICProcess(CallbackPBOCData callbackData,
			CommandListener<NotifyPBOCData> commandListner) {
		this.mCommandListener = commandListner;
		SDKLog.i("AFPOS_01 onLineICProcess AuthCode:"+callbackData.getAuthCode()+"\n"+" data:"+IsoUtil.Byte2Hex(callbackData.getPbocData()));
		// The payload is a fixed hex prefix, then the hex of the auth code's bytes in the platform
		// default charset, then the hex of the PBOC data. A null auth code already throws in the
		// log line above. The outcome comes back through onPBOCTwoHandler to this listener.
		mController.sendOnlineTransResult(0,"8A02"+IsoUtil.Byte2Hex(callbackData.getAuthCode().getBytes())+IsoUtil.Byte2Hex(callbackData.getPbocData()));
	}
	
	@Override
	public void display(String data,
			long payTimeOutMill, CommandListener<Void> commandListner) {
		this.mCommandListener = commandListner;
		SDKLog.i("AFPOS_01 display ");
		AsyncResult<Void> res = new AsyncResult<Void>();
		res.type = 18;
		// The device screen is not used. Success type 18 is reported at once, and the message
		// carries the runtime class's simple name, so subclasses report their own name.
		res.msg = getClass().getSimpleName()+" display() 屏显成功（模拟）";
		commandListner.onDevResponse(-1, res);
	}

	@Override
	public void finalPBOC(final CommandListener<Void> commandListner) {
		this.mCommandListener = commandListner;
		SDKLog.i("AFPOS_01 finalPBOC....");
		// Reports type 21 on the library's success callback and type 20 on its error callback;
		// neither result sets msg or code.
		mController.transSuccess(new FinalPBOCListener() {
			
			@Override
			public void onPBOCStopSuccess() {
				AsyncResult<Void> res = new AsyncResult<Void>();
				res.type = 21;
				commandListner.onDevResponse(-1, res);	
			}
			
			@Override
			public void onError(int errorCode, String errorMessage) {
				AsyncResult<Void> res = new AsyncResult<Void>();
				res.type = 20;
				commandListner.onDevResponse(-1, res);	
			}
		});
	}

	// 析构当前驱动
	@Override
	public void destory() {
		// After this, any command that uses mController throws NullPointerException until init
		// runs again.
		mController.clearController();
		mController = null;
		mCommandListener = null;
		devListener = null;
	}
	
	//----------------------------------------------------------------------
	//callback
	//----------------------------------------------------------------------
	private void onLoseConnect(){
		// Connection loss is reported only if a DeviceListener has been set.
		if (devListener!=null) {
			devListener.onLoseConnect();
		}
	}
	
	//----------------------------------------------------------------------
	//Handler
	//----------------------------------------------------------------------
	public void onPBOCTwoHandler(int code, String res){
		
		// For this callback, 1 means success, unlike the other handlers where 0 does; the hex
		// string res is decoded to bytes for NotifyPBOCData. Any other code goes through
		// getErrorInfo; for example, 5002 gives type 9 with code 4.
		if (1==code) {
			NotifyPBOCData notifyData = new NotifyPBOCData();
			notifyData.setResult(IsoUtil.Hex2Byte(res));
			AsyncResult<NotifyPBOCData> pbocResult = new AsyncResult<NotifyPBOCData>();
			pbocResult.type = 10;
			pbocResult.msg = "IC回调数据写入成功...";
			pbocResult.data = notifyData;
			
			if (mCommandListener!=null){
				mCommandListener.onDevResponse(-1, pbocResult);
			}
		}else {
			AsyncResult<NotifyPBOCData> pbocResult = new AsyncResult<NotifyPBOCData>();
			Map<String, String> error = AFV_106_DeviceImpl.this.getErrorInfo(code);
			pbocResult.type = 9;
			pbocResult.code = Integer.valueOf(error.get("errorCode"));
			pbocResult.msg = error.get("errorMsg");
			if (mCommandListener!=null){
				mCommandListener.onDevResponse(-1, pbocResult);
			}
		}
		
	}

	public void onReturnCardInfoHandler(int code, final Map<String, String> map) {
		AsyncResult<CardInfo> payResult = new AsyncResult<CardInfo>();
		CardInfo cardInfo = new CardInfo();
		if (code == 0) {
			
			// The card type comes from the controller, not from the result map.
			AFCardType cardType = mController.getCardType();
			String cardNo = map.get("CARDNUMBER");
			String track1 = map.get("TRACK1");
			String track2 = map.get("TRACK2");
			String track3 = map.get("TRACK3");
			// An empty or missing card number ends the handler early with type 2, code 5 and no
			// CardInfo.
			if (TextUtils.isEmpty(cardNo)) {
				payResult.type = 2;
				payResult.code = 5;
				payResult.msg = "卡号为空";
				if (mCommandListener!=null) {
					mCommandListener.onDevResponse(-1, payResult);
				}
				return;
			}
			
			cardInfo.setTrack1(track1);
			cardInfo.setTrack3(track3);
			cardInfo.setCardNo(cardNo);
			cardInfo.setTrack2(track2);
			
			// The chosen code becomes both the result code and the CardInfo card type. An IC card
			// with both ICDATA and CRDSQN present gives 0; an IC card missing either, or any
			// composite card, gives -1; a magnetic card gives 1; RF_CARD gives -2. Any other type
			// leaves the code as AsyncResult initialises it.
			switch (cardType) {
			case IC_CARD:
			case COMPOSITE_CARD:
				String icData = map.get("ICDATA");	
				String CRDSQN = map.get("CRDSQN");
				// Composite cards take -1 before their IC fields are checked, so ICDATA and CRDSQN
				// are never stored for them.
				if (cardType==AFCardType.COMPOSITE_CARD) {
					payResult.code = -1;
					break;
				}
				if (!TextUtils.isEmpty(icData)&&!TextUtils.isEmpty(CRDSQN)) {
					payResult.code = 0;
					cardInfo.setIcData(icData);
					cardInfo.setCardSerial(CRDSQN);
				}else {
					payResult.code = -1;
				}
				break;
				
			case MAGNETIC_CARD:
				payResult.code = 1;
				break;
				
			case RF_CARD:
				payResult.code = -2;
				break;
				
			default:
				break;
			}
			
			// A successful read always reports type 3, whatever the card type.
			payResult.type = 3;
			cardInfo.setCardType(payResult.code);
			payResult.data = cardInfo;
			
		} else {
			
			// For example, device code 4002 reports type 2 with code 2 and the cancel message.
			Map<String, String> error = AFV_106_DeviceImpl.this.getErrorInfo(code);
			payResult.type = 2;
			payResult.code = Integer.valueOf(error.get("errorCode"));
			payResult.msg = error.get("errorMsg");
			
		}

		if (mCommandListener != null) {
			mCommandListener.onDevResponse(-1, payResult);
		}
	}
	
	

	// 密码键盘返回结果，由支持密码输入的子类处理
	public void onReturnPinBlockHandler(int code, Map<String, String> res) {
		
	}

	public void onDeviceDisconnectedHandler(int reason){
		// Reason 0 is treated as a lost connection and goes only to devListener. Any other reason
		// is reported to the current command listener as a successful disconnect, with 0 as the
		// first argument rather than the -1 most reports use.
		if (reason==0) {
			onLoseConnect();
		}else {
			SDKLog.i("AFPOS_01 onDeviceDisconnected....已断开连接！");
			AsyncResult<Void> disconnRes = new AsyncResult<Void>();
			disconnRes.type = 6;
			disconnRes.code = 0;
			disconnRes.msg = "断开设备成功...";
			if (mCommandListener != null) {
				mCommandListener.onDevResponse(0, disconnRes);
			}
		}
		
	}
	
	public void onReturnDeviceInfoHandler(int code, final Map<String, String> map){
		AsyncResult<FetchDevInfo2> res = new AsyncResult<FetchDevInfo2>();
		if (code == 0) {
			
			String sn = map.get("TERMINALSN");
			String ksn = map.get("KSN");
			String initFirst = map.get("INIT");
			FetchDevInfo2 mFetchDevInfo = new FetchDevInfo2();
			// Only the KSN is copied into the FetchDevInfo2 result.
			mFetchDevInfo.setKsn(ksn);
			
			res.type = 3;
			res.code = 0;
			res.msg = "设备信息获取成功...";
			res.data = mFetchDevInfo;
			
		}else {
			Map<String, String> error = AFV_106_DeviceImpl.this.getErrorInfo(code);
			res.type = 4;
			res.code = Integer.valueOf(error.get("errorCode"));
			res.msg = error.get("errorMsg");
		}
		
		if (mCommandListener!=null) {
			// Reported with 0 as the first argument, as in the disconnect handler.
			mCommandListener.onDevResponse(0, res);
		}
	}
	
	public void onDeviceConnectedFailedHandler(){
		AsyncResult<Void> result = new AsyncResult<Void>();
		// A failed connection reports type 0 and a successful one type 1; neither sets code, and
		// the device's failure code is only logged.
		result.type = 0;
		result.msg = "设备连接失败...";
		if (mCommandListener != null) {
			mCommandListener.onDevResponse(-1, result);
		}
	}
	
	public void onDeviceConnectedHandler(){
		AsyncResult<Void> result = new AsyncResult<Void>();
		result.type = 1;
		result.msg = "设备连接成功...";
		if (mCommandListener != null) {
			mCommandListener.onDevResponse(-1, result);
		}
	}

	// 将设备返回码映射为统一的错误码和提示信息
	public Map<String,String> getErrorInfo(int code){
		String errorMsg;
		int errorCode;
		
		// For example, 3012, 3013, 4002 and 4003 give code 2; 5001 through 5010 give code 4;
		// anything else, including 0, gives code 5. The code is stored as a decimal string, so
		// callers parse it back with Integer.valueOf.
		switch (code) {
		
		case 3012:
		case 3013:
		case 4002:
		case 4003:
			errorMsg="操作取消";
			errorCode=2;
			break;
		
		case 5001:
		case 5002:
		case 5003:
		case 5004:
		case 5005:
		case 5006:
		case 5007:
		case 5008:
		case 5009:
		case 5010:
			errorMsg="操作超时";
			errorCode=4;
			break;
		
		default:
			errorMsg="操作失败";
			errorCode=5;
			break;
		}

		Map<String, String> errorMap= new HashMap<String, String>();
		errorMap.put("errorCode", String.valueOf(errorCode));
		errorMap.put("errorMsg", errorMsg);
		return errorMap;
	}

}
