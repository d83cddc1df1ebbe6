package com.melvelia.oaf.card;

/**
 * PBOC 开始的应答: 状态、是否需密码、卡序号, 其后为 55 域数据。无应答时数据为 null。
 */
public class ResultVar {
    private final byte[] data;

    public ResultVar(byte[] data) {
        this.data = data == null || data.length == 0 ? null : data;
    }

    public byte[] getData() {
        return data;
    }
}
