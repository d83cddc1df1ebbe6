package com.norlemex.session;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.config.DeviceType;
import com.norlemex.device.ByteUtils2;
import com.norlemex.device.CallResult;
import com.norlemex.b.listener.ResultCallback;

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
            case 1: // ACTION_CONNECT_DEVICE
                // A new connection does not interrupt the key write: 141 and 145 are queued and
                // deferred here.
                if (!msg.obj.equals(machine.getDeviceInfo())) {
                    StateLogger.logInfo("发起了新连接...");
                    removeDeferredWhat(141);
                    machine.sendWhatObj(141, msg.obj);
                    machine.sendWhat(145);
                }
                break;
            case 7: // ACTION_INTERRUPT
                removeDeferredWhat(141);
                machine.sendWhat(145);
                break;
            case 14: // ACTION_RESIGN_IN
                removeDeferredWhat(153);
                machine.sendWhatObj(153, msg.obj);
                break;
            case 113: // EVENT_WRITE_WORK_KEY
                if (needsWorkKeyWrite()) {
                    getService().sendBytes(ByteUtils2.fromHex(getService().getSession().getWorkKey()), new ResultCallback<Void>() {
                        @Override
                        public void onResult(int requestCode, CallResult<Void> result) {
                            StateLogger.logInfo(result.message);
                            // Code 17 is success. Status 1 is a lost link, any other failure 134.
                            if (17 == result.code) {
                                machine.sendWhat(114);
                                machine.dispatchObject(531, "写工作密钥成功!");
                            } else if (result.status == 1) {
                                machine.sendWhat(125);
                            } else {
                                machine.sendWhat(134);
                            }
                        }
                    });
                } else {
                    machine.sendWhat(126);
                }
                break;
            case 114: // EVENT_WRITE_WORK_KEY_SUCCESS
            case 126: // EVENT_NO_WORK_KEY
                if (getService().getSession().isNeedUpdateWorkKey()) {
                    getService().getSession().clearWorkKey();
                }
                transitionTo(keyWriteState);
                machine.sendWhat(110);
                break;
            case 134: // EVENT_WRITE_WORK_KEY_FAIL
                transitionTo(keyWriteState);
                machine.sendWhat(134);
                machine.dispatchObject(530, "写工作密钥失败...");
                break;
            case 125: // EVENT_LOSE_CONNECT
                transitionTo(keyWriteState);
                // falls through
            case 141:
            case 145:
            case 153:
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
