/*
 * Owns the reader driver and the state machine that drives it, and turns both into main-thread
 * listener callbacks. Public request methods wrap their arguments in Messages and post them to the
 * machine, where the current DeviceStates object handles them. Driver callbacks enter the same way
 * through deviceCallback. States report back through the dispatch methods, which post to
 * notifyHandler. onTransition maps each state change onto the sessionState flags and tells
 * listeners when the flags change. openDevice must run before setDeviceInfo for the stored info to
 * carry the chosen type.
 */
package com.norlemex.session;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CardInfo2;
import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceManager;
import com.norlemex.device.NamedData;
import com.norlemex.device.NotifyPbocData;
import com.norlemex.device.PbocService;
import com.norlemex.device.ScanCallback2;
import com.norlemex.device.ScannerFactory;
import com.norlemex.device.DeviceCallback;
import com.norlemex.device.bluetooth.ElvotroDevice;
import com.norlemex.device2.DeviceStateListener;
import com.norlemex.statemachine.Constant;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * State machine for a card reader session. Machine events go out with sendMessage, and listener
 * callbacks go out through notifyHandler on the main looper.
 */
public class DeviceSession extends StateMachine {
	private Context context;
	private DeviceManager deviceFactory;
	/**
	 * Declared volatile so that getDevice, startScan and stopScan on other threads see the driver
	 * last set by openDevice.
	 */
	private volatile PbocService device;
	private DevInfo deviceInfo;
	/**
	 * The last type passed to openDevice. setDeviceInfo stamps it onto the device info.
	 */
	private int deviceType;
	// A listener may leave the list from inside its own callback (a screen that moves on), so
	// dispatch iterates a snapshot.
	private List<DeviceStateListener> listeners = new java.util.concurrent.CopyOnWriteArrayList<DeviceStateListener>();
	/**
	 * Bit flags: 1 deviceConnect, 2 bluetoothScan, 4 connect/pending/aidsWrite, 8 idle, 16
	 * disconnect, 32 left idle. It stays 0 until the first posted transition runs.
	 */
	private int sessionState = 0;
	private final DeviceCallback scanner;

	public DeviceSession(Context context) {
		this.context = context;
		deviceFactory = DeviceManager.getInstance(context);
		// The constructor opens no driver, so device stays null until openDevice runs.
		currentState = DeviceStates.createStates(this);
		scanner = ScannerFactory.create(context);
		// Posted, so listeners added on the main thread before the post runs also hear the initial
		// state. notifyHandler is already set because field initializers run before the
		// constructor body.
		onTransition(null, currentState);
	}

	@Override
	protected void onTransition(final State<?> from, final State<?> to) {
		notifyHandler.post(new Runnable() {
			@Override
			public void run() {
				// This runs on the main thread, so sessionState is written only there. A hasState
				// call made right after a transition may still see the earlier value until this
				// runs.
				int lastSessionState = DeviceSession.this.sessionState;
				// States not listed here, such as keyWriteState, leave sessionState unchanged. For
				// example, moving from idle (8) to keyWriteState keeps 8, and no listener is told.
				if (to == DeviceStates.deviceConnectState) {
					DeviceSession.this.sessionState = 1;
				} else if (to == DeviceStates.bluetoothScanState) {
					DeviceSession.this.sessionState = 2;
				}
				if (to == DeviceStates.connectState || to == DeviceStates.pendingState || to == DeviceStates.aidsWriteState) {
					DeviceSession.this.sessionState = 4;
				}
				if (to == DeviceStates.idleState) {
					DeviceSession.this.sessionState = 8;
				}
				if (to == DeviceStates.disconnectState) {
					DeviceSession.this.sessionState = 16;
				}
				// Checked last so it overrides the target's own flag: leaving idle for anything
				// but keyWriteState reports 32.
				if (from == DeviceStates.idleState && to != DeviceStates.keyWriteState) {
					DeviceSession.this.sessionState = 32;
				}
				// Listeners hear only real changes. Moving from connect to aidsWrite keeps 4 and is
				// silent.
				if (DeviceSession.this.sessionState != lastSessionState) {
					for (DeviceStateListener listener : listeners) {
						listener.onChangeState(lastSessionState, DeviceSession.this.sessionState);
					}
				}
			}
		});
	}

	/**
	 * 是否包含了指定的状态
	 *
	 * @param state
	 *            状态
	 * @return 如果包含指定状态则为true
	 */
	public boolean hasState(int state) {
		// Returns true when every bit set in sessionState is also set in state, so callers pass
		// all the flags they accept. With sessionState 8, hasState(8 | 32) is true and hasState(4)
		// is false. While sessionState is still 0, it returns true for any argument.
		return (sessionState & state) == sessionState;
	}

