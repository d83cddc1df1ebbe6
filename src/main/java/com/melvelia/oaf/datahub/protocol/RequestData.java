/*
 * Immutable request record: the instruction and parameter arrays as passed, plus a timeout in
 * milliseconds that defaults to DEFAULT_OVERTIME_MS.
 */
package com.melvelia.oaf.datahub.protocol;

/**
 * 一条发往 MPOS 的请求: 指令、参数和整条请求的超时 (毫秒), 由 Session 排队发送
 */
public class RequestData {
    /**
     * 未指定时的超时
     */
    public static final int DEFAULT_OVERTIME_MS = 5000;

    private final byte[] instruction;
    private final byte[] params;
    private final int insovertime;

    public RequestData(byte[] instruction, byte[] params) {
        this(instruction, params, DEFAULT_OVERTIME_MS);
    }

    /**
     * The arrays are kept by reference, not copied, so the caller must not change them after
     * posting.
     */
    public RequestData(byte[] instruction, byte[] params, int insovertime) {
        this.instruction = instruction;
        this.params = params;
        this.insovertime = insovertime;
    }

    public byte[] getInstruction() {
        return instruction;
    }

    public byte[] getParams() {
        return params;
    }

    public int getInsovertime() {
        return insovertime;
    }
}
