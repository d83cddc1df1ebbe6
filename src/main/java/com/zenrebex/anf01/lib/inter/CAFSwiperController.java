/*
 * Wraps a Bluetooth card-reader manager (BlueManager) in a callback API that scans, connects,
 * reads magnetic, IC and contactless cards, and handles PIN blocks, MACs, key import, second
 * authorization and the final result display. Long device calls run on new worker threads. Each
 * worker stores its result in the shared resMap and posts an integer message to mHandler, whose
 * handleMessage decodes resMap and calls AFSwiperControllerListener. A card read starts with
 * startPos: message 1014 goes to dealOpenDevice, which picks message 1025, 1021 or 1069 by card
 * type, and the decoded result returns through 1026 or 1022. isTransfering is the busy flag shared
 * by public methods and handler cases, and a call made while it is set is refused with
 * AF_ERRORCODE_TRANSMITING. getDeviceInfo, importSessionKey, getMac and getPinBlock(String) call
 * the manager synchronously on the caller's thread.
 */
package com.zenrebex.anf01.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.model.BlueManager;
import com.zenrebex.anf01.lib.model.TLVModel;
import com.zenrebex.anf01.lib.util.AFCharUtils;
import com.zenrebex.anf01.lib.util.AFConstant;
import com.zenrebex.anf01.lib.util.AFPackageOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds one connection's scan, transfer and card state; every result goes to the single listener
 * passed to the constructor.
 */
public class CAFSwiperController {
	private static final String TAG = "CAFSwiperController";

	/************************ SwiperController 接口错误码定义 [1001-2000]************************/
	public static final int AF_ERRORCODE_OK = 0;
	/**
	 * Generic failure codes: 1001 when the device reports status "0001" or gives no result, 1002
	 * while another exchange is in flight, 1003 for rejected arguments.
	 */
	public static final int AF_ERRORCODE_FAILED = 1001;
	public static final int AF_ERRORCODE_TRANSMITING = 1002;
	public static final int AF_ERRORCODE_PARAM = 1003;
	/**
	 * Returned when the Bluetooth adapter is off; 2002 when the manager reports no connection.
	 */
	public static final int AF_ERRORCODE_BLT_SERVICE_NOTOPEN = 2001;
	public static final int AF_ERRORCODE_NO_CONNECTED = 2002;


	/**
	 * 4001 is what getPinBlock(int) reports when the transaction type, amount or card type is not
	 * ready; 4002 and 4003 come from device codes "0008" and "0006".
	 */
	public static final int AF_ERRORCODE_NEED_SWIPER = 4001;
	public static final int AF_ERRORCODE_GETPINBLOCK_APP_CANCLE = 4002;
	public static final int AF_ERRORCODE_GETPINBLOCK_DEV_CANCLE = 4003;

	/************************ SwiperController 刷卡错误码定义[3001-4000]************************/
	public static final int AF_ERRORCODE_SWIPER_IC = 3001;
	/**
	 * Swipe-stage errors, chosen in dealOpenDevice, getTrackInfoTLV and the two PBOC decoders from
	 * the status code or a missing field.
	 */
	public static final int AF_ERRORCODE_READ_CARDNUMBER = 3002;
	public static final int AF_ERRORCODE_READ_TRACK1 = 3003;
	public static final int AF_ERRORCODE_READ_TRACK2 = 3004;
	public static final int AF_ERRORCODE_READ_TRACK3 = 3005;

	/**
	 * 3008 and 3009 come from DF75 values "02" and "05"; 3010 covers any other DF75 value.
	 */
	public static final int AF_ERRORCODE_OPERATE_MSCARD = 3006;
	public static final int AF_ERRORCODE_OPERATE_ICCARD = 3007;
	public static final int AF_ERRORCODE_TRANS_REFUSE = 3008;
	public static final int AF_ERRORCODE_TRANS_SERVICE_NOTALLOW = 3009;
	public static final int AF_ERRORCODE_TRANS_EXCEPTION = 3010;
	public static final int AF_ERRORCODE_NO_RECEIVE_DATA = 3011;
	public static final int AF_ERRORCODE_SWIPER_APP_CANCLE = 3012;
	public static final int AF_ERRORCODE_SWIPER_DEV_CANCLE = 3013;

	/************************ SwiperController 超时错误码定义[5001-6000]************************/
	public static final int AF_TIMEOUTCODE_GET_DEVICEINFO = 5001;
	/**
	 * Each timeout code is reported when the device status "0000" equals "0002" during the
	 * matching step.
	 */
	public static final int AF_TIMEOUTCODE_SEARCH_CARD = 5002;
	public static final int AF_TIMEOUTCODE_GET_TRACKINFO = 5003;
	public static final int AF_TIMEOUTCODE_GET_MAC = 5004;
	public static final int AF_TIMEOUTCODE_GET_PINBLOCK = 5005;
	public static final int AF_TIMEOUTCODE_GET_PINBLOCK_FROM_KB = 5006;
	public static final int AF_TIMEOUTCODE_GET_MONEY = 5007;
	public static final int AF_TIMEOUTCODE_GET_TIME = 5008;
	public static final int AF_TIMEOUTCODE_SET_TIME = 5009;

	/**
	 * Used for the first IC/contactless stage and for the second authorization alike.
	 */
	public static final int AF_TIMEOUTCODE_PBOCTRANS = 5010;

	/************************ SwiperController 刷卡返回信息MAP KEY [AF_RETURN_MAP_KEY_ 开头表示] ************************/
	public static final String AF_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";
	/**
	 * Keys of the maps handed to onReturnCardInfo, onReturnDeviceInfo and onReturnPinBlock.
	 */
	public static final String AF_RETURN_MAP_KEY_CARDNUMBER = "CARDNUMBER";
	public static final String AF_RETURN_MAP_KEY_TRACK1 = "TRACK1";
	public static final String AF_RETURN_MAP_KEY_TRACK1LENGTH = "TRACK1LENGTH";
	public static final String AF_RETURN_MAP_KEY_TRACK2 = "TRACK2";
	public static final String AF_RETURN_MAP_KEY_TRACK2LENGTH = "TRACK2LENGTH";
	public static final String AF_RETURN_MAP_KEY_TRACK3 = "TRACK3";
	public static final String AF_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";
	public static final String AF_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";
	public static final String AF_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
	public static final String AF_RETURN_MAP_KEY_EXPIRED = "EXPIRED";
	public static final String AF_RETURN_MAP_KEY_ENCTRACK = "ENCTRACK";
	/**
	 * INIT and KSN are filled from tags "02" and "06" in getDeviceInfo; TERMINALSN comes from tag
	 * "01".
	 */
	public static final String AF_RETURN_MAP_KEY_INIT = "INIT";
	public static final String AF_RETURN_MAP_KEY_KSN = "KSN";
	public static final String AF_RETURN_MAP_KEY_RANDOM = "RANDOM";
	public static final String AF_RETURN_MAP_KEY_PINBLOCK = "PINBLOCK";
	public static final String AF_RETURN_MAP_KEY_ICDATA = "ICDATA";
	/**
	 * Set to "01" in case 1026, so IC and contactless results both carry it.
	 */
	public static final String AF_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";

