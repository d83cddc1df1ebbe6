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
		// This falls through into the connect case. A 141 is handled as a connect request only
		// when no other 141 is still queued. Otherwise this one is skipped.
		case 141:
			// 没有相同的待处理消息时，按连接设备继续处理
			if(hasMessage(141))
				break;
		case 1:
			// Without a selected device, this reports "not selected" and stays unconnected.
			if(getDevice() == null){
				sm.notifyMessage(515);
				return;
			}
			// The transition happens before the null check. A null devInfo therefore enters
			// connectingState and is then failed with event 103.
			setTransitionToState(connectingState);
			DevInfo devInfo=(DevInfo)msg.obj;
			if(devInfo==null){
				SmLog.e("请使用searchDevice方法获取DevInfo对象进行连接，请先搜索设备...");
				sm.sendEmptyMessage(103);
				break;
			}
			sm.setCurrentDevInfo(devInfo);
			sm.sendMessage(101, msg.obj);
			break;
		case 4:
			sm.notifyMessage(508);
			break;
			
		case 154:
			sm.notifyMessage(526);
			break;
			
		case 103:
			sm.notifyMessage(509);
			break;
		case 6:
			setTransitionToState(searchingState);
			sm.sendMessage(105,msg.arg1,0);
			break;
		case 7:
			// In this state, an interrupt only cancels a pending 141.
			removeMessage(141);
			break;
		case 9:
			sm.setDevice(msg.arg1);
			return;
		case 11:
			sm.notifyMessage(523);
		}
	}
}
