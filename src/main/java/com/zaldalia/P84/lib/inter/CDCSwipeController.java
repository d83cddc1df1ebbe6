/*
 * Wraps a Bluetooth card-reader terminal behind one controller. Public methods first check that a
 * device is connected and idle, then run a blocking BlueManager command on a new thread or
 * AsyncTask. Replies come back as maps keyed by tag strings, with the status under "0000", and are
 * posted to one of two Handlers that call the DCSwiperControllerListener or a per-call BackSuess.
 * A card read follows a fixed order: startSwiper detects the card kind into status,
 * startPBOCReadCipherData reads data for that kind and sets m_cardType, and getPinBlock or
 * encryptPin then rely on that card type. The isTransfering flag, shared by every worker, is the
 * busy guard that checkPOSStatus enforces, while checkRefresh, sendData and check21 also call a
 * web service through ServiceImp and cache results with SharedFile.
 */
package com.zaldalia.P84.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.zaldalia.P84.lib.WebAPI.ServiceImp;
import com.zaldalia.P84.lib.bluetooth4.DcBleDevice;
import com.zaldalia.P84.lib.model.BlueManager;
import com.zaldalia.P84.lib.model.UpGradeEntity;
import com.zaldalia.P84.lib.util.DCCharUtils;
import com.zaldalia.P84.lib.util.DCPackageOrder;
import com.zaldalia.P84.lib.util.DcConstant;
import com.zaldalia.P84.lib.util.Global;
import com.zaldalia.P84.lib.util.RIDaidrequest;
import com.zaldalia.P84.lib.util.SharedFile;
import com.zaldalia.P84.lib.xingzhe.interf.BackSuess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps per-session state (scanned devices, last raw reply, card type, amount, transaction type)
 * in fields, so one instance serves one reader at a time and must be created on a thread with a
 * Looper, because both Handlers below bind to the constructing thread.
 */
public class CDCSwipeController{

	private static final String TAG = "CDCSwipeController";
	

	/**
	 * Status codes passed to onError; DCSWIPER_ERROR_FAILED is also the failure value returned by
	 * getBatteryStatus and is never forwarded to the listener by errorHandler.
	 */
	public static final int DCSWIPER_ERROR_OK = 0x00000000;
	public static final int DCSWIPER_ERROR_FAILED = 0x00002711;
	/**
	 * existence is both a message code handled by mHandler and the error code the listener
	 * receives when checkError sees status "0008".
	 */
	public static final int DCSWIPER_strOrByte_FAILED = 9071;
	/**
	 * STATENEEDICCARD is used as an mHandler message code, posted by checkError for status "0005".
	 */
	public static final int existence = 9070;
	public static final int STATENEEDICCARD =1069;

	/**
	 * Card-read error codes, sent directly to the listener by the TLV parsers or through
	 * errorHandler by checkError and the parameter checks.
	 */
	public static final int DCSWIPER_ERROR_READ_CARDNUMBER  = 1002;
	public static final int DCSWIPER_ERROR_READ_TRACK1 		= 1003;
	public static final int DCSWIPER_ERROR_READ_TRACK2 		= 1004;
	public static final int DCSWIPER_ERROR_READ_TRACK3 		= 1005;
	public static final int DCSWIPER_ERROR_SWIPER_IC  		= 1006;
	public static final int DCSWIPER_ERROR_TRANSMITING        = 1007;
	public static final int DCSWIPER_ERROR_OPERATE_CARD       = 1008;
	public static final int DCSWIPER_ERROR_PARAM              = 1009;
	public static final int DCSWIPER_ERROR_NEED_SWIPER        = 1010;




	/**
	 * Reported by startScan and connectDevice when the Bluetooth adapter exists but is switched
	 * off.
	 */
	public static final int DCSWIPER_ERROR_BLT_SERVICE_DONT_USE = 2003;


	



	// POS return error code
	public static final int DCSWIPER_ERROR_TRANS_REFUSE    = 2000;
	public static final int DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW        = 2001;
	
	public static final int DCSWIPER_ERROR_TRANS_EXCEPTION        = 2002;

	public static final int DCSWIPER_ERROR_conErr = 2007;





	
	/**
	 * Keys of the maps handed to onReturnCardInfo and onReturnDeviceInfo; the parsers translate
	 * the reader's tag keys into these names.
	 */
	public static final String DCSWIPER_RETURN_MAP_KEY_CARDNUMBER  = "CARDNUMBER";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH  = "TRACK2LENGTH";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK2 = "TRACK2";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH = "TRACK3LENGTH";
	public static final String DCSWIPER_RETURN_MAP_KEY_TRACK3 = "TRACK3";
	public static final String DCSWIPER_RETURN_MAP_KEY_EXPIRED = "EXPIRED";
	public static final String DCSWIPER_RETURN_MAP_KEY_RANDOM = "RANDOM";


	public static final String DCSWIPER_RETURN_MAP_KEY_NEEDPIN = "NEEDPIN";//0：不要密码 1： 要密码


	public static final String DCSWIPER_RETURN_MAP_KEY_ICDATA = "ICDATA";
	public static final String DCSWIPER_RETURN_MAP_KEY_CRDSQN = "CRDSQN";
	public static final String DCSWIPER_RETURN_MAP_KEY_PASS = "PASSWORD";
	public static final String DCSWIPER_RETURN_MAP_KEY_ICCARDFLAG = "ICCARDFLAG";

	public static final String DCSWIPER_RETURN_MAP_KEY_CRADTYPE = "CRADTYPE";
	public static final String DCSWIPER_RETURN_MAP_KEY_KSN = "KSN";
	public static final String DCSWIPER_RETURN_MAP_KEY_TERMINALSN = "TERMINALSN";
	public static final String DCSWIPER_RETURN_MAP_KEY_POSTYPE = "POSTYPE";
	/**
	 * TAG59 is added to the raw reply by startPBOCReadCipherData from get59, and both parsers copy
	 * it into the returned map, using "" when it is empty.
	 */
	public static final String DCSWIPER_RETURN_MAP_KEY_TAG59 = "TAG59";
	//获取电量
	public static final String DCSWIPER_RETURN_MAP_KEY_BATTERY = "BATTERY";
	public static final String DCSWIPER_RETURN_MAP_KEY_VERSION = "VERSION";
	/**
	 * Values returned by getBatteryStatus; with a level of 2 or more it gives BATTERYNORMAL, 1
	 * gives BATTERYLOW, and anything below 1 gives BATTERYVLOW.
	 */
	private final int BATTERYNORMAL = 1;
	private final int BATTERYLOW = 0;
	private final int BATTERYVLOW = -1;

	// 内部变量
	private Context m_ctx = null;
	// 回调接口
	private DCSwiperControllerListener m_swiperControllerListener = null;


	/**
	 * Owns the Bluetooth link and every device command; resetSwiperController sets it to null,
	 * after which isConnected reports false and checkPOSStatus blocks the guarded commands.
	 */
	private BlueManager m_blueManager = null;
	/**
	 * Taken from BluetoothAdapter.getDefaultAdapter, which is null on hardware without Bluetooth;
	 * startScan then does nothing.
	 */
	private BluetoothAdapter m_bluetoothAdapter = null;
	/**
	 * Holds a copy of BlueManager's device list, rebuilt by changeList on each scan update and
	 * passed to onDeviceListRefresh.
	 */
	private List<DcBleDevice> list = new ArrayList<DcBleDevice>();
	/**
	 * Last raw reply of a card or PIN command; a worker thread writes it before posting a message,
	 * and mHandler reads it when that message arrives.
	 */
	private Map<String, String> resMap = null;
	private Map<String, String> cardInfos = null;
	/**
	 * Built by getDeviceInfo on its worker thread and read by mHandler when message 1065 is
	 * handled.
	 */
	private Map<String, String> returnDevinfos = null;

	/**
	 * Busy flag: set before each blocking device call and cleared afterwards, in finally blocks,
	 * in errorHandler and in several mHandler cases. checkPOSStatus refuses new commands while it
	 * is true.
	 */
	private boolean isTransfering = false;// 判断目前是否在传输命令
	/**
	 * Set only through setSwiperParameters type 1; getPinBlock accepts only 0x02 or 0x04, and it
	 * is passed to the swipe and PBOC commands.
	 */
	private int m_transType = 0x00;
	private String m_amount = "";
	/**
	 * 0x01 means a magnetic stripe card, 0x02 a contactless chip card and 0x03 a contact chip
	 * card, set when the card data message is handled; 0x00 means no card has been read yet, so
	 * PIN methods report DCSWIPER_ERROR_NEED_SWIPER.
	 */
	private char m_cardType = 0x00;
	private String m_cardNumber = "";
	private RIDaidrequest riDaidrequest;
	/**
	 * Result carried from a worker thread to the BackSuess callback for calcMac (8072) and the
	 * second IC write (8073); both clear it before starting.
	 */
	private String macBackData = "";
	/**
	 * Polled by setRID and setAID before each entry; setting it to true stops the import at the
	 * next entry, posts 1071 and resets it to false.
	 */
	public boolean iscancel = false;
	/**
	 * One-shot callback for the latest cancel, display, MAC or second IC write call; each of those
	 * methods replaces it, so only the most recent caller is notified.
	 */
	private BackSuess backSuess;