	private Context m_ctx = null;
	private BlueManager m_blueManager = null;
	private BluetoothAdapter m_bluetoothAdapter = null;
	private AFSwiperControllerListener m_swiperControllerListener = null;


	/**
	 * Read only in dealOpenDevice: while true, one successful swipe result is dropped and the flag
	 * is cleared.
	 */
	private boolean isCancleTrade = false;
	/**
	 * True while a worker is blocked in startCSwiper or the keypad getPinBlock; cancleSwipe uses
	 * it to choose the send-only cancel.
	 */
	private boolean isStartCSwipe = false;
	FinalPBOCListener m_finalPBOCListener;
	/**
	 * Refilled by changeList and handed to the listener as the same instance, so the listener sees
	 * it cleared and refilled on the next scan result.
	 */
	private List<AFBleDevice> list = new ArrayList<>();
	/**
	 * Single result slot written by worker threads and read by handler cases; only one device
	 * exchange can use it at a time, which is what isTransfering guards.
	 */
	private Map<String, String> resMap = null;
	private Map<String, String> cardInfos = null;
	/**
	 * Set before each device exchange and cleared by the matching result message, disconnect or
	 * power-off.
	 */
	private boolean isTransfering = false;

	/**
	 * Set through setTradeParam type 1 and passed to startCSwiper, both PBOC calls and the keypad
	 * PIN call; getPinBlock(int) requires 2 or 4.
	 */
	private int m_transType = 0;
	/**
	 * Stored by startPos before the amount is validated, so a rejected amount still replaces the
	 * previous one.
	 */
	private String m_amount = "";
	/**
	 * Card number with every 'F' removed, from tag "05" (magnetic) or "5A" (IC).
	 */
	private String m_cardNumber = "";
	/**
	 * Set by dealOpenDevice from the detected type, or to COMPOSITE_CARD by getTrackInfoTLV; null
	 * until the first card is read.
	 */
	private AFCardType m_cardType;
	/**
	 * 1 only after disconnectDevice, otherwise 0; passed to onDeviceDisconnected so the listener
	 * can tell an app-initiated disconnect apart, then reset.
	 */
	private int m_disconnectShooter = 0;

	/****************************监听蓝牙状态的变化**********************************************************/

	private BlueStateListener listener = new BlueStateListener() {
		@Override
		public void scanDeviceState(int state, AFBleDevice device) {
			AFCharUtils.showLogD(TAG, "state::" + state);
			// State 1 means new devices were found, so the list is copied before the handler
			// reports it; state 0 means the scan ended. mHandler is declared after this field, so
			// the null checks cover the time before it is assigned.
			if (state == 1) {
				//扫描到蓝牙设备，并把蓝牙设备添加到list中
				changeList();
				if (mHandler != null)
					mHandler.sendEmptyMessage(1063);
			} else if (state == 0) {
				if (mHandler != null)
					mHandler.sendEmptyMessage(1064);
			}
		}

		@Override
		public void conDeviceState(int state, AFBleDevice device) {
			AFCharUtils.showLogD(TAG, "state::" + state);
			// Connection state 0 maps to failure (1002), 1 to connected (1001), and any other
			// value to disconnected (1004).
			if (state == 0) {
				if (mHandler != null)
					mHandler.sendEmptyMessage(1002);
			} else if (state == 1) {
				if (mHandler != null)
					mHandler.sendEmptyMessage(1001);
			} else {
				if (mHandler != null)
					mHandler.sendEmptyMessage(1004);
			}
		}

		@Override
		public void onBluetoothTurningOff() {
			// Routed through the handler so the listener is called on the handler's thread, like
			// every other callback.
			if (mHandler != null)
				mHandler.sendEmptyMessage(1070);
		}
	};

