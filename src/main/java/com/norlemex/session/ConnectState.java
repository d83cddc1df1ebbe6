package com.norlemex.session;

import android.os.Message;

import com.norlemex.device.CallResult;
import com.norlemex.device.DevInfo;
import com.norlemex.b.listener.ResultCallback;

public class ConnectState extends DeviceStates {

    public ConnectState(DeviceSession machine) {
        super(machine);
    }

    @Override
    public void processMessage(Message msg) {
        switch (msg.what) {

            case 1: { // ACTION_CONNECT_DEVICE
                // msg.obj must be non-null. A different target replaces any deferred 141, posts a
                // fresh one and falls into the interrupt path. The same target is ignored.
                if (!msg.obj.equals(machine.getDeviceInfo())) {
                    StateLogger.logInfo("发起了新连接...");
                    removeDeferredWhat(141);
                    machine.sendWhatObj(141, msg.obj);
                } else {
                    StateLogger.logInfo("已在连接，别瞎点");
                    return;
                }
            }
            // falls through
            case 7: // ACTION_INTERRUPT
                // Only a plain interrupt drops the pending connect. A new connect keeps the 141 it
                // just posted.
                if (msg.what == 7) {
                    removeDeferredWhat(141);
                }
                // The 141 posted above and this 145 are both handled by disconnectState, in that
                // order.
                machine.sendWhat(145);
                transitionTo(disconnectState);
                break;
            case 14: { // ACTION_RESIGN_IN
                Object obj[] = (Object[]) msg.obj;
                String serial = (String) obj[0];
                String[] aids = (String[]) obj[1];
                String[] rids = (String[]) obj[2];
                getService().getSession().setSerial(serial);
                getService().getSession().setAids(aids);
                getService().getSession().setRids(rids);
                break;
            }
            case 103: // EVENT_CONNECT_FAIL
                transitionTo(idleState);
                machine.dispatchEmpty(509);
                machine.dispatchObject(530, "连接设备失败...");
                break;
            case 102: // EVENT_CONNECT_SUCCESS
                // Posted before the transition but handled after it, so keyWriteState receives 108
                // and forwards it to deviceInfoState.
                machine.sendWhat(108);
                transitionTo(keyWriteState);
                break;
            case 101: { // EVENT_CONNECT_DEVICE
                final DevInfo param = (DevInfo) msg.obj;
                getService().sendDeviceInfo(param, new ResultCallback<Void>() {
                    @Override
                    public void onResult(int requestCode, CallResult<Void> result) {
                        StateLogger.logInfo(result.message);
                        // Codes map as 1 to 102, 0 to 103, 22 to 160 and 23 to 161. Any other code
                        // posts nothing.
                        if (result.code == 1) {
                            machine.sendWhat(102);
                        } else if (result.code == 0) {
                            machine.sendWhat(103);
                        } else if (result.code == 22) {
                            machine.sendWhat(160);
                        } else if (result.code == 23) {
                            machine.sendWhat(161);
                        }
                    }
                });
                // Sent immediately, before the connect result arrives.
                machine.dispatchEmpty(520);
                break;
            }
            case 160: {
                // keyWriteState routes 132 on to disconnectState.
                transitionTo(keyWriteState);
                machine.sendWhat(132);
                break;
            }
            case 161:
                transitionTo(keyWriteState);
                machine.sendWhat(132);
                break;
            case 141: // EVENT_PENDING_CONNECT
                deferMessage(msg);
                break;
        }
    }
}
