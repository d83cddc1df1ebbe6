package com.norlemex.session;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;
import com.norlemex.statemachine.Constant;

/**
 * 写工作密钥: 113 writes the work key, 114 (written) and 126 (nothing to write) go on to the
 * AID/RID write with 110, 134 reports the failure through keyWriteState.
 */
public class PendingState extends DeviceStates {

    public PendingState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {
            case Constant.Action.ACTION_CONNECT_DEVICE:
                // A new connection does not interrupt the key write: 141 and 145 are queued and
                // deferred here.
                if (!msg.obj.equals(machine.getDeviceInfo())) {
                    StateLogger.logInfo("发起了新连接...");
                    removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                    machine.sendWhatObj(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
                    machine.sendWhat(Constant.Event.EVENT_INTERRUPT);
                }
                break;
            case Constant.Action.ACTION_INTERRUPT:
                removeDeferredWhat(Constant.Event.EVENT_PENDING_CONNECT);
                machine.sendWhat(Constant.Event.EVENT_INTERRUPT);
                break;
            case Constant.Action.ACTION_RESIGN_IN:
                removeDeferredWhat(Constant.Event.EVENT_RESIGN_IN);
                machine.sendWhatObj(Constant.Event.EVENT_RESIGN_IN, msg.obj);
                break;
            case Constant.Event.EVENT_WRITE_WORK_KEY:
                if (needsWorkKeyWrite()) {
                    getService().updateWorkKey(ByteUtils2.fromHex(getService().getSession().getWorkKey()), new ResultCallback<Void>() {
                        @Override
                        public void onResult(int requestCode, CallResult<Void> result) {
                            StateLogger.logInfo(result.message);
                            // Code 17 is success. Status 1 is a lost link, any other failure 134.
                            if (17 == result.code) {
                                machine.sendWhat(Constant.Event.EVENT_WRITE_WORK_KEY_SUCCESS);
                                machine.dispatchObject(Constant.Notify.NOTIFY_WRITE_WORK_KEY_SUCCESS, "写工作密钥成功!");
                            } else if (result.status == 1) {
                                machine.sendWhat(Constant.Event.EVENT_LOSE_CONNECT);
                            } else {
                                machine.sendWhat(Constant.Event.EVENT_WRITE_WORK_KEY_FAIL);
                            }
                        }
                    });
                } else {
                    machine.sendWhat(Constant.Event.EVENT_WORK_KEY_NULL);
                }
                break;
            case Constant.Event.EVENT_WRITE_WORK_KEY_SUCCESS:
            case Constant.Event.EVENT_WORK_KEY_NULL:
                if (getService().getSession().isNeedUpdateWorkKey()) {
                    getService().getSession().clearWorkKey();
                }
                transitionTo(keyWriteState);
                machine.sendWhat(Constant.Event.EVENT_WRITE_AID_RID);
                break;
            case Constant.Event.EVENT_WRITE_WORK_KEY_FAIL:
                transitionTo(keyWriteState);
                machine.sendWhat(Constant.Event.EVENT_WRITE_WORK_KEY_FAIL);
                machine.dispatchObject(Constant.Notify.NOTIFY_ERROR_MSG, "写工作密钥失败...");
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                transitionTo(keyWriteState);
                // falls through
            case Constant.Event.EVENT_PENDING_CONNECT:
            case Constant.Event.EVENT_INTERRUPT:
            case Constant.Event.EVENT_RESIGN_IN:
                deferMessage(msg);
                break;
            default:
                break;
        }
    }

    private boolean needsWorkKeyWrite() {
        DeviceType config = getService().getSession();
        return config != null && !TextUtils.isEmpty(config.getWorkKey()) && config.isNeedUpdateWorkKey();
    }
}