	/********************************************************************************************/
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// new Handler() binds to the Looper of the thread that constructs this controller, so
			// that thread must have one. Cases that start a worker set isTransfering, and their
			// result cases clear it.
			switch (msg.what) {
			case 1063: // 扫描到设备
				AFCharUtils.showLogD(TAG, "AFConstant.STATE_SCAN_SUCCESS");
				//通过回调更新列表
				m_swiperControllerListener.onDeviceListRefresh(0,list);
				break;
			case 1064: { // 扫描结束
				AFCharUtils.showLogD(TAG, "AFConstant.STATE_SCAN_OVER");

				m_swiperControllerListener.onDeviceScanStopped();
			}

			break;
			case 1001:
				//连接成功
				m_swiperControllerListener.onDeviceConnected();
				break;
			// A disconnect ends any exchange in flight, so the busy flag is cleared before the
			// listener hears of it.
			case 1004: { // 断开连接
				isTransfering = false;
				AFCharUtils.showLogD(TAG, "AFConstant.STATE_DISCONNECTED");
				m_swiperControllerListener.onDeviceDisconnected(m_disconnectShooter);
				m_disconnectShooter =0;
			}

			break;
			case 1002:
				//连接失败
				isTransfering = false;
				m_swiperControllerListener.onDeviceConnectedFailed(0);
				break;
			// Posted by the startPos worker once startCSwiper returns; isTransfering is cleared
			// first so dealOpenDevice can post the follow-up read.
			case 1014: { // 刷卡结果返回
				isTransfering = false;
				dealOpenDevice(resMap);
			}

			break;
			case 1021: { // 读取磁条卡信息
				// The flag is set on the handler thread before the worker starts, so public calls
				// made during the read are refused.
				isTransfering = true;
				//向蓝牙设备发送数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = m_blueManager.getCardNumber();
						mHandler.sendEmptyMessage(1022);
					}
				}).start();
			}

			break;
			case 1022: { // 磁条卡信息返回
				isTransfering = false;
				// getTrackInfoTLV reports its own errors and then returns null, so only a
				// successful decode reaches onReturnCardInfo here.
				cardInfos = getTrackInfoTLV(resMap);
				if (cardInfos != null)
					m_swiperControllerListener.onReturnCardInfo(0,cardInfos);
			}

			break;
			// IC (1025) and contactless (1069) workers both post 1026, so both results go through
			// dealPBOCTransTLV.
			case 1025: { // IC卡交易

				isTransfering = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						AFCharUtils.showLogD(TAG, "dealPBOCStandTrans before..."+String.valueOf(m_transType));
						resMap = m_blueManager.dealPBOCStandTrans(m_transType, m_amount);
						mHandler.sendEmptyMessage(1026);
					}
				}).start();

			}

			break;
			case 1026: { // IC卡/非接卡交易结果返回

				isTransfering = false;
				cardInfos = dealPBOCTransTLV(resMap);
				if (cardInfos != null) {
					cardInfos.put(AF_RETURN_MAP_KEY_ICCARDFLAG, "01");
					m_swiperControllerListener.onReturnCardInfo(0, cardInfos);
				}
			}

			break;
			case 1069: { // 非接卡交易

				isTransfering = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						AFCharUtils.showLogD(TAG, "dealPBOCStandTrans before..."+String.valueOf(m_transType));
						resMap = m_blueManager.dealPBOCStandTrans_RFCard(m_transType, m_amount);
						mHandler.sendEmptyMessage(1026);
					}
				}).start();

			}

			break;
			// Result of sendOnlineTransResult, decoded into an onPBOCTwo call.
			case 1028: { // 二次授权结果返回
				isTransfering = false;
				dealPBOCTransTwoTLV(resMap);
			}

			break;

			// Result of the keypad getPinBlock(int) worker.
			case 1032: { // 密码键盘PINBLOCK返回
				isTransfering = false;
				dealPinBlockForListener(resMap);
			}

			break;
			// Full cancel runs on a new thread because the manager call blocks; it leaves
			// isTransfering alone, and the cancelled operation's own result message clears it.
			case 1065: { // 取消交易

				//向蓝牙设备发送数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						m_blueManager.cancleTrans();
					}
				}).start();

			}

			break;
			// Send-only cancel, used while a worker is blocked; when the send succeeds, 1067
			// clears the busy flag.
			case 1066: { // 取消交易（只发送）

				//向蓝牙设备发送数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (m_blueManager.cancleTrans_onlySend()) {
							mHandler.sendEmptyMessage(1067);
						}
					}
				}).start();

			}

			break;
			// Clears the busy flag once the send-only cancel has gone out.
			case 1067: {
				isTransfering = false;
			}

			break;
			case 1068: {
				isTransfering = false;
			}

			break;
			// Power-off always reports reason 0, whatever disconnectDevice set earlier.
			case 1070: { // 蓝牙关闭
				isTransfering = false;
				AFCharUtils.showLogD(TAG, "AFConstant.STATE_BLUE_POWEROFF");
				m_disconnectShooter =0;
				m_swiperControllerListener.onDeviceDisconnected(m_disconnectShooter);
			}

			break;
			// Result of transSuccess, decoded by dealDisplayTransResult.
			case 1071: { // 交易结果显示返回
				isTransfering = false;
				dealDisplayTransResult(resMap);
			}

			break;
			default:
				break;
			}
		}
	};


	/**
	 * @Title: ::CAFSwiperController
	 * @Description: 构造函数
	 * @param ctx
	 * @param swiperControllerListener
	 */
	public CAFSwiperController(Context ctx, AFSwiperControllerListener swiperControllerListener) {
		this.m_ctx = ctx;
		this.m_swiperControllerListener = swiperControllerListener;
		// The manager gets the BlueStateListener, so its scan and connection events reach the app
		// only through mHandler.
		m_blueManager = BlueManager.creatBlueManager(m_ctx, listener);
		// getDefaultAdapter returns null on hardware without Bluetooth; startScanDevice then does
		// nothing and makes no callback.
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Resets transfer state and releases the manager; the controller cannot be used after this,
	 * because most public methods dereference m_blueManager, so a new instance is needed.
	 */
	public void clearController()
	{
		isTransfering = false;

		list.clear();
		resMap = null;
		cardInfos = null;
		m_transType = 0;
		m_amount = "";
		m_cardNumber = "";

		// The manager is destroyed before the reference is dropped, so its resources are released
		// first.
		m_blueManager.onDestroy();
		m_blueManager = null;
		m_bluetoothAdapter = null;
		m_ctx = null;
	}

	/**
	 * @Title: ::startScanDevice
	 * @Description: 扫描设备
	 * @param arrayName 设备名过滤
	 * @return void
	 */
	public void startScanDevice(String arrayName[]) {
		AFCharUtils.showLogD(TAG, "enter startScanDevice ......");
		List<String> lists = null;
		// With no adapter the method returns with no callback at all.
		if (m_bluetoothAdapter != null) {
			if (!m_bluetoothAdapter.isEnabled()) {
				AFCharUtils.showLogD(TAG, "please Open blueTooth...");
				m_swiperControllerListener.onDeviceListRefresh(AF_ERRORCODE_BLT_SERVICE_NOTOPEN,null);
			} else {
				// A null or empty filter array is passed to the manager as null, not as an empty
				// list.
				if (arrayName == null || arrayName.length == 0) {
					lists = null;
				} else {
					lists = new ArrayList<String>();
					for (int i = 0; i < arrayName.length; i++) {
						lists.add(arrayName[i]);
					}
				}
				
				// onDeviceScanning is called before discovery starts, so it always precedes any
				// onDeviceListRefresh from this scan.
				m_swiperControllerListener.onDeviceScanning();
				m_blueManager.setNameFilter(lists);
				m_blueManager.startDiscovery();
			}
		}
	}

	/**
	 * @Title: ::changeList
	 * @Description: 改变蓝牙设备列表
	 * @return void
	 */
	private void changeList() {
		// Rebuilt from the manager's full device list on each result, so entries do not pile up
		// across callbacks.
		list.clear();
		for (AFBleDevice device : m_blueManager.getDeviceList()) {
			AFCharUtils.showLogE(TAG, "address::" + device.getAddress());
			list.add(device);
		}
	}

	/**
	 * @Title: ::stopScanDevice
	 * @Description: 停止扫描设备
	 * @return void
	 */
	public void stopScanDevice() {
		AFCharUtils.showLogD(TAG, "enter stopScanDevice ......");
		if (m_blueManager != null)
			m_blueManager.stopDiscovery();
	}

	/**
	 * @Title: ::connectDevice
	 * @Description: 连接蓝牙设备
	 * @param sAddress
	 * @param stopAfterMills
	 * @return void
	 */
	public void connectDevice(String sAddress, long stopAfterMills /* 秒 */) {
		AFCharUtils.showLogD(TAG, "enter connectDevice ......");
		// Reset so that a later drop of this connection reports 0 unless disconnectDevice is
		// called.
		m_disconnectShooter =0;
		if (!m_bluetoothAdapter.isEnabled()) {
			m_swiperControllerListener.onDeviceConnectedFailed(AF_ERRORCODE_BLT_SERVICE_NOTOPEN);
		}else {
			// The timeout is given in seconds and converted to milliseconds, e.g. 10 becomes
			// 10000.
			m_blueManager.startConnect(sAddress, stopAfterMills*1000);
		}
	}

	/**
	 * @Title: ::disconnectDevice
	 * @Description: 断开蓝牙设备
	 * @return void
	 */
	public void disconnectDevice() {
		AFCharUtils.showLogD(TAG, "enter disconnectDevice ......");

		if (m_blueManager != null) {
			// Set before disconnecting so the later 1004 message reports 1 to the listener.
			m_disconnectShooter =1;
			// A cancel is sent to the device before the link is closed.
			m_blueManager.cancleTrans();
			m_blueManager.disconnectDevice();
		}
	}

	/**
	 * @Title: ::isConnected
	 * @Description: 是否已经连接BLE设备
	 * @return boolean
	 */
	public boolean isConnected() {
		if (m_blueManager != null)
			return m_blueManager.isConnected();

		return false;
	}



	/**
	 * Runs synchronously on the caller's thread: the busy flag is held only around the manager
	 * call, and the listener is called before this method returns.
	 */
	public void getDeviceInfo() {
		AFCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
		
		
		if (!m_blueManager.isConnected())
		{
			m_swiperControllerListener.onReturnDeviceInfo(AF_ERRORCODE_NO_CONNECTED, null);
		} else if (isTransfering)
		{
			m_swiperControllerListener.onReturnDeviceInfo(AF_ERRORCODE_TRANSMITING, null);
		} else {

			isTransfering = true;
			Map<String, String> res = m_blueManager.getDeviceInfo();
			isTransfering = false;

			if (res == null) {
				AFCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
				m_swiperControllerListener.onReturnDeviceInfo(AF_ERRORCODE_FAILED, null);
			} else {
				// Status "0001" is a failure and "0002" a timeout; any other value, or no status,
				// is treated as success.
				String code = res.get("0000");
				if ("0001".equals(code)) {
					m_swiperControllerListener.onReturnDeviceInfo(AF_ERRORCODE_FAILED, null);
				} else if ("0002".equals(code)){
					//超时
					m_swiperControllerListener.onReturnDeviceInfo(AF_TIMEOUTCODE_GET_DEVICEINFO, null);
				} else {

					// Tags "01", "02" and "06" fill TERMINALSN, INIT and KSN; a missing tag leaves
					// a null value under its key.
					Map<String, String> lists = new HashMap<String, String>();
					lists.put(AF_RETURN_MAP_KEY_TERMINALSN, res.get("01"));
					lists.put(AF_RETURN_MAP_KEY_INIT, res.get("02"));
					lists.put(AF_RETURN_MAP_KEY_KSN, res.get("06"));
					
					m_swiperControllerListener.onReturnDeviceInfo(AF_ERRORCODE_OK, lists);
				}
			}
		}

	}

	public void setTradeParam(int paramType, Object value) {
		AFCharUtils.showLogD(TAG, "enter setSwiperParameters ......");
		switch (paramType) {
		case 1:
			// Only parameter type 1 is recognized. The value goes through its string form, so
			// Integer 2 and "2" both store 2, and text that is not numeric throws
			// NumberFormatException.
			m_transType = Integer.parseInt(String.valueOf(value));
			break;
		default:
			break;
		}

	}

	public void startPos(String transMoney, long stopAfterMills)
	{
		AFCharUtils.showLogD(TAG, "enter startPos ......");


		if (!m_blueManager.isConnected())
		{
			m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_NO_CONNECTED, null);
		} else if (isTransfering)
		{
			m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_TRANSMITING, null);
		} else{
			// The amount is stored before validation; a later getPinBlock(int) only checks that it
			// is non-empty.
			m_amount = transMoney;

			if ( ! AFCharUtils.isMoneyStr(transMoney))
			{
				m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_PARAM, null);
			} else  {

				// The busy flag is set on the caller's thread before the worker starts, so a
				// second startPos is refused at once.
				isTransfering = true;
				m_swiperControllerListener.onWaitingForCardSwipe();
				//向蓝牙设备发送数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (m_blueManager != null) {
							isStartCSwipe = true;
							// stopAfterMills is passed as an int with no unit conversion; the
							// result is read in case 1014.
							resMap = m_blueManager.startCSwiper(3, m_amount, (int) stopAfterMills, m_transType);
							isStartCSwipe = false;

							AFCharUtils.showLogD(TAG, "startCSwiper end......");
							mHandler.sendEmptyMessage(1014);
						} else {
							AFCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
						}

					}
				}).start();
			}
		}
	}

	/**
	 * @Title: ::cancleSwipe
	 * @Description: 取消刷卡
	 * @return void
	 */
	public void cancleSwipe() {
		// While a worker is blocked in startCSwiper or the keypad PIN call, only a cancel is sent,
		// so the blocked call returns its own result; otherwise the full cancel runs.
		if (isStartCSwipe) {
			cancleTrade_onlySend();
		} else {
			cancleTrade();
		}

	}


	/**
	 * Synchronous. Returns an error code instead of calling the listener.
	 */
	public int importSessionKey(String key1, String key2, String mackey) {

		AFCharUtils.showLogD(TAG, "enter importSessionKey ......");

		if (!m_blueManager.isConnected())
		{
			return AF_ERRORCODE_NO_CONNECTED;
		} else if (isTransfering)
		{
			return AF_ERRORCODE_TRANSMITING;
		} else{
			byte[] wkEncrypt = null;
			byte[] wkEncrypt1 = null;
			byte[] wkEncrypt2 = null;
			byte[] wkEncrypt3 = null;
			int wkEncrypt1Len=0;
			int wkEncrypt2Len=0;
			int wkEncrypt3Len=0;

			if (key1 != null) {
				// Lengths count bytes as hex characters divided by two, so a 32-character key
				// gives 16 bytes.
				wkEncrypt1Len = key1.length()/2;
				wkEncrypt1 = AFCharUtils.hexString2ByteArray(key1);
			}

			if (key2 != null) {
				wkEncrypt2Len = key2.length()/2;
				wkEncrypt2 = AFCharUtils.hexString2ByteArray(key2);
			}
			if (mackey != null) {
				wkEncrypt3Len = mackey.length()/2;
				wkEncrypt3 = AFCharUtils.hexString2ByteArray(mackey);
			}

			// All three keys null or empty is rejected with AF_ERRORCODE_PARAM.
			if (wkEncrypt1Len == 0 && wkEncrypt2Len == 0 && wkEncrypt3Len == 0) {
				return AF_ERRORCODE_PARAM;

			} else {
				// Keys are packed in order key1, key2, mackey; with 16, 16 and 8 bytes the buffer
				// is 40 bytes and mackey starts at offset 32.
				int wkEncryptLen = wkEncrypt1Len+wkEncrypt2Len+wkEncrypt3Len;
				wkEncrypt = new byte[wkEncryptLen];



				if (wkEncrypt1Len != 0) {
					System.arraycopy(wkEncrypt1,0,wkEncrypt,0,wkEncrypt1Len);
				}

				if (wkEncrypt2Len != 0) {
					System.arraycopy(wkEncrypt2,0,wkEncrypt,wkEncrypt1Len,wkEncrypt2Len);
				}

				if (wkEncrypt3Len != 0) {
					System.arraycopy(wkEncrypt3,0,wkEncrypt,wkEncrypt1Len+wkEncrypt2Len,wkEncrypt3Len);
				}


				isTransfering = true;
				// The busy flag spans only the blocking load, so it is clear again before the
				// result is returned.
				boolean importSuccess =  m_blueManager.loadWorkKey(1, wkEncrypt, null);
				isTransfering = false;
				if (!importSuccess) {
					return AF_ERRORCODE_FAILED;
				} else {
					return AF_ERRORCODE_OK;
				}
			}
		}



	}







	/**
	 * Synchronous. The returned map always has "code" as a decimal string, plus "data" on success.
	 */
	public Map<String, String> getMac(String data)
	{
		AFCharUtils.showLogD(TAG, "enter getMac ......");

		Map<String, String> res = new HashMap<String, String>();
		if (!m_blueManager.isConnected()) {

			res.put("code", String.valueOf(AF_ERRORCODE_NO_CONNECTED));

		} else if (isTransfering) {

			res.put("code", String.valueOf(AF_ERRORCODE_TRANSMITING));


		} else if (data == null || data.length() == 0 || data.length() % 2 != 0) {

			// The data must be non-empty, even-length hex, so "0A1" is rejected here.
			res.put("code", String.valueOf(AF_ERRORCODE_PARAM));


		} else {

			byte[] wkEncrypt = null;
			wkEncrypt =  AFCharUtils.hexString2ByteArray(data);
			isTransfering = true;
			Map<String, String> obj = m_blueManager.calcMac(1, wkEncrypt,true);
			isTransfering = false;

			// dealMacTLV's map replaces the empty one, so status "0001" comes back as
			// AF_ERRORCODE_PARAM.
			res = dealMacTLV(obj);
		}

		return res;
	}


	/**
	 * Synchronous PIN block from supplied data. It uses the card type from an earlier read and
	 * passes its ordinal, so the order of AFCardType constants is part of the device protocol.
	 */
	public Map<String, String> getPinBlock(String data) {

		AFCharUtils.showLogD(TAG, "enter getPinBlock ......");

		Map<String, String> res = new HashMap<String, String>();
		if (!m_blueManager.isConnected()){
			res.put("code", String.valueOf(AF_ERRORCODE_NO_CONNECTED));

		} else if (isTransfering) {
			res.put("code", String.valueOf(AF_ERRORCODE_TRANSMITING));

		} else {
			// The data is turned into a hex string by AFPackageOrder and then into bytes for the
			// device.
			String pinBlockNoPan = AFPackageOrder.getPinBlockNoPan(data);


			isTransfering = true;
			Map<String, String> obj = m_blueManager.getPinBlock(AFCharUtils.hexString2ByteArray(pinBlockNoPan), m_cardType.ordinal());
			isTransfering = false;

			res = dealPinBlock(obj);
		}


		return res;
	}

	/**
	 * The empty-data check comes before the busy check; the result arrives through message 1028
	 * and onPBOCTwo.
	 */
	public void sendOnlineTransResult(final int online_result, final String online_data) {


		// compareTo returning 0 against "" is an empty-string test.
		if (online_data == null || "".compareTo(online_data) == 0) {
			m_swiperControllerListener.onPBOCTwo(AF_ERRORCODE_PARAM, null);

		} else if (isTransfering) {
			m_swiperControllerListener.onPBOCTwo(AF_ERRORCODE_TRANSMITING, null);

		} else {
			isTransfering = true;
			//向蓝牙设备发送数据
			new Thread(new Runnable() {
				@Override
				public void run() {
					resMap = m_blueManager.dealPBOCStandTrans_Two(online_result, online_data);
					mHandler.sendEmptyMessage(1028);
				}
			}).start();
		}
	}

	/**
	 * PIN entry happens on the device keypad. It is accepted only for transaction types 2 and 4
	 * and after an amount has been stored and a card detected. These failures report AF_ERRORCODE_NEED_SWIPER. The
	 * result arrives through message 1032.
	 */
	public void getPinBlock(int stopAfterMills) {
		AFCharUtils.showLogD(TAG, "enter getPinBlock ......");

		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_NO_CONNECTED, null);
			
		} else if (isTransfering) {
			m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_TRANSMITING, null);
			
		} else if (m_transType != 2 && m_transType != 4) {
			m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_NEED_SWIPER, null);
			
		} else if (m_amount == null || m_amount.length() == 0 || m_cardType == null) {
			m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_NEED_SWIPER, null);
			
		} else {

			isTransfering = true;
			//向蓝牙设备发送数据
			new Thread(new Runnable() {
				@Override
				public void run() {


					if (m_blueManager != null) {
						// isStartCSwipe is set during keypad entry so cancleSwipe sends only a
						// cancel and lets this call return with status "0006" or "0008".
						isStartCSwipe = true;
						// Passes the card type ordinal, the stored transaction type and the amount
						// kept by startPos.
						resMap = m_blueManager.getPinBlock(stopAfterMills, m_cardType.ordinal(), m_transType, m_amount);
						isStartCSwipe = false;

						mHandler.sendEmptyMessage(1032);
					} else {
						AFCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
					}
				}
			}).start();
		}
	}

	public void transSuccess(FinalPBOCListener finalPBOCListener) {
		AFCharUtils.showLogD(TAG, "enter finalPBOC ......");

		if (finalPBOCListener == null)
			AFCharUtils.showLogE(TAG, "finalPBOCListener is null");
		else {
			// Kept in a field because dealDisplayTransResult reports to it later on the handler
			// thread; a null listener is only logged.
			m_finalPBOCListener = finalPBOCListener;
			if (!m_blueManager.isConnected()) {
				m_finalPBOCListener.onError(AF_ERRORCODE_NO_CONNECTED, new String("设备未连接"));

			} else if (isTransfering) {
				m_finalPBOCListener.onError(AF_ERRORCODE_TRANSMITING, new String("正在通信中"));
			} else {
				isTransfering = true;
				//向蓝牙设备发送数据
				new Thread(new Runnable() {
					@Override
					public void run() {
						if (m_blueManager != null) {
							resMap = m_blueManager.displayTransResult();
							mHandler.sendEmptyMessage(1071);
						} else {
							AFCharUtils.showLogE(TAG, "finalPBOC... m_blueManager is null");
						}
					}
				}).start();
			}
		}
	}

	/**
	 * 接收蓝牙刷卡返回的数据，并处理
	 */
	private void dealOpenDevice(Map<String, String> res) {


		AFCharUtils.showLogD(TAG, "dealOpenDevice...");
		if (resMap == null) {

			AFCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_FAILED, null);
		} else {
			// Status mapping: "0001" failed, "0003" card number error, "0002" search timeout,
			// "0006" device cancel, "0008" app cancel; any other value continues as a detected
			// card.
			String code = res.get("0000");
			if ("0001".equals(code)) {
				m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_FAILED, null);
			} else if ("0003".equals(code)) {
				m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_READ_CARDNUMBER, null);
			} else if ("0002".equals(code)) {
				//超时
				m_swiperControllerListener.onReturnCardInfo(AF_TIMEOUTCODE_SEARCH_CARD, null);
			} else if ("0006".equals(code)) {
				//刷卡返回设备端取消
				m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_SWIPER_DEV_CANCLE, null);
			} else if ("0008".equals(code)) {
				//刷卡返回APP端取消
				m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_SWIPER_APP_CANCLE, null);
			} else {

				// One pending skip consumes exactly one successful result.
				if (isCancleTrade) {
					isCancleTrade = false;
				} else {
					/*****************************************处理刷卡流程开始*****************************************/
					String type = res.get("01");
					if (type != null) {
						// The first character of tag "01" selects the card: 2 IC (message 1025), 1
						// magnetic (1021), 3 contactless (1069). Case 1014 cleared isTransfering
						// just before, so the follow-up read is normally posted.
						if (type.charAt(0) == 2) {
							m_cardType = AFCardType.IC_CARD;
							if (!isTransfering) {
								mHandler.sendEmptyMessage(1025);
							}

						} else if (type.charAt(0) == 1) {
							m_cardType = AFCardType.MAGNETIC_CARD;
							if (!isTransfering) {
								mHandler.sendEmptyMessage(1021);
							}

						} else if (type.charAt(0) == 3) {
							m_cardType = AFCardType.RF_CARD;
							if (!isTransfering) {
								mHandler.sendEmptyMessage(1069);
							}
						} else {
							// 收到其他类型的卡
							m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_FAILED, null);
						}

						// Runs for every non-null type, including the unrecognized branch, passing
						// whatever m_cardType then holds.
						m_swiperControllerListener.onDetectedCard(m_cardType);
					}
					/*****************************************处理刷卡流程结束*****************************************/


					/*****************************************刷卡完后获取会话密钥开始*****************************************/

					String mackey = res.get("02");
					if (mackey != null) {
						// Tag "02" is stored in the static AFConstant.MACKey, which every
						// controller instance shares.
						AFConstant.MACKey = mackey;
					}

					/*****************************************刷卡完后获取会话密钥结束*****************************************/
				}
			}
		}


	}




	/**
	 * 处理获取卡号信息
	 *
	 */
	private Map<String, String> getTrackInfoTLV(Map<String, String> res) {

		// Returns null after reporting an error itself, or a map of card data; the caller only
		// reports the map.
		Map<String, String> lists = new HashMap<String, String>();
		AFCharUtils.showLogD(TAG, "getTrackInfoTLV...");

		String code = res.get("0000");
		if ("0001".equals(code)) {
			m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_FAILED, null);
			lists = null;
		} else if ("0002".equals(code)) {
			//超时
			m_swiperControllerListener.onReturnCardInfo(AF_TIMEOUTCODE_GET_TRACKINFO, null);
			lists = null;
		} else if ("0003".equals(code)) {
			m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_OPERATE_MSCARD, null);
			lists = null;
		} else {

			// "0005" is not an error: the app is told to insert the IC card and the type becomes
			// COMPOSITE_CARD, but the track data is still decoded and returned.
			if ("0005".equals(code)) {
				m_swiperControllerListener.onNeedInsertICCard();
				//磁条+IC卡
				m_cardType = AFCardType.COMPOSITE_CARD;
			}

			// Sub-status tag "01" must be absent or "00"; any other value fails the read.
			String errorCode = res.get("01");
			if (errorCode != null && !"00".equals(errorCode)) {
				m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_READ_CARDNUMBER, null);
				lists = null;
			} else {
				String cardNumber = res.get("05");
				if (cardNumber != null) {
					// Removes every uppercase 'F', e.g. "6222021234567890123F" becomes
					// "6222021234567890123".
					cardNumber = cardNumber.replaceAll("F", "");
					m_cardNumber = cardNumber;
					if (cardNumber == null) {
						m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_READ_CARDNUMBER, null);
						return null;
					} else {
						lists.put(AF_RETURN_MAP_KEY_CARDNUMBER, cardNumber);
					}
				}

				// Expiry (tag "06") is required; without it the whole read fails.
				String expired = res.get("06");
				if (expired != null) {
					lists.put(AF_RETURN_MAP_KEY_EXPIRED, expired);
				} else {
					m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_READ_CARDNUMBER, null);
					return null;
				}

				String needPin = res.get("08");
				// A tag "08" value of "00" or "FF" is reported as a track 2 error and the map is
				// dropped.
				if (needPin != null && ("00".equals(needPin) || "FF".equals(needPin))) {
					m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_READ_TRACK2, null);
					lists = null;
				} else {
					String track1 = res.get("09");
					if (track1 != null) {
						if (track1 == null || "00".equals(track1) || "FF".equals(track1)) {

						} else {

						}
					}

					// Track 2 is added only when non-empty; its length is the string's character
					// count, e.g. 37 characters gives "37".
					String track2 = res.get("0A");
					if (track2 != null) {
						if (track2.length() > 0) {
							lists.put(AF_RETURN_MAP_KEY_TRACK2, track2);
							lists.put(AF_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(track2.length()));
						}
					}

					String track3 = res.get("0B");
					if (track3 != null) {

						lists.put(AF_RETURN_MAP_KEY_TRACK3, track3);
						lists.put(AF_RETURN_MAP_KEY_TRACK3LENGTH, String.valueOf(track3.length()));

					}
					// Every successful magnetic read is marked as needing a PIN.
					lists.put(AF_RETURN_MAP_KEY_NEEDPIN, "01");
				}
			}
		}

		return lists;
	}


	private Map<String, String> dealMacTLV(Map<String, String> res) {

		AFCharUtils.showLogD(TAG, "dealMacTLV...");
		Map<String, String> lists = new HashMap<String, String>();


		// Unlike dealPinBlock, status "0001" maps to AF_ERRORCODE_PARAM here; any status other
		// than "0001" or "0002" is success with tag "01" as the data.
		String code = res.get("0000");
		if ("0001".equals(code)) {
			lists.put("code", String.valueOf(AF_ERRORCODE_PARAM));
		} else if ("0002".equals(code)) {
			//超时
			lists.put("code", String.valueOf(AF_TIMEOUTCODE_GET_MAC));
		} else {

			lists.put("code", String.valueOf(AF_ERRORCODE_OK));
			lists.put("data", res.get("01"));
		}



		return lists;
	}

	private Map<String, String> dealPinBlock(Map<String, String> res) {

		AFCharUtils.showLogD(TAG, "dealPinBlock...");
		Map<String, String> lists = new HashMap<String, String>();


		// Same pattern as dealMacTLV, but "0001" maps to AF_ERRORCODE_FAILED and the timeout code
		// is GET_PINBLOCK.
		String code = res.get("0000");
		if ("0001".equals(code)) {
			lists.put("code", String.valueOf(AF_ERRORCODE_FAILED));
		} else if ("0002".equals(code)) {
			//超时
			lists.put("code", String.valueOf(AF_TIMEOUTCODE_GET_PINBLOCK));
		} else {

			lists.put("code", String.valueOf(AF_ERRORCODE_OK));
			lists.put("data", res.get("01"));
		}



		return lists;
	}



	/*********************************************************************
	 *
	 *
	 *
	 * PINBLOCK
	 *
	 *
	 *
	 *********************************************************************/

	private void dealPinBlockForListener(Map<String, String> res) {

		AFCharUtils.showLogD(TAG, "dealPinBlockForListener...");

		if (res == null) {
			m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_FAILED, null);
		} else {

			HashMap<String, String> lists = new HashMap<String, String>();


			// Maps the keypad status: "0001" failed, "0002" timeout, "0006" device cancel, "0008"
			// app cancel.
			String code = res.get("0000");
			if ("0001".equals(code)) {
				m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_FAILED, null);
			} else if ("0002".equals(code)) {
				//超时
				m_swiperControllerListener.onReturnPinBlock(AF_TIMEOUTCODE_GET_PINBLOCK_FROM_KB, null);
			} else if ("0006".equals(code)) {
				//取消
				m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_GETPINBLOCK_DEV_CANCLE, null);
			} else if ("0008".equals(code)) {
				//取消
				m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_GETPINBLOCK_APP_CANCLE, null);
			} else {

				// Success still needs tag "01"; without it the result is a failure.
				String pinblock = res.get("01");
				if (pinblock == null) {
					m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_FAILED, null);

				}else {
					lists.put(AF_RETURN_MAP_KEY_PINBLOCK, pinblock);

					m_swiperControllerListener.onReturnPinBlock(AF_ERRORCODE_OK, lists);
				}
			}
		}
	}

	private void dealPBOCTransTwoTLV(Map<String, String> res) {

		AFCharUtils.showLogD(TAG, "dealPBOCTransTwoTLV...");

		// Same status codes as the first stage; after them the result needs a non-empty
		// "cardReturn" entry.
		String code = res.get("0000");
		if ("0001".equals(code)) {
			m_swiperControllerListener.onPBOCTwo(AF_ERRORCODE_FAILED, "");
		} else if ("0002".equals(code)) {
			//超时
			m_swiperControllerListener.onPBOCTwo(AF_TIMEOUTCODE_PBOCTRANS, "");
		} else if ("0003".equals(code)) {
			//刷卡错误
			m_swiperControllerListener.onPBOCTwo(AF_ERRORCODE_OPERATE_ICCARD, "");
		} else {

			String cardReturn = res.get("cardReturn");
			if (cardReturn==null || cardReturn.length() == 0) {
				m_swiperControllerListener.onPBOCTwo(AF_ERRORCODE_NO_RECEIVE_DATA, "");
			} else {
				// DF75 "01" reports 1 and "02" or "04" report 2, each with cardReturn; "05" gives
				// service not allowed, and other values give the exception code.
				String df75 = res.get("DF75");
				if (df75 != null) {
					if (df75.equals("01"))
					{
						m_swiperControllerListener.onPBOCTwo(1, cardReturn);
					} else if (df75.equals("02"))
					{

						m_swiperControllerListener.onPBOCTwo(2, cardReturn);
					} else if (df75.equals("04"))
					{

						m_swiperControllerListener.onPBOCTwo(2, cardReturn);
					} else if (df75.equals("05")) //交易服务不允许
					{
						m_swiperControllerListener.onPBOCTwo(AF_ERRORCODE_TRANS_SERVICE_NOTALLOW, "");
					} else //交易异常
					{
						m_swiperControllerListener.onPBOCTwo(AF_ERRORCODE_TRANS_EXCEPTION, "");
					}
				}
			}
		}
	}


	/*********************************************************************
	 *
	 *
	 *
	 * TLV处理信息
	 *
	 *
	 *
	 *********************************************************************/

	private Map<String, String> dealPBOCTransTLV(Map<String, String> res) {

		AFCharUtils.showLogD(TAG, "dealPBOCTransTLV...");

		Map<String, String> lists = new HashMap<String, String>();

		// Returns null after reporting an error itself, or the decoded card map.
		String code = res.get("0000");
		if ("0001".equals(code)) {
			m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_FAILED, null);
			lists = null;
		} else if ("0002".equals(code)) {
			//超时
			m_swiperControllerListener.onReturnCardInfo(AF_TIMEOUTCODE_PBOCTRANS, null);
			lists = null;
		} else if ("0003".equals(code)) {
			//刷卡错误
			m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_OPERATE_ICCARD, null);
			lists = null;
		} else {

			// Tag "57" becomes TRACK2 and is required: without it the read fails with
			// AF_ERRORCODE_READ_TRACK2.
			String region_57_Str = res.get("57");
			String region_55_Str = "";
			

			if (region_57_Str != null) {
				lists.put(AF_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(region_57_Str.length()));
				lists.put(AF_RETURN_MAP_KEY_TRACK2, region_57_Str);

				String cardNumber = res.get("5A");
				if (cardNumber != null) {
					// The card number from tag "5A" has every 'F' removed; if nothing is left, the
					// read fails.
					cardNumber = cardNumber.replaceAll("F", "");
					m_cardNumber = cardNumber;
					if (cardNumber == null || "".equals(cardNumber)) {
						m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_READ_CARDNUMBER, null);
						return null;
					} else {
						lists.put(AF_RETURN_MAP_KEY_CARDNUMBER, cardNumber);
					}
				}

				// Missing or empty sequence number (tag "5F34") and expiry (tag "5F24") both
				// default to "00" rather than failing.
				String seqNum = res.get("5F34");
				if (seqNum != null && !"".equals(seqNum)) {
					lists.put(AF_RETURN_MAP_KEY_CRDSQN, seqNum);
				} else {
					lists.put(AF_RETURN_MAP_KEY_CRDSQN, "00");
				}

				String expired = res.get("5F24");
				if (expired != null && !"".equals(expired)) {
					lists.put(AF_RETURN_MAP_KEY_EXPIRED, expired);
				} else {
					lists.put(AF_RETURN_MAP_KEY_EXPIRED, "00");
				}

				// DF75 "09" means a PIN is needed and "03" means none; "02" is refused, "05" not
				// allowed, and other values an exception. Without DF75 the map is returned with no
				// ICDATA or NEEDPIN.
				String control = res.get("DF75");
				if (control != null) {
					if ("09".equals(control)) //IC卡有密码
					{
						region_55_Str = res.get("55");
						AFCharUtils.showLogD(TAG, "region_55_Str length::"+(region_55_Str == null ? 0 : region_55_Str.length()));

						lists.put(AF_RETURN_MAP_KEY_ICDATA, region_55_Str);

						lists.put(AF_RETURN_MAP_KEY_NEEDPIN, "01");
					} else if ("03".equals(control))//IC卡无密码
					{
						region_55_Str = res.get("55");
						AFCharUtils.showLogD(TAG, "region_55_Str length::"+(region_55_Str == null ? 0 : region_55_Str.length()));

						// For "03" the tag "55" data goes through hex decoding and
						// ByteToCharArray, while the "09" branch stores the string as received.
						lists.put(AF_RETURN_MAP_KEY_ICDATA,new String(AFCharUtils.ByteToCharArray(AFCharUtils.hexString2ByteArray(region_55_Str))));

						lists.put(AF_RETURN_MAP_KEY_NEEDPIN, "00");
					} else if ("02".equals(control))//交易被拒绝
					{
						m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_TRANS_REFUSE, null);
						return null;
					} else if ("05".equals(control))//交易服务不允许
					{
						m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_TRANS_SERVICE_NOTALLOW, null);
						return null;
					} else //交易异常
					{
						m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_TRANS_EXCEPTION, null);
						return null;
					}
				}
			} else {
				m_swiperControllerListener.onReturnCardInfo(AF_ERRORCODE_READ_TRACK2, null);
				return null;
			}
		}


		return lists;
	}








	/** 发送取消支付 */
	private void cancleTrade() {
		// Posted to the handler so the blocking cancel is started from the handler thread, like
		// the other device calls.
		mHandler.sendEmptyMessage(1065);
	}

	private void cancleTrade_onlySend() {
		mHandler.sendEmptyMessage(1066);

	}


	private void dealDisplayTransResult(Map<String, String> res) {

		AFCharUtils.showLogD(TAG, "dealDisplayTransResult...");
		if (resMap == null) {

			AFCharUtils.showLogD(TAG, "dealDisplayTransResult...resMap is null");
			m_finalPBOCListener.onError(AF_ERRORCODE_FAILED, new String("通用错误"));
		} else {
			// Only "0001" counts as failure; any other status, or none, ends in onPBOCStopSuccess.
			String code = res.get("0000");
			if ("0001".equals(code)) {
				m_finalPBOCListener.onError(AF_ERRORCODE_FAILED, new String("通用错误"));
			} else {
				m_finalPBOCListener.onPBOCStopSuccess();
			}
		}


	}


	/**
	 * Converts TLV entries to a map keyed by the tag's hex text. A null list gives null, and a
	 * repeated tag keeps the last value.
	 */
	private Map<String, String> list2Map(ArrayList<TLVModel> lists, int state /*0：String;  1：byte[] */) {
		if(lists==null) {
			return null;
		}

		Map<String, String> map = new HashMap<String, String>();


		int size = lists.size();
		for (int i=0; i<size; i++) {
			TLVModel vt = lists.get(i);

			int tLen = vt.getTLen();
			char tag1 = vt.getTag();
			char tag2 = vt.getTag2();
			int len = vt.getLen();
			String value = "";

			// State 0 hex-decodes the value into a String, 1 also passes it through
			// ByteToCharArray, and any other state keeps the hex text as it is.
			if (state == 0) {
				value = new String(AFCharUtils.hexString2ByteArray(vt.getValue()));
			} else if (state == 1) {
				value = new String(AFCharUtils.ByteToCharArray(AFCharUtils.hexString2ByteArray(vt.getValue())));

			} else {
				value = vt.getValue();
			}

			AFCharUtils.showLogD(TAG, "tLen::"+tLen+">>>T::"+Integer.toHexString(tag1)+">>>T2::"+Integer.toHexString(tag2)+">>>L::"+len);


			// One- and two-byte tags are turned into hex keys; entries with any other tag length
			// are skipped.
			if (tLen == 1) {
				map.put(AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray(tag1+"")), value);
			} else if (tLen == 2) {
				map.put(AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray(""+tag1+tag2)), value);
			}
		}
		return map;
	}

	/**
	 * The type of the last detected card, or null before any card has been read.
	 */
	public AFCardType getCardType() {
		return m_cardType;
	}
}
