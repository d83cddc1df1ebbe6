/*
 * Drives a card-reader device through an event-driven state machine and reports results to UI
 * listeners. Public calls such as connectDevice, startTrade or searchDevice(int) only pack their
 * arguments into a Message and queue it on the inherited machine, where the current BaseState
 * handles it. Device callbacks enter the same queue through devListener as Event codes. States
 * report back through notifyMessage, which posts to notifyHandler on the main looper, so
 * NotifyListener callbacks run on the main thread. onStateChanged maps the active state object to
 * the bit-flag curState that isCurrentStateOf tests.
 */
package com.norlemex.statemachine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.norlemex.device.AbsScanDeviceUtil;
import com.norlemex.device.CallbackPBOCData;
import com.norlemex.device.CardInfo;
import com.norlemex.device.DevFactory;
import com.norlemex.device.DevInfo;
import com.norlemex.device.IDevice;
import com.norlemex.device.IsoUtil;
import com.norlemex.cnepayinterfacelib.NotifyPBOCData;
import com.norlemex.device.OnScanReceiveListener;
import com.norlemex.device.ScanDeviceFactory;
import com.norlemex.device.impl.Elvotro_i21_DeviceImpl;
import com.norlemex.manager.NotifyListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class StateMachine extends AbsStateMachine {
	private DevFactory factory;
	private Context context;
	/**
	 * Read only on the main thread, inside notifyHandler and the posted state-change runnable;
	 * register and unRegister throw unless called there, so the list has no locking.
	 */
	private List<NotifyListener> listeners = new ArrayList<NotifyListener>();
	/**
	 * Volatile because searchDevice(int, listener) and stopScanDevice read it directly on the
	 * caller's thread, outside the message queue.
	 */
	private volatile IDevice device;
	/**
	 * Bit flag of the coarse state reported to listeners; stays 0 until the runnable posted by the
	 * constructor's onStateChanged call has run.
	 */
	private int curState = 0;
	private final AbsScanDeviceUtil scanDevice;
	private int currentDevType;

	/**
	 * Runs on the main looper, so notifyMessage can be called from any thread; each Notify code
	 * fans out to every registered listener, and a code with no case here is only logged.
	 */
	private Handler notifyHandler = new Handler(Looper.getMainLooper()) {
		public void handleMessage(Message msg) {
			SmLog.i("notify="+Constant.toString(msg.what));
			switch (msg.what) {
			case Constant.Notify.NOTIFY_FIND_DEVICE:
				for (NotifyListener l : listeners) {
					l.onFindDevice((Map) msg.obj);
				}
				break;
			// currentDevInfo is read when the message is delivered, not when it was sent, so
			// listeners see the value from the latest setCurrentDevInfo call.
			case Constant.Notify.NOTIFY_CONNECT_DEV_SUCCESS:
				for (NotifyListener l : listeners) {
					l.onConnectDevSuccess(currentDevInfo);
				}
				break;
			case Constant.Notify.NOTIFY_CONNECT_DEV_FAIL:
				for (NotifyListener l : listeners) {
					l.onConnectDevFail(currentDevInfo);
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_AID_RID_SUCCESS:
				for (NotifyListener l : listeners) {
					l.onWriteAidRidSuccess(currentDevInfo);
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_AID_RID_FAIL:
				for (NotifyListener l : listeners) {
					l.onWriteAidRidFail();
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_WORK_KEY_SUCCESS:
				for (NotifyListener l : listeners) {
					l.onWriteWorkKeySuccess((String) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_WRITE_WORK_KEY_FAIL:
				for (NotifyListener l : listeners) {
					l.onWriteWorkKeyFail();
				}
				break;
			case Constant.Notify.NOTIFY_DISCONNECT_SUCCESS:
				for (NotifyListener l : listeners) {
					l.onDisconnectSuccess();
				}
				break;
			case Constant.Notify.NOTIFY_UNSELECTED_DEV:
				for (NotifyListener l : listeners) {
					l.onDeviceNotSelected();
				}
				break;
			case Constant.Notify.NOTIFY_SEARCH_TIMEOUT:
				for (NotifyListener l : listeners) {
					l.onSearchTimeout();
				}
				break;
			case Constant.Notify.NOTIFY_SEARCH_START_FAILURE:
				for (NotifyListener l : listeners) {
					l.onSearchStartFailure();
				}
				break;
			case Constant.Notify.NOTIFY_WAITING_CARD_SUCCESS:
				for (NotifyListener l : listeners) {
					// The card kind travels in arg2; arg1 is ignored.
					l.onWaitingCardSuccess(msg.arg2);
				}
				break;
			case Constant.Notify.NOTIFY_WAITING_CARD_FAIL:
				SmLog.i("NOTIFY_WAITING_CARD_FAIL");
				for (NotifyListener l : listeners) {
					// obj is null when a state sends this code with notifyMessage(type) alone, so
					// listeners must accept a null CardInfo.
					l.onWaitingCardFail((CardInfo) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_TRADE_TIMEOUT:
				for (NotifyListener l : listeners) {
					l.onTradeTimeout();
				}
				break;
			case Constant.Notify.NOTIFY_READ_IC_DATA_SUCCESS:
				for (NotifyListener l : listeners) {
					l.onReadIcDataSuccess((CardInfo) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_READ_CIPHER_DATA_SUCCESS:
				for (NotifyListener l : listeners) {
					l.onReadCipherDataSuccess((CardInfo) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_PBOC_DATA_SUCCESS:
				for (NotifyListener l : listeners) {
					l.onPBOCSuccess((NotifyPBOCData) msg.obj);
				}
				break;
			case Constant.Notify.NOTIFY_PBOC_DATA_FAIL:
				for (NotifyListener l : listeners) {
					l.onPBOCFail();
				}
				break;
			case Constant.Notify.NOTIFY_TRADE_FAIL:
				for (NotifyListener l : listeners) {
					l.onTradeFail();
				}
				break;
			case Constant.Notify.NOTIFY_LOSE_CONNECT:
				SmLog.i("NOTIFY_LOSE_CONNECT");
				for (NotifyListener l : listeners) {
					l.onLoseConntect();
				}
				break;
			case Constant.Notify.NOTIFY_DEV_PLUGGED:
				SmLog.i("NOTIFY_DEV_PLUGGED");
				for (NotifyListener l : listeners) {
					l.onDevPlugged();
				}
				break;
			case Constant.Notify.NOTIFY_WRITER_AID_RID_INTERRUPT:
				for (NotifyListener l : listeners) {
					l.writeAidRidInterruptSuccess();
				}
				break;
			case Constant.Notify.NOTIFY_CANCEL_SUCCESS:
				for (NotifyListener l : listeners) {
					l.userCancelSuccess();
				}
				break;
			case Constant.Notify.NOTIFY_BYPASSED:
				for (NotifyListener l : listeners) {
					l.bypassedEvent();
				}
				break;
			case Constant.Notify.NOTIFY_ERROR_MSG:
				for (NotifyListener l : listeners) {
					l.onErrorMsg((String) msg.obj);
				}
				break;
		case Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN:
			SmLog.i("NOTIFY_APP_LAYER_INPUT_PIN");
			SmLog.i("notify obj:"+msg.obj);
			// Senders must pack obj as Object[] with the String at index 0 and the CardInfo at
			// index 1; any other shape throws ClassCastException here.
			Object[] obj=(Object[]) msg.obj;
			for (NotifyListener l : listeners) {
				l.onAppLayerInputPin((CardInfo)obj[1], (String)obj[0]);
			}
			break;
		case Constant.Notify.NOTIFY_APP_LAYER_INPUT_PIN_TIMEOUT:
			for (NotifyListener l : listeners) {
				l.onAppLayerInputPinTimeout();
			}
			break;
		case Constant.Notify.NOTIFY_READING_IC_CARD_FOR_V1:
			SmLog.i("NOTIFY_READING_IC_CARD_FOR_V1");
			for (NotifyListener l : listeners) {
				l.onReadingICCardForV1();
			}
			break;
		case Constant.Notify.NOTIFY_CALCULATEMAC_SUCCESS:
			for (NotifyListener l : listeners) {
				l.onCalculateMacSuccess((String)msg.obj);
			}
			break;
		case Constant.Notify.NOTIFY_MAC_FAIL:
			for (NotifyListener l : listeners) {
				l.onCalculateMacFail();
			}
			break;
		case Constant.Notify.NOTIFY_CONNECTING:
			for (NotifyListener l : listeners) {
				l.onConnecting(currentDevInfo);
			}
			break;
		case Constant.Notify.NOTIFY_CLOESED_BTOOTH:
			for (NotifyListener l : listeners) {
				l.onClosedBtooth();
			}
			break;
		case Constant.Notify.NOTIFY_READ_NFC_DATA_SUCCESS:
			for (NotifyListener l : listeners) {
				l.onReadNFCDataSuccess((CardInfo) msg.obj);
			}
			break;
			}

		}
	};
	private DevInfo currentDevInfo;

	/**
	 * No device is chosen here; device stays null until setDevice runs. The initial state is
	 * passed through onStateChanged so it is mapped to curState like any later change.
	 */
	public StateMachine(Context context) {
		this.context = context;
		factory = DevFactory.createInstance(context);
		currentState = BaseState.initState(this);
		scanDevice = ScanDeviceFactory.createInstance(context);
		onStateChanged(null, currentState);
	}

	@Override
	protected void onStateChanged(final AbsState<?> oldState,
			final AbsState<?> newState) {
		// Posted to the main looper so curState and the listener list are only touched on the main
		// thread, matching the checks in register and unRegister.
		notifyHandler.post(new Runnable() {
			@Override
			public void run() {
				int lastState = curState;
				// 状态位：1未连接 2搜索中 4连接中 8待机 16断开中 32离开待机状态
				if (newState == BaseState.unconnectState) {
					curState = 1;
				} else if (newState == BaseState.searchingState) {
					curState = 2;
				}
				// Checks run in order and later matches overwrite earlier ones; states not named
				// here keep the previous value.
				if (newState == BaseState.connectingState
						|| newState == BaseState.writeWorkKeyState
						|| newState == BaseState.writeAidRidState)
					curState = 4;

				if (newState == BaseState.standbyState)
					curState = 8;
				if (newState == BaseState.disconnectingState)
					curState = 16;
				// Leaving standby for anything but connectedState overrides the steps above:
				// standby to disconnectingState first sets 16, then ends as 32.
				if (oldState == BaseState.standbyState && newState != BaseState.connectedState)
					curState = 32;
				// Only real changes are reported: connectingState to writeWorkKeyState maps 4 to 4
				// and produces no onChangeState call.
				if (curState != lastState) {
					for (NotifyListener l : listeners) {
						l.onChangeState(lastState, curState);
					}
				}
			}
		});
	}
	/**
	 * 检测当前状态
	 * @param state
	 * @return
	 */
	public boolean isCurrentStateOf(int state){
		// True when every bit of curState is in the mask: with curState 8, a mask of 8|32 (40)
		// gives 8&40=8, true; with curState 4 it gives 0, false. While curState is still 0, any
		// mask returns true.
		return (this.curState&state)==this.curState;
	}
	
	/**
	 * 连接指定设备
	 * @param devInfo 要连接的设备信息
	 */
	public void connectDevice(DevInfo devInfo) {
		// Queued rather than run, so the request is handled by whichever state is current;
		// UnconnectState answers NOTIFY_UNSELECTED_DEV when no device is set.
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_CONNECT_DEVICE;
		msg.obj = devInfo;
		sendMessage(msg);
	}
	
	/**
	 * 开始交易
	 * @param timeout 超时时间
	 * @param amount 交易金额
	 * @param type 支持的交易方式
	 */
	public void startTrade(int timeout, String amount, int type) {
		// Layout: arg1 timeout, arg2 payment types, obj amount string; WaitingSwipingCardState
		// reads EVENT_START_WAITING_CARD with the same layout.
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_START_TRADE;
		msg.arg2=type;
		msg.arg1=timeout;
		msg.obj=amount;
		sendMessage(msg);
	}
	
	public void disconnect() {
		sendEmptyMessage(Constant.Action.ACTION_DISCONNECT);
	}
	
	public void interrupt(){
		sendEmptyMessage(Constant.Action.ACTION_INTERRUPT);
	}
	
	public void calculateMac(String macData){
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_CALCULATEMAC;
		msg.obj = macData;
		sendMessage(msg);
	}
	
	public void showText(String text, int timeout){
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_DISPLAY;
		msg.arg1 = timeout;
		msg.obj = text;
		sendMessage(msg);
	}
	
	public void finalPBOC(){
		sendEmptyMessage(Constant.Action.ACTION_FINAL_PBOC);
	}
	
	/**
	 * 开始搜索设备
	 * @param timeout 搜索超时时间
	 */
	public void searchDevice(int timeout) {
		
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_SEARCH_DEV;
		msg.arg1 = timeout;
		sendMessage(msg);
	}
	
	/**
	 * i21设备使用自身的扫描方法，其他设备使用scanDevice搜索
	 * @param timeout 搜索超时时间
	 * @param l 扫描结果监听
	 */
	public void searchDevice(int timeout,OnScanReceiveListener l){
		// Unlike the other public calls, this bypasses the message queue and runs on the caller's
		// thread, choosing the scanner from the device class at that moment.
		if (device instanceof Elvotro_i21_DeviceImpl) {
			((Elvotro_i21_DeviceImpl) device).startScanDevice(timeout, l);
		} else {
			scanDevice.startDevSearch(timeout, l);
		}
	}
	
	public void stopScanDevice(){
		if(device instanceof Elvotro_i21_DeviceImpl){
			((Elvotro_i21_DeviceImpl)device).stopScanDevice();
		}else{
			scanDevice.stopSearch();
		}
	}
	
	public void onLineICProcess(String generatedKey,String pbocData){
		// The hex string is converted to bytes here, on the caller's thread, before the message is
		// queued.
		CallbackPBOCData pdata = new CallbackPBOCData(generatedKey, IsoUtil.Hex2Byte(pbocData));
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_ONLINE_IC_PROCESS;
		msg.obj = pdata;
		sendMessage(msg);
	}
	
	public void changeDevType(int devType){
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_CHANGE_DEV;
		msg.arg1 = devType;
		sendMessage(msg);
	}

	public void reSignIn(String workKey,String [] aids,String [] rids){
		
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_RESIGN_IN;
		// Handlers must unpack obj in this order: work key, AID array, RID array.
		msg.obj = new Object[]{workKey,aids,rids};
		sendMessage(msg);
	}
	
	public void stopSearchDevice() {
		sendEmptyMessage(Constant.Action.ACTION_STOP_SEARCH);
	}

	public void register(NotifyListener listener) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("注册监听必须在主线程中操作");
		}
		this.listeners.add(listener);
	}
	
	public void setPassword(CardInfo cardInfo){
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_APP_LAYER_PIN_SUCCESS;
		msg.obj = cardInfo;
		sendMessage(msg);
	}
	
	public void inputPasswordFail(){
		Message msg = Message.obtain();
		msg.what = Constant.Action.ACTION_APP_LAYER_PIN_FAIL;
		sendMessage(msg);

	}
	

	public void unRegister(NotifyListener listener) {
		if (Looper.myLooper() != Looper.getMainLooper()) {
			throw new RuntimeException("注销监听必须在主线程中操作");
		}
		this.listeners.remove(listener);
	}

	/**
	 * Each overload only posts to notifyHandler, so it returns at once and listeners run later on
	 * the main thread, in posting order.
	 */
	public void notifyMessage(int type, Object obj) {
		notifyHandler.obtainMessage(type, obj).sendToTarget();
	}

	public void notifyMessage(int type) {
		notifyHandler.sendEmptyMessage(type);
	}

	public void notifyMessage(int type, int arg1, int arg2) {
		notifyHandler.obtainMessage(type, arg1, arg2).sendToTarget();
	}
	
	public void notifyMessage(int type, int arg1, int arg2, Object obj) {
		notifyHandler.obtainMessage(type, arg1, arg2, obj).sendToTarget();
	}

	/**
	 * Unhooks devListener from the previous device before swapping it. If the factory returns null
	 * for the type, device becomes null and UnconnectState refuses connect requests until a valid
	 * type is set.
	 */
	public void setDevice(int deviceType) {
		this.currentDevType=deviceType;
		if(device!=null){
			device.setDeviceListener(null);
		}
		this.device = this.factory.getDeviceInstance(deviceType);
		SmLog.i("setDevice:"+device+"  "+deviceType);
		if(device!=null){
			device.setDeviceListener(devListener);
		}
	}

	public int getCurrentDevType() {
		return currentDevType;
	}
	
	public IDevice getDevice() {
		return device;
	}

	public DevFactory getFactory() {
		return factory;
	}

	public Context getContext() {
		return context;
	}

	public DevInfo getCurrentDevInfo() {
		return currentDevInfo;
	}

	/**
	 * Stamps the stored DevInfo with currentDevType, so setDevice must run first for the type to
	 * be right; a null argument throws NullPointerException, which UnconnectState avoids by
	 * checking first.
	 */
	public void setCurrentDevInfo(DevInfo currentDevInfo) {
		this.currentDevInfo = currentDevInfo;
		currentDevInfo.setType(currentDevType);
	}
	/**
	 * Turns device callbacks into Event messages on the machine's queue so the current state
	 * decides how to react; for example, TextDisplayState and WaitingSwipingCardState move to
	 * standbyState on EVENT_LOSE_CONNECT.
	 */
	private IDevice.DeviceListener devListener=new IDevice.DeviceListener() {
		
		@Override
		public void onLoseConnect() {
			SmLog.i("onLoseConnect");
			sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
		}
		
		@Override
		public void onDevicePlugged() {
			SmLog.i("onDevicePlugged");
			sendEmptyMessage(Constant.Event.EVENT_DEV_PLUGGED);
		}

		@Override
		public void onReadingICCard() {
			sendEmptyMessage(Constant.Event.EVENT_READING_IC_CARD_FOR_V1);
			
		}
	};
	
}
