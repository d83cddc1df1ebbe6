/*
 * Runs the AID-then-RID write step of a device state machine. An EVENT_WRITE_AID_RID message
 * starts the AID write, the AID success event starts the RID write, and the RID success event
 * hands control back to the connected state. Each write is skipped, and still reported through its
 * success event, when the current config has no entries or the IC key update flag is unset. Device
 * callbacks only post events back to the machine, so every decision happens in handle. Connection
 * and re-sign-in requests become events that this state defers, while an interrupt stops any write
 * in progress.
 */
package com.norlemex.statemachine;

import android.os.Message;

import com.norlemex.config.DevConfig;
import com.norlemex.device.AsyncResult;
import com.norlemex.device.impl.SDKLog;
import com.norlemex.device.listener.CommandListener;

/**
 * 写AID/RID信息
 */

public class WriteAidRidState extends BaseState {
    /**
     * Set only by the device callbacks on a confirmed write. Both must be true for the success
     * notification, so a skipped write leaves its flag false.
     */
    private boolean writeAidSucc,writeRidSucc;

    public WriteAidRidState(StateMachine sm) {
        super(sm);
    }

    @Override
    protected void enter() {
        super.enter();
        writeAidSucc=false;
        writeRidSucc=false;
    }

    @Override
    public void handle(Message msg) {
        switch (msg.what) {
            case Constant.Action.ACTION_CONNECT_DEVICE:
                // A request for the device that is already current is ignored. A null or different
                // target replaces any pending connect and stops both writes.
                if(msg.obj == null || !(msg.obj.equals(sm.getCurrentDevInfo()))){
                    SmLog.i("发起了新连接...");
                    // Removing first leaves only the newest connect request to be deferred.
                    removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                    sm.sendMessage(Constant.Event.EVENT_PENDING_CONNECT,msg.obj);
                    // 新连接时中断正在进行的写入
                    getDevice().interruptWriteAid();
                    getDevice().interruptWriteRid();
                }
                break;
            case Constant.Action.ACTION_INTERRUPT:
                removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                getDevice().interruptWriteAid();
                getDevice().interruptWriteRid();
                break;
            case Constant.Action.ACTION_RESIGN_IN:
                removeDeferedQueueByWhat(Constant.Event.EVENT_RESIGN_IN);
                sm.sendMessage(Constant.Event.EVENT_RESIGN_IN,msg.obj);
                break;
            case Constant.Event.EVENT_WRITE_AID_RID:
                if (needWriteAids()) {
                    getDevice().writeAid(getDevice().getCurrentConfig().getAids(), new CommandListener<Void>() {
                        @Override
                        public void onDevResponse(int reqId, AsyncResult<Void> result) {
                            SmLog.i(result.msg);
                            // Type 16 marks the AID write done. Type 18 with code 1 becomes a lost
                            // connection, code 2 an interrupt, and any other code a failure. Any
                            // other type posts nothing.
                            if (16 == result.type) {
                                writeAidSucc=true;
                                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_SUCCESS);
                            } else if (18 == result.type) {
                                if (result.code == 1)
                                    sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
                                else if (result.code == 2) {
                                    sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT);
                                } else {
                                    sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_FAIL);
                                }
                            }
                        }
                    });
                } else {
                    // With nothing to write, this still advances to the RID step through the same
                    // success event, leaving writeAidSucc false.
                    sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_SUCCESS);
                }
                break;
            case Constant.Event.EVENT_WRITE_AID_SUCCESS:
                // Stored AIDs are cleared only when the update flag is set, which also covers the
                // skipped case where the array was empty.
                if(getDevice().getCurrentConfig().isNeedUpdateICKey())
                    getDevice().getCurrentConfig().clearAid();

                if (needWriteRids()) {
                    getDevice().writeRid(getDevice().getCurrentConfig().getRids(), new CommandListener<Void>() {
                        @Override
                        public void onDevResponse(int reqId, AsyncResult<Void> result) {
                            SmLog.i(result.msg);
                            // Unlike the AID callback, any type other than 17 is treated as an
                            // error and split by code.
                            if (17 == result.type) {
                                writeRidSucc=true;
                                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_SUCCESS);
                            } else {
                                if (result.code == 1)
                                    sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
                                else if (result.code == 2) {
                                    sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT);
                                } else {
                                    sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_FAIL);
                                }
                            }
                        }
                    });
                } else {
                    sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_SUCCESS);
                }
                break;
            case Constant.Event.EVENT_WRITE_AID_RID_SUCCESS:
                if(getDevice().getCurrentConfig().isNeedUpdateICKey()) {
                    getDevice().getCurrentConfig().clearRid();
                }

                // Sets the connected state as the next state and posts the standby event for the
                // machine to process after this message.
                setTransitionToState(connectedState);
                sm.sendEmptyMessage(Constant.Event.EVENT_TRANS_STANDBY_STATE);
                // The success notification goes out only when both arrays were actually written;
                // if either was skipped, the step ends without it.
                if(writeAidSucc&&writeRidSucc)
                    sm.notifyMessage(Constant.Notify.NOTIFY_WRITE_AID_RID_SUCCESS);
                break;
            case Constant.Event.EVENT_WRITE_AID_RID_FAIL:
                // Notifies the failure, moves to the connected state, re-posts the same event for
                // the machine, and then sends the error text.
                sm.notifyMessage(Constant.Notify.NOTIFY_WRITE_AID_RID_FAIL);
                setTransitionToState(connectedState);
                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_FAIL);
                sm.notifyMessage(Constant.Notify.NOTIFY_ERROR_MSG,"写Aid Rid数据失败...");
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                setTransitionToState(connectedState);
                // 切换状态后同样放入延迟队列
            case Constant.Event.EVENT_PENDING_CONNECT:
            case Constant.Event.EVENT_RESIGN_IN:
                // Lost-connection, pending-connect and re-sign-in events are held in the deferred
                // queue instead of being acted on here.
                pushDeferedQueue(msg);
                break;
            case Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT:
                // An interrupted write returns to the connected state and re-posts the interrupt
                // event, with no notification sent from here.
                setTransitionToState(connectedState);
                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_AID_RID_INTERRUPT);
                break;
            default:
                break;
        }

    }


    /**
     * True only when a config exists, its AID array is non-null and non-empty, and the IC key
     * update flag is set. For example, an empty array returns false even with the flag on. The
     * result is logged.
     */
    private boolean needWriteAids(){
        boolean needWriteAids = false;
        DevConfig config = getDevice().getCurrentConfig();
        //如果配置中的Aid不为空，并且需要注册数据，那么开始写Aid
        if(config != null && config.getAids()!=null && config.getAids().length!=0&&config.isNeedUpdateICKey()){
            needWriteAids = true;
        }
        SDKLog.i("needWriteAids"+needWriteAids);
        return needWriteAids;
    }

    /**
     * Same test as needWriteAids applied to the RID array, without logging the result.
     */
    private boolean needWriteRids(){
        boolean needWriteRids = false;
        DevConfig config = getDevice().getCurrentConfig();
        //如果配置中的Rid不为空，并且需要注册数据，那么开始写Rid
        if(config != null && config.getRids()!=null && config.getRids().length!=0&&config.isNeedUpdateICKey()){
            needWriteRids = true;
        }
        return needWriteRids;
    }

}
