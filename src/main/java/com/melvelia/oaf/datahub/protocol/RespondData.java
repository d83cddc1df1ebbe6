/*
 * Immutable reply record holding the instruction, reply data and response code exactly as passed.
 * The arrays are not copied.
 */
package com.melvelia.oaf.datahub.protocol;

/**
 * MPOS 对一条请求的应答: 指令、应答数据和两字节响应码 (超时或无应答时数据和响应码为空)
 */
public class RespondData {
    private final byte[] instruction;
    private final byte[] params;
    private final byte[] respcode;

    /**
     * RespondState treats a null respcode, or one that is not two bytes, as failure.
     */
    public RespondData(byte[] instruction, byte[] params, byte[] respcode) {
        this.instruction = instruction;
        this.params = params;
        this.respcode = respcode;
    }

    public byte[] getInstruction() {
        return instruction;
    }

    public byte[] getParams() {
        return params;
    }

    public byte[] getRespcode() {
        return respcode;
    }
}
