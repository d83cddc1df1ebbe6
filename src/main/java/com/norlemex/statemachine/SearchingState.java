package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.DevInfo;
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
		case 1:
			sm.sendMessage(141, msg.obj);
			break;
		case 141:
			// 已有待连接的设备时替换它，否则保存后停止扫描
			if (containsDeferedMessage(msg.what)) {
				removeDeferedQueueByWhat(msg.what);
				pushDeferedQueue(msg);
				break;
			}
			pushDeferedQueue(msg);
		case 8: 
			if (msg.what == 8) {
				// 8 drops any pending connection before stopping the scan.
				removeDeferedQueueByWhat(141);
			}
			sm.stopScanDevice();
			break;
		case 9:
			// Only the latest 9 is kept.
			removeDeferedQueueByWhat(msg.what);
			pushDeferedQueue(msg);
			break;
		case 138:
			// Falls through on purpose to leave for unconnectState.
			sm.notifyMessage(518);
		case 123:
			// arg1 1 is a scan timeout and 3 a discovery failure; other values only change state.
			if (msg.arg1 == 1) {
				sm.notifyMessage(510);
			} else if (msg.arg1 == 3) {
				sm.notifyMessage(524);
			}
			setTransitionToState(unconnectState);
			break;
		case 105:
			sm.searchDevice(msg.arg1, new OnScanReceiveListener() {
				
				@Override
				public void stateTurningOff() {
					SmLog.w("蓝牙正在关闭");
					sm.sendMessage(123, Integer.valueOf(2));
				}
				
				@Override
				public void startDiscoveryFail() {
					SmLog.w("启动扫描失败，可能是驱动问题，也可能是蓝牙被禁止启动");
					sm.sendMessage(123, 3, 0);
					
				}
				
				@Override
				public void onScanDevTimeout() {
					SmLog.i("搜索设备超时...");
					sm.sendMessage(123, 1, 0);
				}
				
				@Override
				public void onFindDevReceive(HashMap<String, DevInfo> devices) {
					sm.notifyMessage(500, devices);
				}
				
				@Override
				public void onFindFinished() {
					SmLog.i("onFindFinished");
					sm.sendMessage(123, Integer.valueOf(0));
					
				}

				@Override
				public void onClosedBtooth() {
					sm.sendEmptyMessage(138);
				}

				@Override
				public void onConnectLose(DevInfo dev) {
					SmLog.i("onLoseConnect");
					if (dev != null) {
						SmLog.i("DevInfo  mac:"+dev.getMacAddress()+"   name:"+dev.getName());
						if (dev.equals(sm.getCurrentDevInfo())) {
							SmLog.i("待断开的蓝牙与当前蓝牙一致");
							// Only device types 6, 8 and 9 act on a lost link here, by sending
							// 125.
							if (sm.getCurrentDevType() == 6 || sm.getCurrentDevType() == 8 ||sm.getCurrentDevType() == 9) {
								SmLog.i("是三款需要在广播中处理断开的设备之一");
								sm.sendEmptyMessage(125);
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
