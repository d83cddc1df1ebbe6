/*
 * Runs a device scan and sends the scanner callbacks back to the machine as events.
 * EVENT_SEARCH_DEV starts the scan with arg1 passed to searchDevice. A connect request is kept as
 * a deferred EVENT_PENDING_CONNECT and stops the scan. A finished search, a timeout or a start
 * failure moves to unconnectState, with a notification where arg1 calls for one.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.DevInfo;
import com.norlemex.device.DeviceType;
import com.norlemex.device.OnScanReceiveListener;

import java.util.HashMap;

/**
 * 搜索状态
 */
public class SearchingState extends BaseState {
	public SearchingState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case Constant.Action.ACTION_CONNECT_DEVICE:
			// The action is re-sent as EVENT_PENDING_CONNECT so the deferral logic below applies
			// to it.
			sm.sendMessage(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
			break;
		case Constant.Event.EVENT_PENDING_CONNECT:
			// 已有待连接的设备时替换它，否则保存后停止扫描
			if (containsDeferedMessage(msg.what)) {
				removeDeferedQueueByWhat(msg.what);
				pushDeferedQueue(msg);
				break;
			}
			pushDeferedQueue(msg);
		case Constant.Action.ACTION_STOP_SEARCH: 
			// The connect path falls through to here after deferring its message. This check
			// removes a pending connect only on an explicit stop, so the request just saved
			// survives. Both paths stop the scan.
			if (msg.what == Constant.Action.ACTION_STOP_SEARCH) {
				removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
			}
			sm.stopScanDevice();
			break;
		case Constant.Action.ACTION_CHANGE_DEV:
			// Only the most recent device-change request is kept deferred.
			removeDeferedQueueByWhat(msg.what);
			pushDeferedQueue(msg);
			break;
		case Constant.Event.EVENT_CLOSED_BTOOTH:
			// Falls through with the arg1 of an empty message, which is 0. So after the
			// Bluetooth-closed notification, it just moves to unconnectState with no timeout or
			// start-failure notification.
			sm.notifyMessage(Constant.Notify.NOTIFY_CLOESED_BTOOTH);
		case Constant.Event.EVENT_SEARCH_FINISHED:
			if (msg.arg1 == 1) {
				sm.notifyMessage(Constant.Notify.NOTIFY_SEARCH_TIMEOUT);
			} else if (msg.arg1 == 3) {
				sm.notifyMessage(Constant.Notify.NOTIFY_SEARCH_START_FAILURE);
			}
			setTransitionToState(unconnectState);
			break;
		case Constant.Event.EVENT_SEARCH_DEV:
			sm.searchDevice(msg.arg1, new OnScanReceiveListener() {
				
				@Override
				public void stateTurningOff() {
					SmLog.w("蓝牙正在关闭");
					sm.sendMessage(Constant.Event.EVENT_SEARCH_FINISHED, Integer.valueOf(2));
				}
				
				@Override
				public void startDiscoveryFail() {
					SmLog.w("启动扫描失败，可能是驱动问题，也可能是蓝牙被禁止启动");
					sm.sendMessage(Constant.Event.EVENT_SEARCH_FINISHED, 3, 0);
					
				}
				
				@Override
				public void onScanDevTimeout() {
					SmLog.i("搜索设备超时...");
					sm.sendMessage(Constant.Event.EVENT_SEARCH_FINISHED, 1, 0);
				}
				
				@Override
				public void onFindDevReceive(HashMap<String, DevInfo> devices) {
					sm.notifyMessage(Constant.Notify.NOTIFY_FIND_DEVICE, devices);
				}
				
				@Override
				public void onFindFinished() {
					SmLog.i("onFindFinished");
					sm.sendMessage(Constant.Event.EVENT_SEARCH_FINISHED, Integer.valueOf(0));
					
				}

				@Override
				public void onClosedBtooth() {
					sm.sendEmptyMessage(Constant.Event.EVENT_CLOSED_BTOOTH);
				}

				@Override
				public void onConnectLose(DevInfo dev) {
					SmLog.i("onLoseConnect");
					if (dev != null) {
						SmLog.i("DevInfo  mac:"+dev.getMacAddress()+"   name:"+dev.getName());
						// A disconnect is forwarded as EVENT_LOSE_CONNECT only when it concerns
						// the current device and that device is one of the three listed types. A
						// null device or any other device is only logged.
						if (dev.equals(sm.getCurrentDevInfo())) {
							SmLog.i("待断开的蓝牙与当前蓝牙一致");
							if (sm.getCurrentDevType() == DeviceType.DEV_TYPE_DH_A19 || sm.getCurrentDevType() == DeviceType.DEV_TYPE_TY_63250 ||sm.getCurrentDevType() == DeviceType.DEV_TYPE_TY_71249) {
								SmLog.i("是三款需要在广播中处理断开的设备之一");
								sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
							}
						} else {
							SmLog.i("待断开的蓝牙与当前蓝牙不一致，不处理");
						}
					}
				}
			});
			break;
		default:
			break;
		}
	}
}
