/*
 * Receives PCIKEYResult replies on the Android main thread and routes each one to the PCIKEY
 * listener according to the instruction it answers.
 */
package com.melvelia.oaf.mpos;

import com.melvelia.oaf.apiv2.CallBackPCIKeyInterface;
import com.melvelia.oaf.datahub.protocol.RequestData;
import com.melvelia.oaf.device.UpdateProgress;
import com.melvelia.oaf.key.PCIKEYResult;

import de.greenrobot.event.EventBus;

/**
 * PCIKEY api 接口类
 * <p>
 * PCIKEYAPI，的回调数据类，能够各个回调数据的再次收集去处理
 */
public class PCIKEYAPICallBack {
    /**
     * Null until PCIKEYAPI.setCallback supplies a listener, so replies that arrive before then are
     * dropped.
     */
    private CallBackPCIKeyInterface callBackPCIKeyInterface;

    UpdateProgress process = new UpdateProgress();

    public void setCallback(CallBackPCIKeyInterface callBackPCIKeyInterface) {
        this.callBackPCIKeyInterface = callBackPCIKeyInterface;
    }

    private void writeData(byte[] cmdName, byte[] data) {
        EventBus.getDefault().post(new RequestData(cmdName, data));
    }

    /**
     * 接收PCIKEY数据回复
     * @param pcikeyResult
     */
    public void onEventMainThread(PCIKEYResult pcikeyResult) {
        if (callBackPCIKeyInterface != null) {
            System.out.println(("pcikeyResult-->"+pcikeyResult.getPCIKEYInstruction()));
            // Working-key loads get the whole result. Check-value and encryption replies get
            // unpacked fields. Any other instruction goes to onReceiveUpdatemanageKey.
            if(pcikeyResult.getPCIKEYInstruction() == PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_LOADWK)
            {
                callBackPCIKeyInterface.onReceiveUpdateWorkingKey(pcikeyResult);
            }
            else if(pcikeyResult.getPCIKEYInstruction() == PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_GETKEYCHECKVALUE)
            {
                callBackPCIKeyInterface.onReceiveGetKeyCheckValue(pcikeyResult.getresultstate(),pcikeyResult.getresponsedata());
            }
            else if(pcikeyResult.getPCIKEYInstruction() == PCIKEYResult.PCIKEYINSTRUCTION.INSTRUCTION_PCIKEYMANAGE_ENCRYPTEDDATA)
            {
                callBackPCIKeyInterface.onReceiveEncryptedData(pcikeyResult.getresultstate(),pcikeyResult.getresponsedataLength(),pcikeyResult.getresponsedata());
            }
            else
            {
                callBackPCIKeyInterface.onReceiveUpdatemanageKey(pcikeyResult);
            }
        }
    }


}
