/*
 * Adapts a CDCSwipeController to the IMposDevice interface as a lazily created singleton. Each
 * request method stores the caller's listener, writes the operation into conType and then calls
 * the controller. The controller's events arrive at MyControllerListener, which turns them into a
 * status code and an optional map for goBackType; that method switches on conType to reach the
 * stored listener. Code 101 means success, and any other code goes through checkError, which fills
 * errMsg first. Several operations report success through an inline RIDaidrequest or BackSuess
 * callback, so only their failures pass through goBackType. Because conType holds only the latest
 * request, a late event from an earlier operation is routed to whichever listener the latest
 * request chose.
 */
package com.zaldalia.P84.lib.xingzhe.interf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.norlemex.cnepayinterfacelib.CalculateMacListener;
import com.norlemex.cnepayinterfacelib.CallbackPBOCData;
import com.norlemex.cnepayinterfacelib.CardInfo;
import com.norlemex.cnepayinterfacelib.CloseDeviceListener;
import com.norlemex.cnepayinterfacelib.ConnectDeviceListener;
import com.norlemex.cnepayinterfacelib.DeviceLoseListener;
import com.norlemex.cnepayinterfacelib.DisplayLineBean;
import com.norlemex.cnepayinterfacelib.DisplayLinesListener;
import com.norlemex.cnepayinterfacelib.FetchDevInfo;
import com.norlemex.cnepayinterfacelib.FetchDevInfoListener;
import com.norlemex.cnepayinterfacelib.IMposDevice;
import com.norlemex.cnepayinterfacelib.InputPinBean;
import com.norlemex.cnepayinterfacelib.InputPinListener;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.cnepayinterfacelib.OnLineICProcessListener;
import com.norlemex.cnepayinterfacelib.PbocStopListener;
import com.norlemex.cnepayinterfacelib.ReadCipherListener;
import com.norlemex.cnepayinterfacelib.ReadICListener;
import com.norlemex.cnepayinterfacelib.SwipeCardBean;
import com.norlemex.cnepayinterfacelib.UpdateICPublicKeyListener;
import com.norlemex.cnepayinterfacelib.UpdateWorkingKeyListener;
import com.norlemex.cnepayinterfacelib.WaitCardListener;
import com.norlemex.cnepayinterfacelib.WorkKeyData;
import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.inter.CDCSwipeController;
import com.zaldalia.P84.lib.inter.DCSwiperControllerListener;
import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.RIDaidrequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SimpleDeviceImpl implements IMposDevice{

	/**
	 * 状态值
	 */
	private int mStatus;
	public static final String TAG = "SimpleDeviceImpl";
	
	/**
	 * Starts as connectDevice, so a controller event that arrives before any request is routed as
	 * a connection result.
	 */
	private int conType = ConType.connectDevice;
	
	/**
	 * Shared instance returned by getInstance and cleared by destorySDK.
	 */
	private static SimpleDeviceImpl simpleDeviceImpl = null;
	private ConnectDeviceListener connetDeviceListener;
	private  FetchDevInfoListener FetchDevInfoListener;
	private WaitCardListener waitCardListener;
	private ReadICListener readICListener;
	private ReadCipherListener readCipherListener;
	private InputPinListener inputPinListener;
	private CalculateMacListener calculateMacListener;
	private OnLineICProcessListener onLineICProcessListener;
	private DisplayLinesListener displayLinesListener;
	private CloseDeviceListener closeDeviceListener;
	private DeviceLoseListener deviceLoseListener;
	private PbocStopListener pbocStopListener;
	private UpdateWorkingKeyListener updateWorkingKeyListener;
	/**
	 * AID and RID updates keep separate listeners, so each inline success callback reaches the
	 * listener of its own call.
	 */
	private UpdateICPublicKeyListener updateICPublicKeyListenerAID;
	private UpdateICPublicKeyListener updateICPublicKeyListenerRID;
	private ConnectDeviceListener removeAIDRIDListener;
	private GetRidAndAidListener getRidAndAidListener;
	/**
	 * Blename and BleMac are set by connectDevice and copied into the FetchDevInfo that
	 * getDeviceInfo returns; they are not read back from the device.
	 */
	private String Blename ;
	private String BleMac ;
	
	
	private CDCSwipeController controller;
	
	private long bleTimeout = 15; // 连接蓝牙超时时间
	
	/**
	 * Written by checkError when a code is not 101 and read by goBackType straight after. A code
	 * checkError does not recognise leaves the previous message, which starts out empty.
	 */
	private String errMsg ="";
	
	/**
	 * Registers MyControllerListener, so every controller event for this instance ends up in
	 * goBackType.
	 */
	private SimpleDeviceImpl(Context context) {
		super();
		controller = new CDCSwipeController(context);
		controller.setM_swiperControllerListener(new MyControllerListener());
	}
	
	/**
	 * The context is used only when no instance exists, on the first call or the first call after
	 * destorySDK. Later calls ignore it.
	 */
	public static SimpleDeviceImpl getInstance(Context context){
		if(simpleDeviceImpl == null){
			simpleDeviceImpl = new SimpleDeviceImpl(context);
		}
		return simpleDeviceImpl;
	}

	@Override
	public void initSDK(Context context) {
	}

	/**
	 * Only the MAC goes to the controller. The result arrives as onDeviceConnected (101) or
	 * onDeviceConnectedFailed, and both are routed by the connectDevice conType set here.
	 */
	@Override
	public void connectDevice(String bleName, String bleMac, ConnectDeviceListener connectDeviceListener) {
		this.Blename=bleName; //保存名字
		this.BleMac = bleMac; //保存mac
		conType = ConType.connectDevice;
		connetDeviceListener = connectDeviceListener;
		controller.connectDevice(bleMac,bleTimeout);
		
	}

	/**
	 * Once a listener is set, a disconnect that happens outside closeDevice goes to it instead of
	 * through goBackType.
	 */
	@Override
	public void deviceStatusObserver(DeviceLoseListener deviceLoseListener) {
		this.deviceLoseListener = deviceLoseListener;
	}

	/**
	 * The answer arrives through onReturnDeviceInfo. goBackType takes the KSN entry from that map
	 * and adds the stored name and MAC.
	 */
	@Override
	public void getDeviceInfo(FetchDevInfoListener fetchDevInfoListener) {
		conType = ConType.getDeviceInfo;
		FetchDevInfoListener = fetchDevInfoListener;
		controller.getDeviceInfo();

	}

	/**
	 * Success comes from the inline RIDaidrequest. A controller error goes through the
	 * updateWorkingKey branch of goBackType to onFailure.
	 */
	@Override
	public void updateWorkingKey(WorkKeyData workKeyData, UpdateWorkingKeyListener updateWorkingKeyListener) {
		conType = ConType.updateWorkingKey;
		this.updateWorkingKeyListener = updateWorkingKeyListener;
		// keyIndex picks which of the three importWorkingKey key slots gets keyData. For any value
		// other than 1 to 3 nothing is sent and the listener never hears back.
		switch (workKeyData.keyIndex) {
		case 1:
			controller.importWorkingKey(workKeyData.keyData, null, null,
					new RIDaidrequest() {

						@Override
						public void getRequest() {

							SimpleDeviceImpl.this.updateWorkingKeyListener
									.onSuccess();

						}
					});

			break;

		case 2:

			controller.importWorkingKey(null, workKeyData.keyData, null,
					new RIDaidrequest() {

						@Override
						public void getRequest() {

							SimpleDeviceImpl.this.updateWorkingKeyListener
									.onSuccess();

						}
					});
			break;

		case 3:
			controller.importWorkingKey(null, null, workKeyData.keyData,
					new RIDaidrequest() {
						@Override
						public void getRequest() {
							SimpleDeviceImpl.this.updateWorkingKeyListener
									.onSuccess();

						}
					});

			break;

		}
	}

	/**
	 * Success is signalled by the controller's inline RIDaidrequest. An error reported through
	 * onError reaches onFailure on the same listener through the updateAid branch.
	 */
	@Override
	public void updateAid(final String[] aids, UpdateICPublicKeyListener updateICPublicKeyListener) {
		conType = ConType.updateAid;
		this.updateICPublicKeyListenerAID = updateICPublicKeyListener;
		controller.setAID(aids, new RIDaidrequest() {
			@Override
			public void getRequest() {
				updateICPublicKeyListenerAID.onSuccess();

			}
		});

		
	}

	/**
	 * Works like updateAid but uses the RID listener field and the updateRid branch.
	 */
	@Override
	public void updateRid(final String[] rids, UpdateICPublicKeyListener updateICPublicKeyListener) {
		conType = ConType.updateRid;
		this.updateICPublicKeyListenerRID = updateICPublicKeyListener;
		controller.setRID(rids, new RIDaidrequest() {
			@SuppressWarnings("deprecation")
			@Override
			public void getRequest() {
				updateICPublicKeyListenerRID.onSuccess();

			}
		});
	}

	/**
	 * The controller answers with onWaitingForDevice, and its status is turned into a state for
	 * onStateChanged. Timeouts and errors become onFailure.
	 */
	@SuppressLint("UseValueOf")
	@Override
	public void startWaitingCard(SwipeCardBean swipeCardBean, WaitCardListener waitCardListener) {
		DCCharUtils.showLogD(TAG, "支持的刷卡类别"+swipeCardBean.swipeMode);
		this.waitCardListener = waitCardListener;
		conType = ConType.startWaitingCard;
		// tradeType 1 sets swiper parameter 2 and tradeType 2 sets parameter 4. Any other tradeType
		// leaves the device's current setting.
		if(swipeCardBean.tradeType==1){
			controller.setSwiperParameters(1, new Integer(2));

		}else if(swipeCardBean.tradeType==2){
			controller.setSwiperParameters(1, new Integer(4));
		}
		// swipeMode is mapped to the controller's card type: 1 gives 3, 2 gives 4, 3 gives 7, 4
		// gives 1, 5 gives 2, and anything else gives 7. For example, swipeMode 5 sends cardType
		// 2. The starting value of 1 is replaced on every path.
		int cardType=1;
		switch (swipeCardBean.swipeMode) {
		case 1:
			cardType=3;
			break;
		case 2:
			cardType=4;
			break;
		case 3:
			cardType=7;
			break;
		case 4:
			cardType=1;
			break;
		case 5:
			cardType=2;
			break;
		default:
			cardType=7;
			break;
		}
		DCCharUtils.showLogD(TAG, "支持的刷卡类别"+cardType);
		DCCharUtils.showLogD(TAG, "传递过来的数字"+swipeCardBean.amount);
		// timeout is in milliseconds and the controller takes seconds. Integer division truncates, so
		// 30000 becomes 30 and 999 becomes 0.
		controller.startSwiper(swipeCardBean.amount, swipeCardBean.timeout/1000, cardType);
		
	}

	/**
	 * Sends the same controller call as startPBOCReadCipherData. Only conType differs, so the card
	 * map is decoded by the startPBOCReadICData branch of goBackType, which leaves track 3 empty.
	 */
	@Override
	public void startPBOCReadICData(ReadICListener readICListener) {
	this.readICListener = readICListener;
	conType = ConType.startPBOCReadICData;
	controller.startPBOCReadCipherData();
	}

	@Override
	public void startPBOCReadCipherData(ReadCipherListener readCipherListener) {
		this.readCipherListener = readCipherListener;
		conType = ConType.startPBOCReadCipherData;
		controller.startPBOCReadCipherData();
	}

	@Override
	public void inputPin(InputPinBean inputPinBean, InputPinListener inputPinListener) {
		this.inputPinListener = inputPinListener;
		conType = ConType.inputPin;
		// The cast applies to timeout before the division. The milliseconds are turned into whole
		// seconds, so 15000 becomes 15. The PIN block comes back through onReturnPinBlock.
		int p=(int)inputPinBean.timeout/1000;
		controller.getPinBlock(p);
	}

	@Override
	public void calculateMac(String str, CalculateMacListener calculateMacListener) {
		this.calculateMacListener = calculateMacListener;
		conType = ConType.calculateMac;
		// The controller returns the MAC as a hex string, which is turned into bytes. Errors go
		// through the calculateMac branch of goBackType to onError.
		controller.calcMac(str, new BackSuess() {
			
			@Override
			public void onSuccess(String success) {
				SimpleDeviceImpl.this.calculateMacListener.onSuccess(DCCharUtils.hexString2ByteArray(success));
			}
		});
	}

	@Override
	public void onLineICProcess(CallbackPBOCData icData, OnLineICProcessListener onLineICProcessListener) {
		this.onLineICProcessListener = onLineICProcessListener;
		conType = ConType.onLineICProcess;
		
		try {
			// The tag text is encoded as GBK and then passed as a hex string, while the data goes
			// through unchanged. The hex result is turned into bytes and wrapped in a
			// NotifyPBOCData.
			controller.dealPBOCStandTrans_Two(
					DCCharUtils.showResult16Str(icData.getTag().getBytes("GBK")), icData.getData(), new BackSuess() {
						
						@Override
						public void onSuccess(String success) {
							NotifyPBOCData  data = new NotifyPBOCData();
							data.setResult(DCCharUtils.hexString2ByteArray(success));
							SimpleDeviceImpl.this.onLineICProcessListener.onSuccess(data);
						}
					});
		} catch (UnsupportedEncodingException e) {
			DCCharUtils.showLogD(TAG, "字符串转码失败");
			e.printStackTrace();
		}
		
		
	}

	@Override
	public void displayLines(DisplayLineBean displayLineBean, DisplayLinesListener displayLinesListener) {
		this.displayLinesListener = displayLinesListener;
	conType = ConType.displayLines;
	// Replaces ¥ with the full-width ￥ before the text is GBK-encoded and sent to the device as a
	// hex string.
	String text = displayLineBean.text.replace("¥", "￥");
		try {
	// duration is in milliseconds and is truncated to whole seconds, so 2500 becomes 2.
	controller.displayLines(DCCharUtils.showResult16Str(text.getBytes("GBK")),
			(int) (displayLineBean.duration / 1000), new BackSuess() {

        @Override
        public void onSuccess(String success) {
            SimpleDeviceImpl.this.displayLinesListener.success();

        }
    });
    } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
        // If GBK encoding fails, the listener is told directly with DCSWIPER_strOrByte_FAILED
        // instead of going through checkError.
        displayLinesListener.onError(CDCSwipeController.DCSWIPER_strOrByte_FAILED,"字符串转化出错");
    }
	}

	/**
	 * The result arrives as onDeviceDisconnected. Because conType is closeDevice, that event skips
	 * deviceLoseListener and reaches goBackType with 2005, which counts as success for this
	 * operation.
	 */
	@Override
	public void closeDevice(CloseDeviceListener closeDeviceListener) {
		this.closeDeviceListener = closeDeviceListener;
		conType = ConType.closeDevice;
		controller.disconnectDevice();
	}

	@Override
	public void pbocStop(PbocStopListener pbocStopListener) {
		this.pbocStopListener = pbocStopListener;
		conType = ConType.pbocStop;
		// Success comes from the inline callback. Errors reach onFailure through the pbocStop
		// branch of goBackType.
		controller.cancelTrans(new BackSuess() {

			@Override
			public void onSuccess(String success) {
				SimpleDeviceImpl.this.pbocStopListener.onSuccess();
			}
		});
	}

	@Override
	public void destorySDK() {
		simpleDeviceImpl = null;
		controller = null;
		
	}

	@Override
	public void interruptCMD() {

		if (conType != ConType.startWaitingCard && conType!= ConType.inputPin) {
			controller.iscancel = true;
		}else {
			controller.cancelOperation(new BackSuess() {
				@Override
				public void onSuccess(String success) {
					goBackType(conType, 2004,null);
				}
			});
		}
	
	}
	/**
	 * The parameter has the same name as the field it is always called with. Branches that read m
	 * on success expect a map, and only onReturnDeviceInfo, onReturnCardInfo and onReturnPinBlock
	 * pass one. Every other event passes null.
	 */
	private void goBackType(int conType,int error,Map<String, String> m){
		switch (conType) {
		case ConType.connectDevice:
			if (checkError(error)) {
				connetDeviceListener.onSuccess();
			}else {
				connetDeviceListener.onFailure(error, errMsg);
			}
			break;
			
		case ConType.getDeviceInfo:
			if (checkError(error)) {
				FetchDevInfo fetchDevInfo = new FetchDevInfo();
				fetchDevInfo.ksn= m.get("KSN");
				fetchDevInfo.name = Blename;
				fetchDevInfo.mac = BleMac;
				FetchDevInfoListener.onSuccess(fetchDevInfo);
			}else {
				FetchDevInfoListener.onFailure(error, errMsg);
			}
			break;
		case ConType.startWaitingCard:
			if (checkError(error)) {
				// Maps the onWaitingForDevice status to the reported state: 1 gives 1, 2 gives 0,
				// 3 gives -2, and any other value gives 44. For example, status 3 reports -2.
				int mState=0;
				switch (mStatus) {
				case 1:
					mState = 1;
					break;
				case 2:
					mState= 0;
					break;
				case 3:
					mState= -2;
					break;
				default:
					mState = 44;
					break;
				}
				
				waitCardListener.onStateChanged(mState);
			}else {
				waitCardListener.onFailure(error, errMsg);
			}
			break;
		case ConType.closeDevice:
			// Here success is the disconnect code 2005, not 101. checkError is not called, so
			// errMsg keeps whatever it last held.
			if (error == 2005) {
				closeDeviceListener.onSuccess();
			}else {
				closeDeviceListener.onFailure(error,errMsg);
			}
			break;
		case ConType.displayLines:
			// Only failures are handled in this branch and the next ones with a negated check;
			// their success is reported by the inline callback given to the controller.
			if (!checkError(error)) {
				displayLinesListener.onError(error,errMsg);
			}
			break;
		case ConType.onLineICProcess:
			if (!checkError(error)) {
				onLineICProcessListener.onFailure(error, errMsg);
			}
			break;
		case ConType.calculateMac:
			if (!checkError(error)) {
				calculateMacListener.onError(error, errMsg);
			}
			break;
		case ConType.inputPin:
			if (checkError(error)) {
				CardInfo cardInfo = new CardInfo();
				cardInfo.setPass(m.get("PASSWORD"));
				inputPinListener.onSuccess(cardInfo);
			}else {
				inputPinListener.onFailure(error, errMsg);
			}
			break;
		case ConType.startPBOCReadICData:
			if (checkError(error)) {
				for (String key : m.keySet()) {
					DCCharUtils.showLogD(TAG, "key= " + key);
				}
				CardInfo cardInfo = new CardInfo();
				cardInfo.setCardNo(m.get("CARDNUMBER"));
				// The IC read fills neither track 1 nor track 3. The cipher read below takes track
				// 3 from the TRACK3 entry.
				cardInfo.setTrack1("");
				cardInfo.setTrack2(m.get("TRACK2"));
				cardInfo.setTrack3("");
				cardInfo.setIcData(m.get("ICDATA"));
				cardInfo.setCardSerial(m.get("CRDSQN"));
				cardInfo.setRandom(m.get("RANDOM"));
				readICListener.onSuccess(cardInfo);
			}else {
				readICListener.onFailure(error, errMsg);
			}
			break;
		case ConType.startPBOCReadCipherData:
			if (checkError(error)) {
				Log.e(TAG, m.keySet().toString());
				CardInfo cardInfo = new CardInfo();
				cardInfo.setCardNo(m.get("CARDNUMBER"));
				cardInfo.setTrack1("");
				cardInfo.setTrack2(m.get("TRACK2"));
				cardInfo.setTrack3(m.get("TRACK3"));
				cardInfo.setIcData(m.get("ICDATA"));
				cardInfo.setCardSerial(m.get("CRDSQN"));
				cardInfo.setRandom(m.get("RANDOM"));
				readCipherListener.onSuccess(cardInfo);
			}else {
				readCipherListener.onFailure(error, errMsg);
			}
			break;
		case ConType.pbocStop:
			if (!checkError(error)) {
				pbocStopListener.onFailure(error,errMsg);
			}
			break;
		case ConType.updateWorkingKey:
			if (!checkError(error)) {
				updateWorkingKeyListener.onFailure(error, errMsg);;
			}
			break;
		case ConType.updateAid:
			if (!checkError(error)) {
				updateICPublicKeyListenerAID.onFailure(error, errMsg);;
			}
			break;
		case ConType.updateRid:
			if (!checkError(error)) {
				updateICPublicKeyListenerRID.onFailure(error, errMsg);;
			}
			break;
		case ConType.removeRIDorAID:
			if (!checkError(error)) {
				removeAIDRIDListener.onFailure(error, errMsg);;
			}
			break;
		case ConType.getRIDorAID:
			if (!checkError(error)) {
				getRidAndAidListener.onError(error, errMsg);
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * 返回是否成功,失败时设置错误信息
	 */
	private boolean checkError(int input) {
		// Only 101 returns true. Every other code returns false, and known codes also set errMsg.
		// The literals 2004, 2005 and 2006 match the codes that onPressCancelKey,
		// onDeviceDisconnected and onTimeout pass.
		boolean issuss = false;
		if (input == 101) {
			issuss = true;
		} else {
			if (input == CDCSwipeController.DCSWIPER_ERROR_BLT_SERVICE_DONT_USE) {
				errMsg = "蓝牙没有打开";
			} else if (input == 2006) {
				errMsg = "超时";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_TRANS_EXCEPTION) {
				errMsg = "交易异常";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW) {
				errMsg = "服务不允许";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_PARAM) {
				errMsg = "参数错误";
			} else if (input == 2004) {
				errMsg = "用户取消";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_TRANS_REFUSE) {
				errMsg = "交易拒绝";
			} else if (input == 2005) {
				errMsg = "蓝牙连接断开";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_FAILED) {
				errMsg = "一般错误";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_SWIPER_IC) {
				errMsg = "请刷IC卡";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_NEED_SWIPER) {
				errMsg = "需要刷卡";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_READ_TRACK1) {
				errMsg = "读磁道1错误";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_READ_TRACK2) {
				errMsg = "读磁道2错误";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_READ_TRACK3) {
				errMsg = "读磁道3错误";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_READ_CARDNUMBER) {
				errMsg = "读卡号错误";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_conErr) {
				errMsg = "蓝牙连接失败";
			} else if (input == CDCSwipeController.DCSWIPER_ERROR_TRANSMITING) {
				errMsg = "设备正在通信中";
			} else if (input == CDCSwipeController.STATENEEDICCARD) {
				errMsg = "不允许降级,请插入ic卡";
			}else if (input == CDCSwipeController.DCSWIPER_ERROR_OPERATE_CARD) {
				errMsg = "读卡号错误";
			}else if (input == CDCSwipeController.existence) {
				errMsg = "RID或者aid已存在";
			}
		}
		return issuss;

	}
	
	/**
	 * Turns controller events into codes for goBackType: 101 for success, 2004 for cancel, 2005
	 * for disconnect, 2006 for timeout, and controller constants for other failures. The scan,
	 * card-swipe and card-detected events only log.
	 */
	class MyControllerListener implements
			DCSwiperControllerListener {

		@Override
		public void onDeviceScanning() {
			Log.d(TAG, "onDeviceScanning....开始扫描");

		}

		@Override
		public void onDeviceScanStopped() {
			Log.d(TAG, "onDeviceScanStopped....扫描结束");

		}

		@Override
		public void onDeviceListRefresh(List<DcBleDevice> lstDevice) {
			Log.d(TAG, "onDeviceListRefresh....返回蓝牙列表");

		}

		@Override
		public void onDeviceConnected() {
			Log.d(TAG, "onDeviceConnected....设备连接成功");
			// Reports 101 under whatever conType is current, which is normally connectDevice.
			goBackType(conType, 101, null);
		}

		@Override
		public void onDeviceConnectedFailed() {
			Log.d(TAG, "onDeviceConnectedFailed....设备连接失败");
			goBackType(conType, CDCSwipeController.DCSWIPER_ERROR_conErr, null);
		}

		@Override
		public void onDeviceDisconnected() {
			Log.d(TAG, "onDeviceDisconnected....设备断开连接");
			// A disconnect counts as a result of closeDevice, or of the current operation when no
			// observer is set. Otherwise it goes to the observer only.
			if (deviceLoseListener == null || conType==ConType.closeDevice) {
				goBackType(conType, 2005, null);
			}else {
				deviceLoseListener.onDeviceLost();
			}
		}

		@Override
		public void onWaitingForDevice(int status) {
			// Stored before goBackType because the startWaitingCard branch reads mStatus to choose
			// the state.
			mStatus=status;
			Log.d(TAG, "onWaitingForDevice....打开读卡器成功"+mStatus);
			goBackType(conType, 101, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onReturnDeviceInfo(Map<String, String> deviceInfo) {
			Log.d(TAG, "onReturnDeviceInfo....返回设备信息");
			goBackType(conType, 101, deviceInfo);
			
		}

		@Override
		public void onWaitingForCardSwipe() {
			Log.d(TAG, "onWaitingForCardSwipe....");

		}

		@Override
		public void onTimeout() {
			Log.d(TAG, "onTimeout刷卡超时....");
			goBackType(conType, 2006, null);
		}

		@Override
		public void onError(int error_code) {
			Log.d(TAG, "onError...."+error_code);
			// For 2005 with an observer set, both the observer and the current operation's
			// listener are told.
			if (error_code == 2005 && deviceLoseListener != null) {
				deviceLoseListener.onDeviceLost();
			}
			goBackType(conType,error_code, null);
		}

		@SuppressWarnings("unchecked")
		@Override
		public void onReturnCardInfo(Map<String, String> cardinfo) {
			Log.d(TAG, "onReturnCardInfo....返回卡片信息");
			goBackType(conType,101, cardinfo);
		}

		@Override
		public void onNeedInsertICCard() {
			Log.d(TAG, "onNeedInsertICCard....");
			// Reported as a failure, so the listener receives the "insert IC card" message from
			// checkError.
			goBackType(conType,CDCSwipeController.STATENEEDICCARD, null);

		}

		@Override
		public void onDetectedCard() {
			Log.d(TAG, "onDetectedCard....");

		}

		@Override
		public void onReturnPinBlock(String pinblock) {
			// Puts the PIN block under the PASSWORD key, which the inputPin branch of goBackType
			// reads into CardInfo.
			Map<String, String> Pin = new HashMap<String, String>();
			Pin.put("PASSWORD", pinblock);
			Log.d(TAG, "onReturnPinBlock...返回PinBlock.");
			goBackType(conType, 101, Pin);
		}

		@Override
		public void onPressCancelKey() {
			Log.d(TAG, "onPressCancleKey....");
			// Uses 2004, the same code interruptCMD reports, so checkError gives the "user cancel"
			// message.
			goBackType(conType, 2004, null);
		}

	}
	
}