	/**
	 * 蓝牙状态监听
	 */
	private BlueStateListener listener = new BlueStateListener() {
		// Turns BlueManager scan and connection callbacks into mHandler messages, so the listener
		// is always called on the Handler's thread. A scan state of 1 rebuilds list before posting
		// 1063, so onDeviceListRefresh sees the current devices.
		@Override
		public void scanDeviceState(int state, DcBleDevice device) {

			DCCharUtils.showLogD(TAG, "state::" + state);
			if (state == 1) {
				// 扫描中
				changeList();
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1063);
				}
			} else if (state == 0) {
				// 扫描结束
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1064);
				}
			}
		}

		@Override
		public void conDeviceState(int state, DcBleDevice device) {
			DCCharUtils.showLogD(TAG, "state::" + state);
			if (state == 0) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1002);
				}
			} else if (state == 1) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1001);
				}
			} else {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1004);
				}
			}
		}

		@Override
		public void deviceNoConnect() {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(1003);
			}
		}
	};



	/**
	 * Card kind found by dealOpenDevice: 1 stripe, 2 contactless, 3 contact, 0 none or cancelled.
	 * startSwiper resets it to -1, and startPBOCReadCipherData reads it to choose a command.
	 */
	int status = -1;// 监听状态
	/**
	 * Main dispatcher: workers post message codes here, and each case calls the matching listener
	 * or BackSuess method on the Handler's thread. Cases that finish a transfer also clear
	 * isTransfering.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// onWaitingForDevice is skipped for status 0, which covers a cancelled or unrecognised
			// card as well as a failed open command.
			case 2001:// 寻卡成功
				DCCharUtils.showLogD(TAG, "STATE_openCard_SUCCESS");
				if (m_swiperControllerListener != null) {
					if (status != 0) {
						m_swiperControllerListener
								.onWaitingForDevice(status);
					}

				}
				break;
			case STATENEEDICCARD:
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onNeedInsertICCard();
				}
				break;
			case 1071:// 点击取消
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onPressCancelKey();
				}
				break;
			case 1068: // 超时
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onTimeout();
				}
				break;
			case 1067:// 检测到卡片
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onDetectedCard();
				}
				break;
			case 1001:// 已连接
				DCCharUtils.showLogD(TAG, "STATE_CONNECT_SUCCESS...");
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onDeviceConnected();
				}
				break;
			case 1002:// 连接失败
				isTransfering = false;
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onDeviceConnectedFailed();
				}
				break;
			case 1004:// 连接断开
				isTransfering = false;
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_DISCONNECTED");
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onDeviceDisconnected();
				}
				break;
			case 1003:// 未连接
				isTransfering = false;
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onError(2005);
				}
				break;
			case 1063://蓝牙扫描中
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_SUCCESS");
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onDeviceListRefresh(list);
				}
				break;
			case 1064://蓝牙扫描完成
				DCCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_OVER");
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onDeviceScanStopped();
				}
				break;
			// Parses the stripe reply in resMap; when parsing fails the parser has already
			// reported the error, so nothing more is sent here.
			case 1022: //刷磁条卡创建交易，返回数据
				isTransfering = false;
				cardInfos = getTrackInfoTLV(resMap);
				if (cardInfos != null) {
					m_cardType = 0x01;// 将刷卡操作的卡片类型设置为磁条卡
					cardInfos.put("CRADTYPE", "1");
					cardInfos.put("ICCARDFLAG", "1");

					if (m_swiperControllerListener != null) {
						m_swiperControllerListener.onReturnCardInfo(cardInfos);
					}
				}
				break;
			// Unlike the other cases, this calls the listener without a null check, so a listener
			// must be set before getDeviceInfo is used.
			case 1065: //获取设备信息成功
				m_swiperControllerListener.onReturnDeviceInfo(returnDevinfos);
				break;
			case 1032: //输入密码
				isTransfering = false;
				dealPinBlockForListener(resMap);
				break;
			// Contactless and contact chip replies share dealPBOCTransTLV and differ only in
			// m_cardType and the ICCARDFLAG value ("2" and "3"), while stripe cards use "1".
			case 1026: //刷非接ic卡创建交易，返回数据
				isTransfering = false;
				cardInfos = dealPBOCTransTLV(resMap);
				if (cardInfos != null) {
					m_cardType = 0x02;
					cardInfos.put("CRADTYPE", "0");
					cardInfos.put("ICCARDFLAG", "2");

					if (m_swiperControllerListener != null) {
						m_swiperControllerListener.onReturnCardInfo(cardInfos);
					}
				}
				break;
			case 1070: //刷接触ic卡创建交易，返回数据
				isTransfering = false;
				cardInfos = dealPBOCTransTLV(resMap);
				if (cardInfos != null) {
					m_cardType = 0x03;
					cardInfos.put("CRADTYPE", "0");
					cardInfos.put("ICCARDFLAG", "3");

					if (m_swiperControllerListener != null) {
						m_swiperControllerListener.onReturnCardInfo(cardInfos);
					}
				}
				break;
			// Reached after setRID, setAID or importWorkingKey complete; it calls the
			// RIDaidrequest stored by the most recent of those calls.
			case 1072:
				DCCharUtils.showLogD("CDCSwipeController","导入aid或者rid成功,或者导入秘钥成功");
				riDaidrequest.getRequest();
				break;
			// The BackSuess cases read macBackData, which the worker thread set before posting;
			// the display and cancel results pass an empty string.
			case 8072: //计算mac
				DCCharUtils.showLogD("CDCSwipeController","计算mac成功");
				backSuess.onSuccess(macBackData);
				break;
			case 8073://ic二次会写成功
				DCCharUtils.showLogD("CDCSwipeController","ic二次会写成功");
				backSuess.onSuccess(macBackData);
				break;
			case 8075: //屏显成功
				DCCharUtils.showLogD("CDCSwipeController","屏显成功");
				backSuess.onSuccess("");
				break;
			case 8074: //取消成功
				DCCharUtils.showLogD("CDCSwipeController","取消成功");
				backSuess.onSuccess("");
				break;
			case existence: //已存在
				if (m_swiperControllerListener != null) {
					m_swiperControllerListener.onError(existence);
				}
				break;
			}
		}
	};

	/**
	 * Error path: forwards every code except DCSWIPER_ERROR_FAILED to onError, and clears the busy
	 * flag for every code except DCSWIPER_ERROR_TRANSMITING, so a rejected second command does not
	 * release the transfer still in progress.
	 */
	private Handler errorHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (m_swiperControllerListener != null) {
				if (DCSWIPER_ERROR_FAILED != msg.what) {
					m_swiperControllerListener.onError(msg.what);
				}
			}
			if (msg.what != DCSWIPER_ERROR_TRANSMITING) {
				isTransfering = false;
			}
		}

	};

	// 构造函数
	public CDCSwipeController(Context m_ctx) {
		// BlueManager is created with the BlueStateListener above, so scan and connection events
		// start flowing into mHandler right away.
		this.m_ctx = m_ctx;
		m_blueManager = BlueManager.creatBlueManager(m_ctx, listener);
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * 设置swiper回调参数
	 * 
	 * @param swiperControllerListener
	 *            回调接口
	 */
	public void setM_swiperControllerListener(
			DCSwiperControllerListener swiperControllerListener) {
		this.m_swiperControllerListener = swiperControllerListener;
	}

	/**
	 * 重置设备，仅在对象被销毁前调用
	 */
	public void resetSwiperController() {
		// Clears the card session and releases BlueManager. Afterwards m_blueManager is null, so
		// this must be the last call on the instance; connectDevice and startScan would otherwise
		// dereference null fields.
		isTransfering = false;
		list.clear();
		resMap = null;
		cardInfos = null;
		m_transType = 0x00;
		m_amount = "";
		m_cardType = 0x00;
		m_cardNumber = "";
		m_blueManager.onDestroy();
		m_bluetoothAdapter = null;
		m_blueManager = null;
		m_ctx = null;
	}

	/**
	 * 开始搜索设备
	 */
	public void startScan(String[] devicenames, long timeout) {
		// timeout is in seconds and is turned into milliseconds, for example 10 becomes 10000. A
		// null or empty name array sends a null filter instead of an empty list, and
		// onDeviceScanning is called before discovery starts.
		DCCharUtils.showLogD(TAG, "enter startScan ......");
		if (m_bluetoothAdapter != null) {
			if (!m_bluetoothAdapter.isEnabled()) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
			} else {
				List<String> names = null;
				if (devicenames != null && devicenames.length != 0) {
					names = new ArrayList<String>();
					for (int i = 0; i < devicenames.length; i++) {
						names.add(devicenames[i]);
					}
				}
				m_swiperControllerListener.onDeviceScanning();
				m_blueManager.setNameFilter(names);
				m_blueManager.startDiscovery(timeout*1000);
			}
		}
	}

	/**
	 * Safe to call after reset because of the null check; scan completion is reported later
	 * through message 1064.
	 */
	public void stopScan(){
		DCCharUtils.showLogD(TAG, "enter stopScan ......");
		if(m_blueManager != null){
			m_blueManager.stopDiscovery();
		}
	}

	/**
	 * 设备连接
	 * 
	 * @param deviceName
	 * @param timeout
	 */
	public void connectDevice(String deviceName, long timeout)  {
		// timeout is in seconds, as in startScan. The outcome arrives asynchronously through
		// conDeviceState as message 1001, 1002 or 1004.
		DCCharUtils.showLogD(TAG, "enter connectDevice ......");
		if (!m_bluetoothAdapter.isEnabled()) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
		} else {
			m_blueManager.startConnect(deviceName, timeout*1000);
		}
	}

	/**
	 * 断开设备
	 */
	public void disconnectDevice()  {
		DCCharUtils.showLogD(TAG, "enter disconnectDevice ......");
		if (m_blueManager != null) {
			m_blueManager.disconnectDevice();
		}
	}

	/**
	 * 取消操作
	 */
	public void cancelTrans(BackSuess backSuess)  {
		// Error 2005 is reported at once when the device is not connected, without going through
		// checkPOSStatus, so a cancel is sent even while another command holds isTransfering.
		// deleteRun is called before cancelTrans, and a "0000" reply posts 8074, which calls
		// backSuess.onSuccess("").
		this.backSuess = backSuess;
		if (m_blueManager != null) {
			if (!m_blueManager.isConnected()) {
				m_swiperControllerListener.onError(2005);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						m_blueManager.deleteRun();
						isTransfering = true;
						Map<String, String> resMap = m_blueManager
								.cancelTrans();
						isTransfering = false;
						if (resMap == null) {
							DCCharUtils.showLogD(TAG,
									"getDeviceInfo...resMap is null");
							errorHandler
									.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
						} else {
							String error = resMap.get("0000");
							if (checkError(error)) {
								mHandler.sendEmptyMessage(8074);
							}
						}
					}
				}).start();
			}
		}
	}


	/**
	 * 取消操作
	 */
	public void cancelOperation(BackSuess backSuess)  {
		// Performs the same steps as cancelTrans (deleteRun, then the cancel command, then message
		// 8074) and stores its own BackSuess for the result.
		this.backSuess = backSuess;
		if (m_blueManager != null) {
			if (!m_blueManager.isConnected()) {
				m_swiperControllerListener.onError(2005);
			} else {
				new Thread(new Runnable() {
					@Override
					public void run() {
						m_blueManager.deleteRun();
						isTransfering = true;
						Map<String, String> resMap = m_blueManager
								.cancelTrans();
						isTransfering = false;
						if (resMap == null) {
							DCCharUtils.showLogD(TAG,
									"getDeviceInfo...resMap is null");
							errorHandler
									.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
						} else {
							String error = resMap.get("0000");
							if (checkError(error)) {
								mHandler.sendEmptyMessage(8074);
							}
						}
					}
				}).start();
			}
		}
	}
	
	/**
	 * 判断设备是否连接
	 * 
	 * @return  结果  true 已连接 false 未连接
	 */
	public boolean isConnected()
	{
		// Reports false both when the link is down and after resetSwiperController has released
		// the manager.
		boolean bOK = false;
		if (m_blueManager != null) {
			bOK = m_blueManager.isConnected();
		}
		return bOK;
		
	}

	/**
	 * 获取设备信息
	 */
	public void getDeviceInfo()  {
		// On a "0000" reply it waits 500 ms, then copies tags "06", "07" and "08" into the KSN,
		// VERSION and POSTYPE entries of returnDevinfos before posting 1065. Other status codes
		// are reported by checkError.
		DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
		if (checkPOSStatus())
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				isTransfering = true;
				Map<String, String> resMap = m_blueManager.getDeviceInfo();
				isTransfering = false;
				if (resMap == null) {
					DCCharUtils.showLogD(TAG,
							"getDeviceInfo...resMap is null");
					errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
				} else {
					String error = resMap.get("0000");
					if (checkError(error)) {
						SystemClock.sleep(500);
						returnDevinfos = new HashMap<String, String>();
						returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_KSN, resMap.get("06"));
						returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_VERSION, resMap.get("07"));
						returnDevinfos.put(DCSWIPER_RETURN_MAP_KEY_POSTYPE, resMap.get("08"));
						mHandler.sendEmptyMessage(1065);
					}
				}
			}
		}).start();
	}

	/**
	 * Synchronous helper for get59 and check21: returns the raw device-info map on "0000" and null
	 * otherwise. On a null reply it calls onError directly on the calling thread, not through a
	 * Handler.
	 */
	private Map<String,String> getDeviceInfoData() {
			DCCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
			Map<String, String> resMap = m_blueManager.getDeviceInfo();
			if (resMap == null) {
				DCCharUtils.showLogD(TAG,
						"getDeviceInfo...resMap is null");
				m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
			} else {
				String error = resMap.get("0000");
				if (checkError(error)) {
					return resMap;
				} else {
					resMap = null;
				}
			}
			return resMap;
	}

	/**
	 * 获取电池状态
	 * @return 1            电池电量>=2格
	 * 0                        2格>电池电量>0格
	 * -1                         电池电量=0格
	 */
	public int getBatteryStatus()  {
		// Runs synchronously on the caller's thread and returns a level, not a listener callback.
		// Tag "01" is read from its third character on as hex; for example "0103" gives "03" = 3,
		// which returns BATTERYNORMAL, and "0101" gives 1, which returns BATTERYLOW. Any exception
		// or non-"0000" status returns DCSWIPER_ERROR_FAILED.
		DCCharUtils.showLogD(TAG, "enter getBatteryStatus ......");
		if (!checkPOSStatus()){
			try {
				isTransfering = true;
				Map<String, String> resMap = m_blueManager.getBatteryStatus();
				isTransfering = false;
				if (resMap == null) {
					DCCharUtils.showLogD(TAG,
							"getBatteryStatus...resMap is null");
					m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
				} else {
					String error = resMap.get("0000");
					if (checkError(error)) {
						Map<String, String> returnBattery = new HashMap<>();
						returnBattery.put(DCSWIPER_RETURN_MAP_KEY_BATTERY,
								resMap.get("01"));
						String batterytype = resMap.get("01").substring(2,resMap.get("01").length());
						int type = Integer.parseInt(batterytype, 16);
						if(type >= 2){
							return BATTERYNORMAL;
						}else if(1<= type && type < 2){
							return BATTERYLOW;
						}else{
							return BATTERYVLOW;
						}

					} else {
						return DCSWIPER_ERROR_FAILED;
					}
				}
			}catch (Exception e){
				isTransfering = false;
				DCCharUtils.showLogE(TAG,e.getMessage());
			}
		}
		return DCSWIPER_ERROR_FAILED;
	}

	/**
	 * 设置有效RID参数
	 * @param rid        数组中不能存在某一个空的RID
	 * @param riDaidrequest   是否导入ID成功 成功回调请求一次数据接口
	 */
	public void setRID(final String[] rid, RIDaidrequest riDaidrequest){
		// Sends each RID string as a separate command, in array order, on one worker thread. The
		// first null reply or non-"0000" status stops the loop, and checkError reports that
		// status. Only when every entry succeeds is 1072 posted, which triggers
		// riDaidrequest.getRequest().
		this.riDaidrequest = riDaidrequest;
		DCCharUtils.showLogD(TAG, "enter setRID ......");
		if (rid == null || rid.length <= 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int j = 0;
					int l = rid.length;
					isTransfering = true;
					for (int i = 0; i < l; i++) {
						if (iscancel) {
							iscancel = false;
							mHandler.sendEmptyMessage(1071);
							isTransfering = false;
							return;
						}
						Map<String, String> resMap = m_blueManager.setRID(rid[i]);
						if (resMap == null) {
							DCCharUtils.showLogD(TAG,"setRID...resMap is null");
							errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
							isTransfering = false;
							return;
						} else {
							String error = resMap.get("0000");
							if (checkError(error)) {
								DCCharUtils.showLogD(TAG, "导入Rid成功次数 " + ++j + "总次数" + l);
							} else {
								isTransfering = false;
								return;
							}
						}
					}
					isTransfering = false;
					mHandler.sendEmptyMessage(1072);
				}

			}).start();
		}
	}

	/**
	 * 获取RIDList
	 * @param amount
	 * @return
	 * return String的值   如果置空，有两种原因 判断isTransfering的值是否true  true  就是 连接蓝牙中或者组包过程中
	 */
	public String GetRID(String amount){
		// Blocks the caller while the device answers. amount must hold at least two characters
		// (length / 2 must be non-zero), so "A" is rejected with DCSWIPER_ERROR_PARAM. Returns tag
		// "01", or "" on a busy, unconnected, null or failed reply.
		DCCharUtils.showLogD(TAG, "enter GetRID ......");
		if (checkPOSStatus())
			return "";
		int l = amount != null ? amount.length() / 2 : 0;
		if (l == 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
			return "";
		}
		Map<String, String> resMap = m_blueManager.GetRID(amount);
		if (resMap == null) {
			return "";
		}
		String error = resMap.get("0000");
		if (checkError(error)) {
			return resMap.get("01");
		} else {
			return "";
		}
	}

	/**
	 *  删除有效的RID参数
	 * @param amount  
	 *         置空 全部删除  
	 *         指定删除
	 */
	public Boolean removeRID(String amount) {
		// A null or empty argument calls removeRID(null), which the Javadoc describes as deleting
		// everything; otherwise only the given entry is removed. This runs synchronously, skips
		// checkPOSStatus and returns true only for status "0000".
		DCCharUtils.showLogD(TAG, "enter removeRID ......");
		Map<String, String> resMap = amount != null && !"".equals(amount) ? m_blueManager.removeRID(amount) : m_blueManager.removeRID(null);
		if (resMap == null) {
			return false;
		}
		String error = resMap.get("0000");
		if (!checkError(error)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 *  设置有效的AID参数
	 * @param   aid 数组中不能存在某一个空的AID
	 */
	public void setAID(final String[] aid, RIDaidrequest riDaidrequest){
		// Works like setRID, but for AID entries: one command per array element, cancellation
		// through iscancel, and 1072 only after every entry succeeds.
		this.riDaidrequest = riDaidrequest;
		DCCharUtils.showLogD(TAG, "enter setAID ......");
		if (aid == null || aid.length <= 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					int j = 0;
					int l = aid.length;
					isTransfering = true;
					for (int i = 0; i < l; i++) {
						if (iscancel) {
							mHandler.sendEmptyMessage(1071);
							iscancel = false;
							isTransfering = false;
							return;
						}
						Map<String, String> resMap = m_blueManager.setAID(aid[i]);
						if (resMap == null) {
							DCCharUtils.showLogD(TAG,"setAID...resMap is null");
							errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
							isTransfering = false;
							return;
						} else {
							String error = resMap.get("0000");
							if (checkError(error)) {
								DCCharUtils.showLogD(TAG, "导入aid成功次数 " + ++j + "总次数" + l);
							} else {
								isTransfering = false;
								return;
							}
						}
					}
					isTransfering = false;
					mHandler.sendEmptyMessage(1072);
				}
			}).start();
		}
	}

	/**
	 *  删除有效的AID参数
	 * @param amount  
	 *         置空 全部删除  
	 *         指定删除
	 */
	public Boolean removeAID(String amount) {
		// Same contract as removeRID, using the AID commands: null or "" clears all, and true only
		// on status "0000".
		DCCharUtils.showLogD(TAG, "enter removeAID ......");
		Map<String, String> resMap = amount != null && !"".equals(amount) ? m_blueManager.removeAID(amount) : m_blueManager.removeAID(null);
		if (resMap == null) {
			return false;
		}
		String error = resMap.get("0000");
		if (!checkError(error)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 获取AIDList
	 * @param amount
	 * @return
	 * return String的值   如果置空，有两种原因 判断isTransfering的值是否true  true  就是 连接蓝牙中或者组包过程中
	 */
	public String GetAID(String amount) {
		// Same checks and return rules as GetRID, but queries the AID list.
		DCCharUtils.showLogD(TAG, "enter GetRID ......");
		if (checkPOSStatus())
			return "";
		int l = amount != null ? amount.length() / 2 : 0;
		if (l == 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
			return "";
		}
		Map<String, String> resMap = m_blueManager.GetAID(amount);
		if (resMap == null) {
			return "";
		}
		String error = resMap.get("0000");
		if (checkError(error)) {
			return resMap.get("01");
		} else {
			return "";
		}
	}


	/** 设置swip参数
	 * @param paramType
	 * @param value
	 */
	public void setSwiperParameters(int paramType, Object value)  {
		// Only paramType 1 is handled: value is turned into text and parsed as a decimal int into
		// m_transType, so a non-numeric value throws NumberFormatException. Other types are
		// ignored.
		DCCharUtils.showLogD(TAG, "enter setSwiperParameters ......");
		switch (paramType) {
		case 1: // 交易类型
			m_transType = Integer.parseInt(String.valueOf(value));
			break;
		default:
			break;
		}
	}

	/**
	 * 开始swip卡
	 * @param amount
	 * @param timeOut
	 * @param type
	 */
	public void startSwiper( String amount, long timeOut, int type){
		// A null or empty amount becomes "0.00". status is reset to -1 before the worker starts,
		// so startPBOCReadCipherData does nothing until dealOpenDevice has stored the new card
		// kind. timeOut is cast to int, and message 2001 follows once the open command returns.
		DCCharUtils.showLogD(TAG, "enter startSwiper ......");
		if(checkPOSStatus())
			return;
		if(amount != null && !"".equals(amount)){
			m_amount = amount;
		}else{
			m_amount = "0.00";
		}
		// Reset here so an earlier card's kind cannot be reused if this read fails.
		status = -1;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(m_blueManager != null){
						isTransfering = true;
						resMap = m_blueManager.startCSwiper(m_transType, m_amount, (char) type, (int) timeOut);
						DCCharUtils.showLogD(TAG, "startCSwiper end......");
						isTransfering = false;
						status = dealOpenDevice(resMap);
						mHandler.sendEmptyMessage(2001);
					}else{
						isTransfering = false;
						DCCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
					}
				} finally{
					isTransfering = false;
				}
			}
		}).start();
	}


	/**
	 * 开始交易
	 */
	public void startPBOCReadCipherData() {
		// Must follow a successful startSwiper: status picks the read command (1 stripe, 2
		// contactless PBOC, 3 contact EMV), and get59 is appended to the reply before posting
		// 1022, 1026 or 1070. For any other status the thread posts nothing, and finally clears
		// the busy flag.
		DCCharUtils.showLogD(TAG, "startPBOCReadCipherData ......");
		if(checkPOSStatus()){
			return;
		}
		// Set before the thread starts so a second call made immediately after is rejected by
		// checkPOSStatus.
		isTransfering = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if(m_blueManager != null){
						if(status == 1){ //刷磁条卡创建交易
							resMap = m_blueManager.getCardNumber();
							if (resMap == null) { errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED); return; }
							resMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, get59());
							mHandler.sendEmptyMessage(1022);
						}else if(status == 2){ //刷非接ic卡创建交易
							resMap = m_blueManager.dealPBOCStandTrans(m_transType , m_amount);
							if (resMap == null) { errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED); return; }
							resMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, get59());
							mHandler.sendEmptyMessage(1026);
						}else if(status == 3){ //刷接触ic卡创建交易
							resMap = m_blueManager.dealPBOCStandTransEMV(m_transType , m_amount);
							if (resMap == null) { errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED); return; }
							resMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, get59());
							mHandler.sendEmptyMessage(1070);
						}
					}else{
						DCCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
					}
				}finally {
					isTransfering = false;
				}
			}
		}).start();
	}


	/*
	 *  明文导入主密钥
	 *  keyData     密钥
	 */
	public boolean importMainKey(String keyData)  {
		// keyData is a hex string; its length / 2 bytes are copied from the converted array, so 32
		// hex characters give a 16-byte key. The key is loaded synchronously as main key 1, and
		// false is returned on a parameter error, busy state or device failure.
		DCCharUtils.showLogD(TAG, "enter importMainKey ......");
		if(checkPOSStatus()){
			return false;
		}
		boolean isok = false;
		int l = keyData != null ? keyData.length() / 2 : 0;
		byte[] b = keyData != null ? DCCharUtils.hexString2ByteArray(keyData) : null;

		if (l == 0) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
		}else {
			byte[] data = new byte[l];
			if (l != 0) {
				System.arraycopy(b, 0, data, 0, l);
			}
			isTransfering = true;
			isok = m_blueManager.loadMainKey(1, data, null);
			isTransfering = false;
		}
		return isok;
	}

	
	/*
	 * 明文导入工作密钥
	 */
	public void importWorkingKey(byte[] pinKey, byte[] data_Key, byte[] TNS_Key,RIDaidrequest riDaidrequest)  {
		// Concatenates the present keys in the order pin, data, MAC into one array. keyindex takes
		// the code of the last non-empty key: pin only gives "02", pin and data gives "04", and
		// any call with a MAC key gives "01". For example 16+16+8 bytes build a 40-byte array sent
		// with "01". At least one key must be non-empty, and success posts 1072.
		DCCharUtils.showLogD(TAG, "enter importWorkingKey ......");
		this.riDaidrequest = riDaidrequest;
		if(checkPOSStatus())
			return;
		int length_pk;
		if(pinKey != null){
			length_pk = pinKey.length;
		}else{
			length_pk = 0;
			pinKey =null;
		}
		int length_dk;
		if(data_Key != null){
			length_dk = data_Key.length;
		}else{
			length_dk = 0;
			data_Key = null;
		}
		int length_MacK;
		if(TNS_Key != null){
			length_MacK = TNS_Key.length;
		}else{
			length_MacK = 0;
			TNS_Key = null;
		}
		if(length_MacK == 0 && length_pk == 0 && length_dk == 0){
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_PARAM);
			return;
		}
		final byte[] data = new byte[length_pk+length_dk+length_MacK];

		String keyindex = "00";
		if (length_pk != 0)
		{
			keyindex = "02";
			System.arraycopy(pinKey, 0, data, 0, length_pk);
		}
		if (length_dk != 0)
		{
			keyindex = "04";
			System.arraycopy(data_Key, 0,  data, length_pk, length_dk);
		}
		if (length_MacK != 0)
		{
			keyindex = "01";
			System.arraycopy(TNS_Key, 0,  data, length_pk+length_dk, length_MacK);
		}
		final String keyindexTwo = keyindex;

		new Thread(new Runnable() {
			@Override
			public void run() {
				isTransfering = true;
				Map<String, String> resMap = m_blueManager.loadWorkKey(keyindexTwo, data, null);
				isTransfering = false;
				if (resMap == null) {
					DCCharUtils.showLogD(TAG,"setAID...resMap is null");
					errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
				} else {
					String error = resMap.get("0000");
					if (checkError(error)) {
						mHandler.sendEmptyMessage(1072);
					}
				}
			}
		}).start();
	}
	/**
	 * 屏显内容
	 * @param amount  表示屏显内容（十六进制字符串）
	 */
	public void displayLines(String amount,int nTimeOut, BackSuess backSuess)  {
		// amount is the display content as a hex string, turned into length / 2 bytes. nTimeOut is
		// passed to the device unchanged, and a "0000" reply posts 8075, which calls
		// backSuess.onSuccess("").
		DCCharUtils.showLogD(TAG, "enter displayLines ......");
		this.backSuess = backSuess;
		if(checkPOSStatus())
			return;
		int l = amount != null ? amount.length() / 2 : 0;
		byte[] b = amount != null ? DCCharUtils.hexString2ByteArray(amount) : null;
		if(l == 0){
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
		}else{
			final byte[] data = new byte[l];
			if (l != 0)
			{
				System.arraycopy(b, 0, data, 0, l);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					isTransfering = true;
					Map<String, String> resMap = m_blueManager.displayLines(data,nTimeOut);
					isTransfering = false;
					if (resMap == null) {
						DCCharUtils.showLogD(TAG,"setAID...resMap is null");
						errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
					} else {
						String error = resMap.get("0000");
						if (checkError(error)) {
							mHandler.sendEmptyMessage(8075);
						}
					}
				}
			}).start();
		}
	}

	/**
	 * 计算MAC
	 * @param amount  
	 *              参与计算MAC的数据（十六进制字符串），计算好后会回调
	 */
	public void calcMac(String amount, BackSuess backSuess)  {
		// The input must be a non-empty hex string of even length; "ABC" (length 3) is rejected
		// through errorHandler with DCSWIPER_ERROR_PARAM. The MAC is computed with key index 1,
		// and tag "01" of the reply is delivered to backSuess through message 8072.
		DCCharUtils.showLogD(TAG, "enter calcMac ......");
		macBackData = "";
		this.backSuess = backSuess;
		if(checkPOSStatus())
			return;
		int l = amount != null ? amount.length() : 0;
		if(l!=0&&l%2==0){
			byte[] b = l != 0 ? DCCharUtils.hexString2ByteArray(amount) : null;
			final byte[] data = new byte[b.length];
			if (b.length != 0){
				System.arraycopy(b, 0, data, 0, b.length);
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					isTransfering = true;
					Map<String, String> resMap = m_blueManager.calcMac(1,data,true);
					isTransfering = false;
					if (resMap == null) {
						DCCharUtils.showLogD(TAG,"setAID...resMap is null");
						errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
					} else {
						String error = resMap.get("0000");
						if (checkError(error)) {
							macBackData = resMap.get("01");
							mHandler.sendEmptyMessage(8072);
						}
					}
				}
			}).start();
		}else{
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_PARAM);
		}
	}

	/**
	 * 获取并加密pinBlock  明文接口
	 * @param amount  pin密码
	 * @return
	 * return string的值   如果置空，有两种原因 判断isTransfering的值是否true  true  就是 连接蓝牙中或者组包过程中
	 */
	public String encryptPin(String amount)  {
		// Synchronous: the PIN text is packed by DCPackageOrder.getPinBlockNoPan, sent as bytes
		// with type 1 for stripe cards and 0 for chip cards, and tag "01" of a "0000" reply is
		// returned. It returns null when no card has been read or the device is busy or not
		// connected.
		DCCharUtils.showLogD(TAG, "enter encryptPin ......");
		if (checkPOSStatus())
			return null;
		String pan;
		int type;
		String resMap;
		if(m_cardType == 0x01){
			type = 1;
		}else if(m_cardType == 0x02 || m_cardType == 0x03){
			type = 0;
		}else{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return null;
		}
		pan = DCPackageOrder.getPinBlockNoPan(amount);
		isTransfering = true;
		Map<String, String> resMaps= m_blueManager.getPinBlock(DCCharUtils.hexString2ByteArray(pan),type);
		isTransfering = false;
		resMap = dealPinBlock(resMaps);
		return resMap;
	}

	/**
	 * 获取并加密pinBlock  密文接口
	 * @param timeOut 超时时间	18
	 */
	public void getPinBlock(int timeOut)  {
		// Requires a card read earlier in the session (m_cardType 1-3), m_transType 0x02 or 0x04
		// and a non-empty amount; otherwise it reports DCSWIPER_ERROR_NEED_SWIPER. The PIN is
		// entered on the device, and the reply is handled by dealPinBlockForListener through
		// message 1032.
		DCCharUtils.showLogD(TAG, "enter getPinBlock ......");
		if (checkPOSStatus())
			return ;
		if(m_cardType != 0x01 && m_cardType != 0x02 && m_cardType != 0x03){
			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}
		if(m_transType != 0x02 && m_transType != 0x04){
			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}
		if(m_amount == null || m_amount.length() == 0){
			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}
		final int type;
		if(m_cardType == 0x01){
			type = 1;
		}else if(m_cardType == 0x02 || m_cardType == 0x03){
			type = 0;
		}else{
			m_swiperControllerListener.onError(DCSWIPER_ERROR_NEED_SWIPER);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(m_blueManager != null){
					isTransfering = true;
					resMap = m_blueManager.getPinBlock(type, m_transType, m_amount, timeOut);
					isTransfering = false;
					mHandler.sendEmptyMessage(1032);
				}else{
					DCCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
				}
			}
		}).start();
	}

	// 辅助功能

	// 刷IC卡交易  二次会写
	public void dealPBOCStandTrans_Two(String chipPasswordData, byte[] icData, BackSuess backSuess)  {
		// Only an empty chipPasswordData is rejected; null is passed on to BlueManager, and icData
		// must not be null. On "0000", tag "01" becomes macBackData and message 8073 hands it to
		// backSuess.
		this.macBackData = "";
		DCCharUtils.showLogD(TAG, "enter dealPBOCStandTrans_Two ......"+chipPasswordData);
		this.backSuess = backSuess;
		if (checkPOSStatus())
			return ;
		if(chipPasswordData!= null && "".equals(chipPasswordData)){
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
			return;
		}
		if(icData == null) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_PARAM);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				isTransfering = true;
				Map<String, String> resMap = m_blueManager.dealPBOCStandTrans_Two(chipPasswordData,icData);
				isTransfering = false;
				if (resMap == null) {
					DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
					errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
				} else {
					String error = resMap.get("0000");
					if (checkError(error)) {
						for (String key :
								resMap.keySet()) {
							DCCharUtils.showLogD(TAG,"key= "+ key + " and value= " + resMap.get(key));
						}
						macBackData = resMap.get("01");
						DCCharUtils.showLogD(TAG,macBackData);
						mHandler.sendEmptyMessage(8073);
						return;
					}else{
						return;
					}
				}
			}
		}).start();
	}

	/**
	 * get59()
	 * @return 59域
	 */
	private String get59() {
		// Builds the TAG59 value. When device-info tag "0C" is empty, it assembles a fixed layout
		// from tag "01" with length fields from Global.strLenToBCDString and returns it as text.
		// Otherwise it asks the device, nests tags "01"-"03" into the same kind of layout, and
		// returns it converted by showResult16Str. Any exception or non-"0000" device reply gives
		// "".
		String pbocData;
		try {
			Map<String, String> resMap = getDeviceInfoData();
			// getDeviceInfoData returns null on failure, so the lookup throws here and the catch
			// block returns "".
			if("".equals(resMap.get("0C"))){     //0C标签为空时返回默认数据
				String terminalSn="00003203HK"+resMap.get("01");
				String Range2Data="02"+Global.strLenToBCDString(terminalSn,3)+terminalSn;
				String appVersion="200";
				String Range3Data="0100203"+Range2Data+"05008200"+appVersion+"  ";
				String TagA2Data="A2"+Global.strLenToBCDString(Range3Data,3)+Range3Data;
				pbocData=TagA2Data;

			}else {
				DCCharUtils.showLogD(TAG, "get59 ......");
				Map<String, String> resMap1 = m_blueManager.get59();
				String error = resMap1.get("0000");
				if (checkError(error)) {
					String region1Data = resMap1.get("01");
					if (region1Data != null) {
						String region2Data = "02" + Global.strLenToBCDString(resMap1.get("01"), 3) + resMap1.get("01");
						String region3Data = "03" + Global.strLenToBCDString(resMap1.get("02"), 3) + resMap1.get("02");
						String region4Data = "04" + Global.strLenToBCDString(resMap1.get("03"), 3) + resMap1.get("03");
						String appVersion = "200";
						region1Data = "A20710100203" + region2Data + region3Data + region4Data + "05008200" + appVersion + "  ";
					}
					pbocData=region1Data;
					pbocData = DCCharUtils.showResult16Str((pbocData.getBytes()));
					DCCharUtils.showLogI("BlueManager", "59-------" + DCCharUtils.showResult16Str(pbocData.getBytes()));
				}else {
					return "";
				}
			}

		}catch (Exception e){
			e.printStackTrace();
			return "";
		}
		return pbocData;
	}



	/**
	 * Asks the device for its upgrade identity (tag "01" is used as SN), then reuses the cached
	 * upgrade reply when that SN matches the stored one, or fetches a new reply from ServiceImp.
	 * For code "10000", missing firmware data, a failed SHA check, a missing version or a version
	 * equal to device tag "04" each give "103". Otherwise the reply is cached and passed on.
	 * onPostExecute then turns null into "104", returns silently on false (device status not
	 * "0000"), and sends error strings through checkRes.
	 */
	public void checkRefresh(final IResult iResult){
		DCCharUtils.showLogD(TAG,"enter checkRefresh ......");
		if (checkPOSStatus()){
			return;
		}
		isTransfering = true;
		new AsyncTask(){

			@Override
			protected Object doInBackground(Object[] params) {
				Map<String,String> resMap = m_blueManager.get1F01();
				String error = resMap.get("0000");
				if (checkError(error)){
					String upgradeData;
					String sn = SharedFile.getStringData(m_ctx,"SN");
					if (!Global.isEmpty(sn) && sn.equals(resMap.get("01"))){
						upgradeData = SharedFile.getStringData(m_ctx,"UPGRADE");
					}else{
						Map<String,String> map = new HashMap<>();
						map.put("sn",resMap.get("01"));
						map.put("encDeviceInf",resMap.get("02"));
						map.put("encTkey",resMap.get("03"));
						upgradeData = ServiceImp.getInstance().onUpgrade(m_ctx,map);
					}
					Object jsonData = upgradeData;

					final UpGradeEntity upGradeEntity = new UpGradeEntity(upgradeData);

					if (!Global.isEmpty(upGradeEntity.getCode())){
						if ("10000".equals(upGradeEntity.getCode())){
							if ( Global.isEmpty(upGradeEntity.getEncFirmwareData()) || !upGradeEntity.digestSHA()){
								jsonData = "103";
							}else{
								if (Global.isEmpty(upGradeEntity.getVersion())){
									jsonData = "103";
								}else if (upGradeEntity.getVersion().equals(resMap.get("04"))){
									jsonData = "103";
								}else{
									// Cached only when a new version is offered; sendData later
									// reads "UPGRADE" from here, so checkRefresh must succeed
									// first.
									SharedFile.putStringData(m_ctx,"VERSION",upGradeEntity.getVersion());
									SharedFile.putStringData(m_ctx,"UPGRADE",upgradeData);
									SharedFile.putStringData(m_ctx,"SN",resMap.get("01"));
									jsonData = upGradeEntity;
								}
							}
						}else {
							jsonData = upGradeEntity;
						}
					}
					return jsonData;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Object object) {
				super.onPostExecute(object);
				isTransfering = false;
				if (object ==  null){
					iResult.onFail("104");
					return;
				}else if (object instanceof Boolean){
					if (!(boolean)object){
						return;
					}
				}else if (object instanceof String){
					if (!checkRes(object.toString(),iResult)){
						return ;
					}
				}

				if (object instanceof UpGradeEntity){
					final UpGradeEntity upGradeEntity =  (UpGradeEntity) object;
					if (!"10000".equals(upGradeEntity.getCode())){
						SharedFile.clear(m_ctx);
						iResult.onFail(upGradeEntity.getPrompt() +"("+upGradeEntity.getCode()+")");
					}else{
						iResult.onSuccess();
					}
				}else{
					// Reached for a String result that checkRes accepted: the cache is cleared,
					// and iResult is not notified.
					SharedFile.clear(m_ctx);
				}
			}
		}.execute();
	}



	/**
	 * Reports an empty result as "101". The results "100", "102", "103" and "500" are reported as
	 * they are and clear the SharedFile cache. Any other string returns true so the caller
	 * continues.
	 */
	private boolean checkRes(String result,IResult iResult){
		if (Global.isEmpty(""+result)){
			iResult.onFail("101");
			return false;
		}
		switch (result.toString()){
			case "100":
				iResult.onFail(result.toString());
				SharedFile.clear(m_ctx);
				return false;
			case "102":
				iResult.onFail(result.toString());
				SharedFile.clear(m_ctx);
				return false;
			case "103":
				iResult.onFail(result.toString());
				SharedFile.clear(m_ctx);
				return false;
			case "500":
				iResult.onFail(result.toString());
				SharedFile.clear(m_ctx);
				return false;
		}
		return true;
	}

	/**
	 * Sends the cached firmware: first the header command built from the UpGradeEntity, then the
	 * hex data in chunks of 1024 characters (512 bytes). For example 2500 characters give 3 chunks
	 * (1024, 1024, 452), with progress 512/1250, 1024/1250 and then 1250/1250. Status "3045"
	 * resends the same chunk, any other non-"0000" status stops the loop, and the last reply goes
	 * to onSendFinish.
	 */
	public void sendData(final IResult iResult){
		DCCharUtils.showLogD(TAG,"enter sendData ......");
		if (checkPOSStatus()){
			return;
		}
		isTransfering = true;
		new AsyncTask(){

			@Override
			protected Object doInBackground(Object[] params) {
				String object = SharedFile.getStringData(m_ctx,"UPGRADE");
				UpGradeEntity upGradeEntity = new UpGradeEntity(object);
				String encFile = upGradeEntity.getEncFirmwareData();
				Map<String, String> resultMap = m_blueManager.get1F02(upGradeEntity.getEncFirmwareData().length()/2,upGradeEntity.getDataLength(),
						upGradeEntity.getSignData(),upGradeEntity.getVersion(),upGradeEntity.getFileSHA1());
				String error = resultMap.get("0000");
				if (checkError(error)){
					int len = encFile.length();

					publishProgress(0,len/2);

					int count2 = 1024;

					// Rounds up, so a partial last chunk is still sent.
					int count3 = len % count2 > 0 ? (len / count2 + 1) : (len / count2);
					resultMap = null;
					for (int i = 0 ; i < count3 ; i++){
						Map<String, String> onSendData =  sendData(count2,encFile,i);
						resultMap = onSendData;
						error = onSendData.get("0000");
						if (!"0000".equals(error)){
							// 3045 时重发当前数据块
							if ("3045".equals(error)){
								i--;
								continue;
							}
							if (!checkError(onSendData.get("0000"))){
								return onSendData;
							}
							return onSendData;
						}else{
							if (encFile.length() > (i + 1) * count2){
								publishProgress((i + 1) * count2 / 2,len/2);
							}else{
								publishProgress(len/2,len/2);
							}
							DCCharUtils.showLog(TAG,"------------" +i);
						}
					}
					return resultMap;
				}else{
					// A rejected header clears the cached upgrade data, so checkRefresh has to run
					// again before another attempt.
					SharedFile.clear(m_ctx);
					return resultMap;
				}
			}

			@Override
			protected void onProgressUpdate(Object[] values) {
				super.onProgressUpdate(values);
			iResult.onProgress(Integer.parseInt(values[0].toString()), Integer.parseInt(values[1].toString()));

			}

			@Override
			protected void onPostExecute(Object object) {
				super.onPostExecute(object);
				isTransfering = false;
				if (object instanceof Map){
					onSendFinish((Map)object,iResult);
				}
			}

			// Cuts chunk i as characters [i*1024, (i+1)*1024), and the last chunk ends at the
			// string's end.
			private Map<String, String> sendData(int count2, String encFile,int i) {
				if (encFile.length() > (i + 1) * count2){
					return m_blueManager.sendBinData(encFile.substring(i * count2 ,(i+ 1) * count2));
				}else{
					return m_blueManager.sendBinData(encFile.substring( i * count2,encFile.length()));
				}
			}

			// Maps device statuses to report codes (for example "4130" gives "10002"), calls
			// iResult, and always posts a notification to ServiceImp on a new thread. On "0000"
			// the report carries tags "02" and "03" with isEnc "1", and the cache is cleared;
			// statuses not listed send an empty result.
			private void onSendFinish(Map<String,String> resultMap,IResult iResult){
				String error = resultMap.get("0000");
				String prompt = "";
				final Map<String,String> map = new HashMap<>();
				switch (error){
					case "0007":
						prompt = "10001";
						break;
					case "4130":
						prompt = "10002";
						break;
					case "4131":
						prompt = "10003";
						break;
					case "4132":
						prompt = "10004";
						break;
					case "4133":
						prompt = "10005";
						break;
					case "4134":
						prompt = "10006";
						break;
					case "4135":
						prompt = "10007";
						break;
				}
				map.put("sn",SharedFile.getStringData(m_ctx,"SN"));
				map.put("isEnc","0");
				map.put("encTkey","");
				map.put("result",prompt);

				if ("0000".equals(error)){
					map.put("result",resultMap.get("02"));
					map.put("encTkey",resultMap.get("03"));
					map.put("isEnc","1");
					iResult.onSuccess();
					SharedFile.clear(m_ctx);
				}else {
					iResult.onFail(error);
				}

				new Thread(new Runnable() {
					@Override
					public void run() {
						ServiceImp.getInstance().onNotify(m_ctx,map);
					}
				}).start();

			}
		}.execute();
	}


	/*****
	 * 
	 *  methodName:changeList 
	 *  刷新已搜索到的设备列表
	 *
	 */
	private void changeList() {
		// Rebuilds the shared list from BlueManager's current devices. Exceptions are logged and
		// leave the list partly filled or empty, not thrown to the scan callback.
		try {
			list.clear();
			if (m_blueManager != null) {
				List<DcBleDevice> list1 = m_blueManager.getDeviceList();
				for (DcBleDevice bleDevice : list1) {
					DCCharUtils.showLogE(TAG, "address::" + bleDevice.getAddress());
					list.add(bleDevice);
				}
			}
		} catch (Exception e) {
			DCCharUtils.showLogE(TAG, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * 处理开启卡片操作返回的结果
	 *
	 * @param resMap
	 * @return
	 */
	private int dealOpenDevice(Map<String, String> resMap) {
		// Classifies the open-card reply by the numeric code of the first character of tag "01":
		// code 1 gives stripe, 2 contactless, 3 contact, and 4 posts the cancel message 1071 and
		// returns 0. Any other code posts 1067 but returns 0. A tag "02" value, when present, is
		// stored in DcConstant.MACKey.
		DCCharUtils.showLogD(TAG, "dealOpenDevice...");
		int iccard = 0;//刷卡结果标志位
		if (resMap == null) {
			DCCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);
		} else {
			String error = resMap.get("0000");
			if (checkError(error)) {
				String openDeviceInfo = resMap.get("01");
				if (openDeviceInfo != null) {
					if (openDeviceInfo.charAt(0) == 0x02) {
						iccard = 2;//标准刷ic卡交易  rf  非接
					}else if(openDeviceInfo.charAt(0) == 0x01){
						iccard = 1;///标准磁条卡
					}else if(openDeviceInfo.charAt(0)== 0x03){
						iccard=3;//标准刷ic卡交易 emv  接触ic
					}else if (openDeviceInfo.charAt(0) == 0x04){
						mHandler.sendEmptyMessage(1071);
						return 0;
					}
					mHandler.sendEmptyMessage(1067);
				}
				String tlvMacKey = resMap.get("02");
				if (tlvMacKey != null) {
					DcConstant.MACKey = tlvMacKey;
				}
			}
		}
		return iccard;
	}

	/**
	 * 获取磁条卡解析后的数据
	 *
	 * @param resMap
	 * @return
	 */
	private Map<String, String> getTrackInfoTLV(Map<String, String> resMap) {//刷磁条卡会调
		// Converts a stripe reply into the listener map. Tag "01" other than "00", a track 2
		// length of "00" or "FF", or a failed status gives null, and the error has already been
		// reported. The card number drops every 'F' character, so "123456FF" becomes "123456"; the
		// expiry keeps four characters ("251231" becomes "2512") or defaults to "00". Track 3
		// length is "0" when track 3 is absent, and NEEDPIN is always "01".
		Map<String, String> retMap = new HashMap<String, String>();
		DCCharUtils.showLogD(TAG, "getTrackInfoTLV...");
		if (checkError(resMap.get("0000"))) {
			String errorcode = resMap.get("01");
			if (errorcode != null && !"00".equals(errorcode)) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}
			String random = resMap.get("04");
			if (random != null) {
				if (m_cardNumber == null) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				}
				retMap.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, random);
			}
			String expired = resMap.get("06");
			String cardNumber = resMap.get("05");
			if (cardNumber != null) {
				m_cardNumber = cardNumber.replaceAll("F", "");
				if (m_cardNumber == null) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				} else {
					retMap.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
				}
			}
			if (expired != null) {
				if (expired.length() > 4) {
					retMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED,
							expired.substring(0, 4));
				} else {
					retMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, expired);
				}
			}else{
				retMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
			}
			// 有磁道数据
			String track2LengthStr = resMap.get("08");
			if (track2LengthStr != null) {
				if (track2LengthStr == null || "00".equals(track2LengthStr)
						|| "FF".equals(track2LengthStr)) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
					return null;

				} else {
					Log.e(TAG, track2LengthStr);
					retMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, track2LengthStr);
				}

			}
			String track2Data = resMap.get("0A");
			if (track2Data != null && track2Data.length() > 0) {
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, track2Data);
			}
			boolean istrack3Data = false;
			String _track3Data = resMap.get("0B");
			int track3Length = 0;
			if (_track3Data != null && _track3Data.length() > 0) {
				istrack3Data = true;
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK3, _track3Data);
			} else {
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, String.valueOf(track3Length));
			}
			if (istrack3Data) {
				String track3LengthStr = resMap.get("09");
				if (track3LengthStr != null) {
					retMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, track3LengthStr);
				}
			}
			retMap.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");// 需要密码

			if(Global.isEmpty(resMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59))){
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, "");

			}else{
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, resMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59));
			}
		} else {
			retMap = null;
		}
		return retMap;
	}


	/**
	 * 计算mac返回的值
	 *
	 * @param resMap
	 * @return
	 */
	private String dealMacTLV(Map<String, String> resMap) {
		// Returns tag "01" when the status is "0000" and null otherwise; the null case is reported
		// by checkError.
		DCCharUtils.showLogD(TAG, "dealMacTLV...");
		String macData = null;
		if (checkError(resMap.get("0000"))) {
			macData = resMap.get("01");
		}
		return macData;
	}

	/**
	 * 处理pinBlock返回数据
	 *
	 * @param resMap
	 * @return
	 */
	private String dealPinBlock(Map<String, String> resMap) {
		// Used by encryptPin: tag "01" on status "0000", otherwise null. resMap must not be null
		// because it is read directly.
		DCCharUtils.showLogD(TAG, "dealPinBlock...");
		String pinblock = null;
		if (checkError(resMap.get("0000"))) {
			pinblock = resMap.get("01");
		}
		return pinblock;
	}

	/**
	 * 获取ic卡解析后的数据
	 *
	 * @param resMap
	 * @return
	 */
	// 处理PBOCTrans返回的数据
	private Map<String, String> dealPBOCTransTLV(Map<String, String> resMap ) {
		// Converts a chip reply. Tag "57" (track 2) is required, and TRACK2LENGTH is its character
		// count. DF75 "09" yields IC data from tag "55" with NEEDPIN "01", "03" the same with
		// NEEDPIN "00", and other values end with an error; an absent DF75 skips IC data. The card
		// number from "5A" must not be empty after removing 'F'. CRDSQN defaults to "00", RANDOM
		// to "", and EXPIRED is cut to four characters or defaults to "00".
		DCCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
		Map<String, String> retMap = new HashMap<String, String>();
		if (checkError(resMap.get("0000")) ) {
			String track2 = resMap.get("57");
			if (track2 == null) {
				m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_TRACK2);
				return null;
			} else {
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2LENGTH,
						String.valueOf(track2.length()));
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TRACK2, track2);
			}

			// iccard区域
			String DFData = resMap.get("DF75");
			if (DFData != null) {
				if ("09".equals(DFData)) {
					String region_55_Str = resMap.get("55");

					DCCharUtils.showLogD(TAG, "region_55_Str::"
							+ region_55_Str);
					retMap.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);// 真正的ic数据在55域里
					retMap.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
				} else if ("03".equals(DFData)) {
					String region_55_Str = resMap.get("55");

					DCCharUtils.showLogD(TAG, "region_55_Str::"
							+ region_55_Str);
					retMap.put(DCSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
					retMap.put(DCSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");
				} else if ("02".equals(DFData)) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_REFUSE);
					return null;
				} else if ("05".equals(DFData)) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_SERVICE_NOTALLOW);
					return null;
				} else {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_TRANS_EXCEPTION);
					return null;
				}
			}
			String cardNumber = resMap.get("5A");
			if (cardNumber != null) {
				m_cardNumber = cardNumber.replaceAll("F", "");
				if (m_cardNumber == null || "".equals(m_cardNumber)) {
					m_swiperControllerListener.onError(DCSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				} else {
					retMap.put(DCSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
				}
			}
			String crdsqn = resMap.get("5F34");
			if (crdsqn != null && !"".equals(crdsqn)) {
				retMap.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, crdsqn);
			}else{
				retMap.put(DCSWIPER_RETURN_MAP_KEY_CRDSQN, "00");
			}
			String random = resMap.get("02");
			if (random != null && !"".equals(random)) {
				retMap.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, random);
			}else{
				retMap.put(DCSWIPER_RETURN_MAP_KEY_RANDOM, "");

			}
			String expired = resMap.get("5F24");
			if (expired != null && !"".equals(expired)) {
				if (expired.length() > 4) {
					retMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED,
							expired.substring(0, 4));
				} else {
					retMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, expired);
				}
			}else{
				retMap.put(DCSWIPER_RETURN_MAP_KEY_EXPIRED, "00");
			}

			if(Global.isEmpty(resMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59))){
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, "");

			}else{
				retMap.put(DCSWIPER_RETURN_MAP_KEY_TAG59, resMap.get(DCSWIPER_RETURN_MAP_KEY_TAG59));
			}

		} else {
			retMap = null;
		}
		return retMap;
	}


	/**
	 * 点击取消后返回结果
	 *
	 * @param resMap
	 */
	private void dealPinBlockForListener(Map<String, String> resMap) {
		// Handles the PIN entry reply: flag "00" in tag "01" means the user cancelled and triggers
		// onPressCancelKey. Any other flag delivers tag "02" as the PIN block, or
		// DCSWIPER_ERROR_FAILED when it is missing. A missing flag or a non-"0000" status sends
		// nothing from here.
		DCCharUtils.showLogD(TAG, "dealPinBlockForListener...");
		if (resMap == null) {
			m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
		} else {
			if (checkError(resMap.get("0000"))) {
				String flag = resMap.get("01");
				if (flag != null) {
					if (flag.equals("00")) {
						m_swiperControllerListener.onPressCancelKey();
						return;
					} else {
						String pinblock = resMap.get("02");
						if (pinblock == null) {
							m_swiperControllerListener.onError(DCSWIPER_ERROR_FAILED);
						} else {
							m_swiperControllerListener.onReturnPinBlock(pinblock);
						}
					}
				}
			}
		}
	}

	/**
	 * 检查返回的错误
	 *
	 * @param result
	 * @return
	 */
	private boolean checkError(String result) {
		// Returns true only for "0000". The known failure codes post their own message: "0001"
		// goes to errorHandler, which only clears the busy flag; "0002" means timeout, "0003" card
		// failure, "0005" insert an IC card, and "0008" already existing. Null and unknown codes
		// return false with no notification.
		boolean isTrue = false;
		if ("0001".equals(result)) {
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_FAILED);// 解析命令失败
		} else if ("0002".equals(result)) {
			mHandler.sendEmptyMessage(1068);// 超时
		} else if ("0008".equals(result)){
			mHandler.sendEmptyMessage(existence);//已存在
		} else if ("0003".equals(result)) {
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_OPERATE_CARD);// 操作卡失败
		} else if ("0005".equals(result)) {
			mHandler.sendEmptyMessage(STATENEEDICCARD);// 需要插入IC卡
		} else if ("0000".equals(result)) {
			isTrue = true;
		}
		return isTrue;
	}

	/**
	 * 检查设备状态
	 *
	 * @return
	 */
	private boolean checkPOSStatus() {
		// Returns true when the command must not start. A missing connection posts 1003, which
		// becomes onError(2005); a running transfer reports DCSWIPER_ERROR_TRANSMITING and leaves
		// the flag set.
		boolean connecteStatus = true;
		if (!isConnected()) { // 未连接
			mHandler.sendEmptyMessage(1003);
		} else if (isTransfering) {
			errorHandler.sendEmptyMessage(DCSWIPER_ERROR_TRANSMITING);
		} else {
			connecteStatus = false;
		}
		return connecteStatus;
	}


	/**
	 * Lets callers tell a busy refusal apart from a failure when a string method returns "" or
	 * null.
	 */
	public boolean isTransfering() {
		return isTransfering;
	}


	/**
	 * Calls BlueManager directly, so it must not be used after resetSwiperController.
	 */
	public DcBleDevice getConnectDevice(){
		return m_blueManager.getConnectedDevice();
	}
	/**
	 * Collects tags "02" and "03" from the device's TAG59 reply and device-info tags "07" and "0E"
	 * (the latter cut to four characters), then sends them to ServiceImp.onCheck21. A reply with a
	 * code is wrapped in an UpGradeEntity: "10000" means success, any other code fails with that
	 * code. null becomes "104", and a plain string goes through checkRes.
	 */
	public void check21(final IResult iResult){
		DCCharUtils.showLogD(TAG,"enter checkRefresh ......");
		if (checkPOSStatus()){
			return;
		}
		isTransfering = true;
		new AsyncTask(){
			@Override
			protected Object doInBackground(Object[] params) {
				Map<String, String> tagMap = m_blueManager.get59();
				String randomNum = "";
				String encTerminal="";
				if(tagMap != null){
					randomNum = tagMap.get("02");
					encTerminal = tagMap.get("03");
				}
				Map<String, String> deviceInfoData = getDeviceInfoData();
				String sn="";
				String platformId = "";
				if (deviceInfoData != null){
					sn = deviceInfoData.get("07");
					platformId = deviceInfoData.get("0E");

					if (!Global.isEmpty(platformId)) {
						platformId = platformId.substring(0, 4);
					}
				}
				Map<String,String> map = new HashMap<>();
				map.put("sn",sn);
				map.put("platformId",platformId);
				map.put("randomNum",randomNum);
				map.put("encTerminal",encTerminal);
				Object result = ServiceImp.getInstance().onCheck21(m_ctx,map);

				UpGradeEntity check21 = new UpGradeEntity((String) result);

				if (!Global.isEmpty(check21.getCode())){
					result = check21;
				}
				return result;
			}

			@Override
			protected void onPostExecute(Object object) {
				super.onPostExecute(object);
				isTransfering = false;
				if (object ==  null){
					iResult.onFail("104");
				}else if (object instanceof String){
					if (!checkRes(object.toString(),iResult)){
						return ;
					}
				}

				if (object instanceof UpGradeEntity) {
					UpGradeEntity upGradeEntity = (UpGradeEntity) object;
					if (!"10000".equals(upGradeEntity.getCode())) {
						iResult.onFail(upGradeEntity.getCode());
					} else {
						iResult.onSuccess();
					}
				}
			}
		}.execute();
	}

}
