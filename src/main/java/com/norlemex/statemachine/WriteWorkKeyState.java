/*
 * Runs the work key write step of the device state machine. An EVENT_WRITE_WORK_KEY message writes
 * the configured hex key to the device. On success or an absent key, the stored key is cleared
 * when flagged, the state switches to connected, and EVENT_WRITE_AID_RID is posted to start the
 * AID/RID step. Failures and lost connections also return to the connected state. Connection,
 * interrupt and re-sign-in requests become events that this state defers.
 */
package com.norlemex.statemachine;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.IsoUtil;
import com.norlemex.device.listener.CommandListener;

/**
 * 写工作密钥
 */

public class WriteWorkKeyState extends BaseState {
    public WriteWorkKeyState(StateMachine sm) {
        super(sm);
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what){
            case Constant.Action.ACTION_CONNECT_DEVICE:
                // A request for the device that is already current is ignored. A different target
                // replaces any pending connect and also posts an interrupt event, which this state
                // defers.
                if(!(msg.obj.equals(sm.getCurrentDevInfo()))){
                    SmLog.i("发起了新连接...");
                    removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                    sm.sendMessage(Constant.Event.EVENT_PENDING_CONNECT,msg.obj);
                    sm.sendEmptyMessage(Constant.Event.EVENT_INTERRUPT);
                }
                break;
            case Constant.Action.ACTION_INTERRUPT:
                removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                sm.sendEmptyMessage(Constant.Event.EVENT_INTERRUPT);
                break;
            case Constant.Action.ACTION_RESIGN_IN:
                removeDeferedQueueByWhat(Constant.Event.EVENT_RESIGN_IN);
                sm.sendMessage(Constant.Event.EVENT_RESIGN_IN,msg.obj);
                break;
            case Constant.Event.EVENT_WRITE_WORK_KEY:
                if(needWriteWorkKey()){
                    // The configured work key is a hex string, converted to bytes before the
                    // update call.
                    getDevice().updateWorkKey(IsoUtil.Hex2Byte(getDevice().getCurrentConfig().getWorkKey()), new CommandListener<Void>() {
                        @Override
                        public void onDevResponse(int reqId, AsyncResult<Void> result) {
                            // Type 17 means success and sends both the success event and a
                            // notification. Otherwise, code 1 becomes a lost connection and every
                            // other code a failure.
                            if(17==result.type){
                                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_WORK_KEY_SUCCESS);
                                sm.notifyMessage(Constant.Notify.NOTIFY_WRITE_WORK_KEY_SUCCESS,"写工作密钥成功!");
                            }else{
                                if(result.code==1)
                                    sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
                                else
                                    sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_WORK_KEY_FAIL);
                            }
                        }
                    });
                }else{
                    // An empty key or an unset update flag skips the write and follows the success
                    // path through EVENT_WORK_KEY_NULL.
                    sm.sendEmptyMessage(Constant.Event.EVENT_WORK_KEY_NULL);
                }
                break;
            case Constant.Event.EVENT_WRITE_WORK_KEY_SUCCESS:
            case Constant.Event.EVENT_WORK_KEY_NULL:
                // The stored key is cleared only when the update flag is set, so a key held
                // without that flag stays in the config.
                if(getDevice().getCurrentConfig().isNeedUpdateWorkKey())
                    getDevice().getCurrentConfig().clearWorkKey();
                setTransitionToState(connectedState);
                // Posted after choosing the connected state, so the AID/RID write follows as the
                // next step through the machine.
                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID);
                break;
            case Constant.Event.EVENT_WRITE_WORK_KEY_FAIL:
                setTransitionToState(connectedState);
                // Re-posts the failure event for the machine after the transition, then sends the
                // error text.
                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_WORK_KEY_FAIL);
                sm.notifyMessage(Constant.Notify.NOTIFY_ERROR_MSG,"写工作密钥失败...");
                break;
            // Lost-connection, pending-connect, interrupt and re-sign-in events are all held in
            // the deferred queue rather than handled in this state.
            case Constant.Event.EVENT_LOSE_CONNECT:
                setTransitionToState(connectedState);
                // 切换状态后同样放入延迟队列
            case Constant.Event.EVENT_PENDING_CONNECT:
            case Constant.Event.EVENT_INTERRUPT:
            case Constant.Event.EVENT_RESIGN_IN:
                pushDeferedQueue(msg);
                break;
            default:
                break;
        }
    }

    /**
     * True only when a config exists, its work key string is non-empty and the work key update
     * flag is set.
     */
    private boolean needWriteWorkKey(){
        boolean needWriteKey = false;
        DevConfig config = getDevice().getCurrentConfig();
        if(config !=null && (!TextUtils.isEmpty(config.getWorkKey()) )&&config.isNeedUpdateWorkKey()){
            needWriteKey = true;
        }
        return needWriteKey;
    }
}
