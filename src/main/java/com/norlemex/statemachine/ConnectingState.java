/*
 * Handles events while a connection is being made. It starts the device connect, turns the
 * asynchronous result codes into events, and routes success, failure, key-burn results and
 * interruptions to the next state. A request for a different device becomes a pending connect
 * followed by an interrupt that moves to the disconnecting state.
 */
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
		case Constant.Action.ACTION_CONNECT_DEVICE:
			// msg.obj must be non-null; a request for the device already being connected is
			// ignored.
			if (msg.obj.equals(sm.getCurrentDevInfo())) {
				SmLog.i("已在连接，别瞎点");
				break;
			}
			// 连接其他设备：先断开当前连接，断开后再连接新设备
			SmLog.i("发起了新连接...");
			removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
			// Any earlier deferred pending connect is dropped first. The new one is posted before
			// EVENT_INTERRUPT, so it sits ahead of it in the queue.
			sm.sendMessage(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
		case Constant.Action.ACTION_INTERRUPT:
			// Reached directly or by fall-through; only a direct interrupt clears the deferred
			// pending connect here, since the connect case has already cleared it.
			if (msg.what == Constant.Action.ACTION_INTERRUPT) {
				removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
			}
			sm.sendEmptyMessage(Constant.Event.EVENT_INTERRUPT);
			setTransitionToState(disconnectingState);
			break;
		case Constant.Event.EVENT_CONNECT_DEVICE:
			DevInfo info = (DevInfo) msg.obj;
			String tmk = info.getTmk();
			SmLog.i("tmk:" + tmk);
			// 去连接设备
			getDevice().connectDevice(info, new CommandListener<Void>() {
				
				@Override
				public void onDevResponse(int reqId, AsyncResult<Void> result) {
					SmLog.i(result.msg);
					// Types 1, 0, 22 and 23 become events; any other type posts nothing.
					if (result.type == 1) {
						sm.sendEmptyMessage(Constant.Event.EVENT_CONNECT_SUCCESS);
					} else if (result.type == 0){
						sm.sendEmptyMessage(Constant.Event.EVENT_CONNECT_FAIL);
					} else if (result.type == 22) {
						sm.sendEmptyMessage(Constant.Event.EVENT_BURN_TMK_SUCC);
					} else if (result.type == 23) {
						sm.sendEmptyMessage(Constant.Event.EVENT_BURN_TMK_FAIL);
					}
				}
			});
			// Sent as soon as the request is issued, before any result arrives.
			sm.notifyMessage(Constant.Notify.NOTIFY_CONNECTING);
			break;
		case Constant.Event.EVENT_CONNECT_SUCCESS: // 连接设备成功
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(Constant.Event.EVENT_FETCH_DEV_INFO);
			
			break;
		case Constant.Event.EVENT_CONNECT_FAIL:
			setTransitionToState(unconnectState);
			sm.notifyMessage(Constant.Notify.NOTIFY_CONNECT_DEV_FAIL);
			sm.notifyMessage(Constant.Notify.NOTIFY_ERROR_MSG, "连接设备失败...");
			break;
		case Constant.Event.EVENT_PENDING_CONNECT: // 延时触发出去
			pushDeferedQueue(msg);
			break;
		case Constant.Event.EVENT_BURN_TMK_SUCC:
			// Both burn outcomes move to connectedState and post EVENT_DISCONNECT, which that
			// state turns into a move to disconnectingState.
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(Constant.Event.EVENT_DISCONNECT);
			break;
		case Constant.Event.EVENT_BURN_TMK_FAIL:
			setTransitionToState(connectedState);
			sm.sendEmptyMessage(Constant.Event.EVENT_DISCONNECT);
			break;
		case Constant.Action.ACTION_RESIGN_IN:
			// Only stores the sign-in data in the device config; unlike ConnectedState, no write
			// or transition follows.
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
