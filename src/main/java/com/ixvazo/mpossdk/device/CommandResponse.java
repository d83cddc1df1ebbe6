package com.ixvazo.mpossdk.device;

/**
 * 设备应答：两位应答码（"00" 成功）与应答数据
 */
public class CommandResponse {

    private final String code;
    private final byte[] data;

    public CommandResponse(String code, byte[] data) {
        this.code = code;
        this.data = data;
    }

    public String getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }
}