	public void connectDevice(DevInfo deviceInfo) {
		// A null deviceInfo is still posted. AidsWriteState treats it as a new connection, and
		// DeviceConnectState answers it with EVENT_CONNECT_FAIL.
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_CONNECT_DEVICE;
		message.obj = deviceInfo;
		sendMessage(message);
	}

	/**
	 * The timeout travels in arg1, the supported card types in arg2 and the amount in obj.
	 */
	public void startTrade(int timeout, String amount, int cardTypes) {
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_START_TRADE;
		message.arg2 = cardTypes;
		message.arg1 = timeout;
		message.obj = amount;
		sendMessage(message);
	}

	public void disconnect() {
		sendWhat(Constant.Action.ACTION_DISCONNECT);
	}

	/**
	 * 迫使状态机停止当前进行的操作
	 */
	public void interrupt() {
		// The effect depends on the current state. While writing AIDs it finishes and releases the
		// service, while waiting for a card it pauses the service, and before connecting it
		// cancels pending connects.
		sendWhat(Constant.Action.ACTION_INTERRUPT);
	}

	public void calculateMac(String macData) {
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_CALCULATEMAC;
		message.obj = macData;
		sendMessage(message);
	}

	public void showText(String text, int showTime) {
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_DISPLAY;
		message.arg1 = showTime;
		message.obj = text;
		sendMessage(message);
	}

	public void finalPBOC() {
		sendWhat(Constant.Action.ACTION_FINAL_PBOC);
	}

	public void searchDevice(int timeout) {
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_SEARCH_DEV;
		message.arg1 = timeout;
		sendMessage(message);
	}

	/**
	 * 开始搜索设备
	 *
	 * @param timeout
	 *            搜索超时时间
	 * @param callback
	 *            扫描结果监听
	 */
	public void startScan(int timeout, ScanCallback2 callback) {
		// Elvotro drivers search by themselves. Any other driver, or none, goes through the scanner
		// from ScannerFactory.
		if (device instanceof ElvotroDevice) {
			((ElvotroDevice) device).startMonitoring(timeout, callback);
		} else {
			scanner.startSearch(timeout, callback);
		}
	}

	/**
	 * 停止搜索设备
	 */
	public void stopScan() {
		// Stops whichever backend startScan picks for the current driver.
		if (device instanceof ElvotroDevice) {
			((ElvotroDevice) device).clearStatusListener();
		} else {
			scanner.stopSearch();
		}
	}

	public void processOnlineIc(String code, String data) {
		// The hex is decoded on the caller's thread before anything is posted. In
		// DeviceConnectState the request is answered with NOTIFY_PBOC_DATA_FAIL.
		byte[] dataBytes = ByteUtils2.fromHex(data);
		NamedData namedData = new NamedData(code, dataBytes);
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_ONLINE_IC_PROCESS;
		message.obj = namedData;
		sendMessage(message);
	}

	/**
	 * 打开设备
	 *
	 * @param type
	 *            设备类型
	 */
	public void openDevice(int type) {
		deviceType = type;
		// The old driver's listener is detached first, so its late callbacks no longer post events
		// into this machine.
		if (device != null) {
			device.setDeviceListener(null);
		}
		// If null comes back, device stays null and no listener is attached, and startScan falls
		// back to the scanner.
		this.device = deviceFactory.selectDriver(type);
		StateLogger.logInfo("setDevice:" + device + "  " + deviceType);
		if (device != null) {
			device.setDeviceListener(deviceCallback);
		}
	}

	/**
	 * 向状态机发送一个打开设备的请求
	 *
	 * @param type
	 *            设备类型
	 */
	public void postOpenDevice(int type) {
		// Posting lets the driver switch happen on the machine; DeviceConnectState handles it by
		// calling openDevice.
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_CHANGE_DEV;
		message.arg1 = type;
		sendMessage(message);
	}

	public void postStop() {
		sendWhat(Constant.Action.ACTION_STOP_SEARCH);
	}

