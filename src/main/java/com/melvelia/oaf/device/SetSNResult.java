package com.melvelia.oaf.device;

/**
 * 设置 SN 的应答, 结果 0 为成功
 */
public class SetSNResult extends RespondState {
    public SetSNResult(byte[] data, byte[] respCode) {
        super(data, respCode);
    }

    public int getResult() {
        return getState();
    }
}
