/*
 * Holds the machine while no device is connected. It accepts device changes and starts a search or
 * a connection. It answers trade requests with NOTIFY_BYPASSED and online IC requests with
 * NOTIFY_PBOC_DATA_FAIL. On entry it clears the current KSN in the device config.
 */
package com.norlemex.statemachine;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.config.DevConfig;
import com.norlemex.device.DevInfo;

public class UnconnectState extends BaseState {

	public UnconnectState(StateMachine sm) {
		super(sm);
	}
	
	@Override
	protected void enter() {
		super.enter();
		if(getDevice() != null) {
			DevConfig conf = getDevice().getCurrentConfig();
			// 在断开连接时，应当清除历史的KSN，防止影响下一次连接
			conf.setCurrentKsn(null);
			if(!TextUtils.isEmpty(conf.getTargetKsn()))
				SmLog.w("Config target KSN not cleared for the next connection");
		}
	}

	@Override
	public void handle(Message msg) {
		switch (msg.what) {
		case Constant.Event.EVENT_PENDING_CONNECT:
			// 没有相同的待处理消息时，按连接设备继续处理
			if(hasMessage(Constant.Event.EVENT_PENDING_CONNECT))
				break;
		case Constant.Action.ACTION_CONNECT_DEVICE:
			if(getDevice() == null){
				sm.notifyMessage(Constant.Notify.NOTIFY_UNSELECTED_DEV);
				return;
			}
			// The transition is requested before the null check, so a missing DevInfo still heads
			// to connectingState, with EVENT_CONNECT_FAIL queued behind it.
			setTransitionToState(connectingState);
			DevInfo devInfo=(DevInfo)msg.obj;
			if(devInfo==null){
				SmLog.e("请使用searchDevice方法获取DevInfo对象进行连接，请先搜索设备...");
				sm.sendEmptyMessage(Constant.Event.EVENT_CONNECT_FAIL);
				break;
			}
			sm.setCurrentDevInfo(devInfo);
			sm.sendMessage(Constant.Event.EVENT_CONNECT_DEVICE, msg.obj);
			break;
		case Constant.Action.ACTION_START_TRADE:
			sm.notifyMessage(Constant.Notify.NOTIFY_BYPASSED);
			break;
			
		case Constant.Event.EVENT_DEV_PLUGGED:
			sm.notifyMessage(Constant.Notify.NOTIFY_DEV_PLUGGED);
			break;
			
		case Constant.Event.EVENT_CONNECT_FAIL:
			sm.notifyMessage(Constant.Notify.NOTIFY_CONNECT_DEV_FAIL);
			break;
		case Constant.Action.ACTION_SEARCH_DEV:
			setTransitionToState(searchingState);
			sm.sendMessage(Constant.Event.EVENT_SEARCH_DEV,msg.arg1,0);
			break;
		case Constant.Action.ACTION_INTERRUPT:
			// Drops queued pending connects so none fires after an interrupt.
			removeMessage(Constant.Event.EVENT_PENDING_CONNECT);
			break;
		case Constant.Action.ACTION_CHANGE_DEV:
			sm.setDevice(msg.arg1);
			return;
		case Constant.Action.ACTION_ONLINE_IC_PROCESS:
			sm.notifyMessage(Constant.Notify.NOTIFY_PBOC_DATA_FAIL);
		}
	}
}
