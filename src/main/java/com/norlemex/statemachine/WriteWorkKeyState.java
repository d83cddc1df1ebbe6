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
            case 1:
                // Unlike WriteAidRidState, a new connection does not interrupt the key write. It
                // queues 141 and 145, and this state defers both.
                if(!(msg.obj.equals(sm.getCurrentDevInfo()))){
                    SmLog.i("发起了新连接...");
                    removeDeferedQueueByWhat(141);
                    sm.sendMessage(141,msg.obj);
                    sm.sendEmptyMessage(145);
                }
                break;
            case 7:
                removeDeferedQueueByWhat(141);
                sm.sendEmptyMessage(145);
                break;
            case 14:
                removeDeferedQueueByWhat(153);
                sm.sendMessage(153,msg.obj);
                break;
            case 113:
                if(needWriteWorkKey()){
                    // needWriteWorkKey has already ensured the hex string is non-empty before
                    // Hex2Byte converts it.
                    getDevice().updateWorkKey(IsoUtil.Hex2Byte(getDevice().getCurrentConfig().getWorkKey()), new CommandListener<Void>() {
                        @Override
                        public void onDevResponse(int reqId, AsyncResult<Void> result) {
                            // Type 17 is success. Failure code 1 maps to 125, and any other
                            // failure maps to 134.
                            if(17==result.type){
                                sm.sendEmptyMessage(114);
                                sm.notifyMessage(531,"写工作密钥成功!");
                            }else{
                                if(result.code==1)
                                    sm.sendEmptyMessage(125);
                                else
                                    sm.sendEmptyMessage(134);
                            }
                        }
                    });
                }else{
                    sm.sendEmptyMessage(126);
                }
                break;
            case 114:
            // Success and skip end the same way. The key is cleared if flagged, then 110 is
            // posted, the code that starts the AID write in WriteAidRidState.
            case 126:
                if(getDevice().getCurrentConfig().isNeedUpdateWorkKey())
                    getDevice().getCurrentConfig().clearWorkKey();
                setTransitionToState(connectedState);
                sm.sendEmptyMessage(110);
                break;
            case 134:
                setTransitionToState(connectedState);
                // 134 is sent on so connected state handles the failure too.
                sm.sendEmptyMessage(134);
                sm.notifyMessage(530,"写工作密钥失败...");
                break;
            case 125:
                setTransitionToState(connectedState);
                // 切换状态后同样放入延迟队列
            case 141:
            case 145:
            case 153:
                pushDeferedQueue(msg);
                break;
            default:
                break;
        }
    }

    private boolean needWriteWorkKey(){
        boolean needWriteKey = false;
        DevConfig config = getDevice().getCurrentConfig();
        // False for a null config, a null or empty key, or when the work key update is not
        // flagged.
        if(config !=null && (!TextUtils.isEmpty(config.getWorkKey()) )&&config.isNeedUpdateWorkKey()){
            needWriteKey = true;
        }
        return needWriteKey;
    }
}
