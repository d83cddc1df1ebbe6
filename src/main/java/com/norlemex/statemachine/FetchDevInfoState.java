/*
 * Reads the connected device's info and checks it before work keys are written.
 * EVENT_FETCH_DEV_INFO starts the request, and the reply becomes a success, lost-connection or
 * failure event. On success, the reported KSN is compared with the configured target, then the
 * device's name and KSN are stored and the machine moves to connectedState with
 * EVENT_WRITE_WORK_KEY. A connect request for a different device becomes a deferred
 * EVENT_PENDING_CONNECT plus an EVENT_INTERRUPT.
 */
package com.norlemex.statemachine;

import android.os.Message;
import android.text.TextUtils;

import com.norlemex.device.AsyncResult;
import com.norlemex.device.FetchDevInfo2;
import com.norlemex.device.listener.CommandListener;

public class FetchDevInfoState extends BaseState {


    public FetchDevInfoState(StateMachine sm) {
        super(sm);

    }

    @Override
    public void handle(Message msg) {


        switch (msg.what) {

            case Constant.Action.ACTION_CONNECT_DEVICE:
                // A request for the device that is already current is ignored. Another target is
                // queued as EVENT_PENDING_CONNECT, and EVENT_INTERRUPT is sent to stop the running
                // fetch.
                if (!msg.obj.equals(sm.getCurrentDevInfo())) {
                    SmLog.i("发起了新连接...");

                    removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                    sm.sendMessage(Constant.Event.EVENT_PENDING_CONNECT, msg.obj);
                    sm.sendEmptyMessage(Constant.Event.EVENT_INTERRUPT);
                }

                break;

            case Constant.Action.ACTION_INTERRUPT:
                removeDeferedQueueByWhat(Constant.Event.EVENT_PENDING_CONNECT);
                sm.sendEmptyMessage(Constant.Event.EVENT_INTERRUPT);
                break;


            case Constant.Event.EVENT_PENDING_CONNECT:

                pushDeferedQueue(msg);
                break;

            case Constant.Event.EVENT_FETCH_DEV_INFO:
                getDevice().fetchDeviceInfo(new CommandListener<FetchDevInfo2>() {
                    @Override
                    public void onDevResponse(int reqId, AsyncResult<FetchDevInfo2> result) {


                        SmLog.i(result.msg);

                        // Type 3 carries the FetchDevInfo2 in data. Otherwise, code 1 means a lost
                        // connection and any other code is a plain failure.
                        if (3 == result.type) {

                            sm.sendMessage(Constant.Event.EVENT_FETCH_DEV_INFO_SUCCESS, result.data);
                        } else {
                            if (result.code == 1) {
                                sm.sendEmptyMessage(Constant.Event.EVENT_LOSE_CONNECT);
                            } else {

                                sm.sendEmptyMessage(Constant.Event.EVENT_FETCH_DEV_INFO_FAIL);
                            }

                        }
                    }
                });
                break;

            case Constant.Event.EVENT_FETCH_DEV_INFO_SUCCESS:
                FetchDevInfo2 info = (FetchDevInfo2) msg.obj;
                String ksn = getDevice().getCurrentConfig().getTargetKsn();


                // The device's KSN is stored as current before the check, so it is kept even when
                // the match fails.
                getDevice().getCurrentConfig().setCurrentKsn(info.getKsn());
                SmLog.i("config=" + ksn + "  info=" + info.getKsn());
                // A null or empty target KSN skips the check. Only a non-empty target that differs
                // from the device's KSN fails.
                if (!TextUtils.isEmpty(ksn) && !ksn.equals(info.getKsn())) {

                    sm.notifyMessage(Constant.Notify.NOTIFY_ERROR_MSG, "已连接设备与目标设备ksn不匹配");
                    sm.notifyMessage(Constant.Notify.NOTIFY_ERROR_MSG, "获取设备信息失败...");
                    setTransitionToState(connectedState);
                    sm.sendEmptyMessage(Constant.Event.EVENT_FETCH_DEV_INFO_FAIL);
                    // Returning here leaves the current device info's name and KSN unchanged.
                    return;
                }


                // A null name keeps the previous one, while the KSN is replaced on every success
                // that passes the check.
                if (info.getName() != null) {
                    sm.getCurrentDevInfo().setName(info.getName());
                }

                sm.getCurrentDevInfo().setKsn(info.getKsn());

                setTransitionToState(connectedState);

                sm.sendEmptyMessage(Constant.Event.EVENT_WRITE_WORK_KEY);
                break;
            case Constant.Event.EVENT_LOSE_CONNECT:
                setTransitionToState(connectedState);
                pushDeferedQueue(msg);
                break;

            // After the error notice, it switches to connectedState and re-sends the same event to
            // pass the failure on.
            case Constant.Event.EVENT_FETCH_DEV_INFO_FAIL:

                sm.notifyMessage(Constant.Notify.NOTIFY_ERROR_MSG, "获取设备信息失败...");
                setTransitionToState(connectedState);
                sm.sendEmptyMessage(Constant.Event.EVENT_FETCH_DEV_INFO_FAIL);
                break;


            case Constant.Event.EVENT_INTERRUPT:
                // Only the first interrupt is deferred. interruptFetch runs only when the config's
                // isDefered() is false, but the event is pushed either way.
                if (!containsDeferedMessage(msg.what)) {
                    if (!getDevice().getCurrentConfig().isDefered()) {
                        getDevice().interruptFetch();
                    }

                    pushDeferedQueue(msg);
                }
                break;

            default:

                break;
        }
    }
}
