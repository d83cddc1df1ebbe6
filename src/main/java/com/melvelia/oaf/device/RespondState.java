/*
 * Base of the reply types. It keeps the data (never null) and reduces the response code to 0 or 1.
 */
package com.melvelia.oaf.device;

/**
 * 只看执行结果的应答: 响应码 "00" 为成功 (状态 0), 其余 (含超时无应答) 为失败 (状态 1)
 */
public class RespondState {
    protected final byte[] data;
    private final int state;

    public RespondState(byte[] data, byte[] respCode) {
        this.data = data == null ? new byte[0] : data;
        this.state = isSuccess(respCode) ? 0 : 1;
    }

    public static boolean isSuccess(byte[] respCode) {
        // Only exactly two bytes, both 0x30, count as success. Anything else, null included, is
        // failure.
        return respCode != null && respCode.length == 2 && respCode[0] == 0x30 && respCode[1] == 0x30;
    }

    public int getState() {
        return state;
    }
}
