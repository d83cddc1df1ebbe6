package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.DevInfo;
import com.norlemex.device.listener.CommandListener;

/**
 * 连接状态
 */
public class ConnectingState extends BaseState {

	public ConnectingState(StateMachine sm) {
		super(sm);
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case 1:
			// Calls equals on msg.obj, so obj must not be null.
			if (msg.obj.equals(sm.getCurrentDevInfo())) {
				SmLog.i("已在连接，别瞎点");
				break;
			}
			// 连接其他设备：先断开当前连接，断开后再连接新设备
			SmLog.i("发起了新连接...");
			// Keeps only the newest target. The new 141 is posted ahead of 145.
			removeDeferedQueueByWhat(141);
			sm.sendMessage(141, msg.obj);
		case 7:
			// Only a plain 7 clears pending reconnects. A 1 reaching here has just queued its own.
			if (msg.what == 7) {
				removeDeferedQueueByWhat(141);
			}
			sm.sendEmptyMessage(145);
			setTransitionToState(disconnectingState);
			break;
		case 101:
			DevInfo info = (DevInfo) msg.obj;
			String tmk = info.getTmk();
			SmLog.i("tmk:" + tmk);
			// 去连接设备
			getDevice().connectDevice(info, new CommandListener<Void>() {
				
				@Override
				public void onDevResponse(int reqId, AsyncResult<Void> result) {
					SmLog.i(result.msg);
					if (result.type == 1) {
						sm.sendEmptyMessage(102);
					} else if (result.type == 0){
						sm.sendEmptyMessage(103);
					} else if (result.type == 22) {
						sm.sendEmptyMessage(160);
					} else if (result.type == 23) {
						sm.sendEmptyMessage(161);
					}
				}
			});
			// Sent right after the request starts, before any connection result.
			sm.notifyMessage(520);
			break;
		case 102: // 连接设备成功
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(108);
			
			break;
		case 103:
			setTransitionToState(unconnectState);
			sm.notifyMessage(509);
			sm.notifyMessage(530, "连接设备失败...");
			break;
		case 141: // 延时触发出去
			pushDeferedQueue(msg);
			break;
		case 160:
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(132);
			break;
		case 161:
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(132);
			break;
		// Stores the config without changing state.
		case 14:
			Object[] obj = (Object[]) msg.obj;
			String workKey = (String) obj[0];
			String[] aid = (String[]) obj[1];
			String[] rid = (String[]) obj[2];
			getDevice().getCurrentConfig().setWorkKey(workKey);
			getDevice().getCurrentConfig().setAids(aid);
			getDevice().getCurrentConfig().setRids(rid);
			break;
		default:
			break;
		}
	}

}