	/**
	 * 添加状态监听
	 *
	 * @param listener
	 *            监听
	 */
	public void addListener(DeviceStateListener listener) {
		// Listener changes are limited to the main thread, which is the thread notifyHandler
		// dispatches on.
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("注册监听必须在主线程中操作");
		}
		listeners.add(listener);
	}

	public void setPassword(CardInfo2 cardInfo) {
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_APP_LAYER_PIN_SUCCESS;
		message.obj = cardInfo;
		sendMessage(message);
	}

	public void inputPasswordFail() {
		Message message = Message.obtain();
		message.what = Constant.Action.ACTION_APP_LAYER_PIN_FAIL;
		sendMessage(message);
	}

	/**
	 * 移除指定的状态事件监听
	 *
	 * @param listener
	 *            监听
	 */
	public void removeListener(DeviceStateListener listener) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("注销监听必须在主线程中操作");
		}
		listeners.remove(listener);
	}

	/**
	 * 向监听器发送一个带有数据的消息通知
	 *
	 * @param message
	 *            消息常量
	 * @param data
	 *            消息的数据载体
	 */
	public void dispatchObject(int message, Object data) {
		// All dispatch methods post to notifyHandler, so listeners run on the main thread in
		// posting order.
		notifyHandler.obtainMessage(message, data).sendToTarget();
	}

	public void dispatchEmpty(int message) {
		notifyHandler.sendEmptyMessage(message);
	}

	public void dispatchArgs(int message, int arg1, int arg2) {
		notifyHandler.obtainMessage(message, arg1, arg2).sendToTarget();
	}

	public void dispatchArgsWithObject(int message, int arg1, int arg2, Object obj) {
		notifyHandler.obtainMessage(message, arg1, arg2, obj).sendToTarget();
	}

	/**
	 * 获取设备类型
	 *
	 * @return 设备类型
	 */
	public int getDeviceType() {
		return deviceType;
	}

	/**
	 * 获取连接设备的核心类
	 *
	 * @return 刷卡器
	 */
	public PbocService getDevice() {
		return device;
	}

	public DeviceManager getDeviceFactory() {
		return deviceFactory;
	}

	/**
	 * 获取当前连接了的刷卡器的信息
	 *
	 * @return 设备信息
	 */
	public DevInfo getDeviceInfo() {
		return deviceInfo;
	}

	/**
	 * 设置设备的相关信息
	 *
	 * @param deviceInfo
	 *            设备信息
	 */
	public void setDeviceInfo(DevInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
		// deviceInfo must not be null, because setType is called on it. It takes the type from the
		// last openDevice call, so openDevice has to run first.
		deviceInfo.setType(deviceType);
	}

	/**
	 * Delivers each notice to every listener on the main looper, unpacking arg1, arg2 or obj as
	 * that notice needs. Codes not listed are logged and then dropped.
	 */
	private Handler notifyHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			StateLogger.logInfo("notify=" + MessageNames.nameOf(msg.what));
			switch (msg.what) {
			case Constant.Notify.NOTIFY_FIND_DEVICE:
				for (DeviceStateListener listener : listeners) {
					listener.onFindDevice((Map) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_AID_RID_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onWriteAidRidSuccess(deviceInfo);
				}
				break;
			// Callbacks that pass deviceInfo read the field when the notice is handled, not when
			// it was posted. A setDeviceInfo call in between changes what listeners receive.
			case Constant.Notify.NOTIFY_CONNECT_DEV_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onConnectDevSuccess(deviceInfo);
				}
				break;
			case Constant.Notify.NOTIFY_DISCONNECT_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onDisconnectSuccess();
				}
				break;
			case Constant.Notify.NOTIFY_WAITING_CARD_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					// The card type travels in arg2.
					listener.onWaitingCardSuccess(msg.arg2);
				}
				break;
			case Constant.Notify.NOTIFY_READ_IC_DATA_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onReadIcDataSuccess((CardInfo2) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_CANCEL_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.userCancelSuccess();
				}
				break;
			case Constant.Notify.NOTIFY_READ_CIPHER_DATA_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onReadCipherDataSuccess((CardInfo2) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_BYPASSED:
				for (DeviceStateListener listener : listeners) {
					listener.bypassedEvent();
				}
				break;
			case Constant.Notify.NOTIFY_CONNECT_DEV_FAIL:
				for (DeviceStateListener listener : listeners) {
					listener.onConnectDevFail(deviceInfo);
				}
				break;
			case Constant.Notify.NOTIFY_SEARCH_TIMEOUT:
				for (DeviceStateListener listener : listeners) {
					listener.onSearchTimeout();
				}
				break;
			case Constant.Notify.NOTIFY_WRITER_AID_RID_INTERRUPT:
				for (DeviceStateListener listener : listeners) {
					listener.writeAidRidInterruptSuccess();
				}
				break;
			case Constant.Notify.NOTIFY_TRADE_TIMEOUT:
				for (DeviceStateListener listener : listeners) {
					listener.onTradeTimeout();
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_WORK_KEY_FAIL:
				for (DeviceStateListener listener : listeners) {
					listener.onWriteWorkKeyFail();
				}
				break;
			case Constant.Notify.NOTIFY_WAITING_CARD_FAIL:
				StateLogger.logInfo("NOTIFY_WAITING_CARD_FAIL");
				for (DeviceStateListener listener : listeners) {
					// obj is null for the notice CardReadState sends on EVENT_WAITING_CARD_FAIL.
					// In that case listeners get a one-element array holding null.
					listener.onWaitingCardFail(new CardInfo2[] { (CardInfo2) msg.obj });
				}
				break;
			case Constant.Notify.NOTIFY_UNSELECTED_DEV:
				for (DeviceStateListener listener : listeners) {
					listener.onDeviceNotSelected();
				}
				break;
			case Constant.Notify.NOTIFY_LOSE_CONNECT:
				StateLogger.logInfo("NOTIFY_LOSE_CONNECT");
				for (DeviceStateListener listener : listeners) {
					listener.onLoseConnect();
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_AID_RID_FAIL:
				for (DeviceStateListener listener : listeners) {
					listener.onWriteAidRidFail();
				}
				break;
			case Constant.Notify.NOTIFY_CLOESED_BTOOTH:
				for (DeviceStateListener listener : listeners) {
					listener.onClosedBtooth();
				}
				break;
			case Constant.Notify.NOTIFY_CALCULATEMAC_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onCalculateMacSuccess((String) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_CONNECTING:
				for (DeviceStateListener listener : listeners) {
					listener.onConnecting(deviceInfo);
				}
				break;
			case Constant.Notify.NOTIFY_MAC_FAIL:
				for (DeviceStateListener listener : listeners) {
					listener.onCalculateMacFail();
				}
				break;
			case Constant.Notify.NOTIFY_PBOC_DATA_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onPBOCSuccess((NotifyPbocData) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_PBOC_DATA_FAIL:
				for (DeviceStateListener listener : listeners) {
					listener.onPBOCFail();
				}
				break;
			case Constant.Notify.NOTIFY_SEARCH_START_FAILURE:
				for (DeviceStateListener listener : listeners) {
					listener.onSearchStartFailure();
				}
				break;
			case Constant.Notify.NOTIFY_TRADE_FAIL:
				for (DeviceStateListener listener : listeners) {
					listener.onTradeFail();
				}
				break;
			case Constant.Notify.NOTIFY_DEV_PLUGGED:
				StateLogger.logInfo("NOTIFY_DEV_PLUGGED");
				for (DeviceStateListener listener : listeners) {
					listener.onDevPlugged();
				}
				break;
			case Constant.Notify.NOTIFY_READING_IC_CARD_FOR_V1:
				StateLogger.logInfo("NOTIFY_READING_IC_CARD_FOR_V1");
				for (DeviceStateListener listener : listeners) {
					listener.onReadingICCardForV1();
				}
				break;
			case Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN: {
				StateLogger.logInfo("NOTIFY_APP_LAYER_INPUT_PIN");
				StateLogger.logInfo("notify obj:" + msg.obj);
				// obj must be Object[]{amount String, CardInfo2}, the order CardReadState builds.
				Object[] host = (Object[]) msg.obj;
				for (DeviceStateListener listener : listeners) {
					listener.onAppLayerInputPin((CardInfo2) host[1], (String) host[0]);
				}
				break;
			}
			case Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT:
				for (DeviceStateListener listener : listeners) {
					listener.onAppLayerInputPinTimeout();
				}
				break;
			case Constant.Notify.NOTIFY_ERROR_MSG:
				for (DeviceStateListener listener : listeners) {
					listener.onErrorMsg((String) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_WORK_KEY_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onWriteWorkKeySuccess((String) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_READ_NFC_DATA_SUCCESS:
				for (DeviceStateListener listener : listeners) {
					listener.onReadNFCDataSuccess((CardInfo2) msg.obj);
				}
				break;
			// The final PBOC result code travels in arg1.
			case 533:
				for (DeviceStateListener listener : listeners) {
					listener.onFinalPBOCResult(msg.arg1);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Turns the driver's callbacks into machine events, so lost connection, plug-in and IC reading
	 * are handled by the current state, in order with the other messages.
	 */
	private PbocService.ListenerCallback deviceCallback = new PbocService.ListenerCallback() {

		@Override
		public void onLoseConnect() {
			StateLogger.logInfo("onLoseConnect");
			// Each state decides what a lost connection means. AidsWriteState defers it to
			// keyWriteState, while CardReadState and ConnectingState defer it to idleState.
			sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
		}

		@Override
		public void onDevicePlugged() {
			StateLogger.logInfo("onDevicePlugged");
			sendWhat(Constant.Event.EVENT_DEV_PLUGGED);
		}

		@Override
		public void onReadingICCard() {
			sendWhat(Constant.Event.EVENT_READING_IC_CARD_FOR_V1);
		}
	};
}
