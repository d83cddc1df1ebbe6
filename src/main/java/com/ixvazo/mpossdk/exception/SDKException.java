package com.ixvazo.mpossdk.exception;

/**
 * 设备应答或参数错误，携带两位错误码（"02" 参数错误，其余为设备应答码）
 */
public class SDKException extends Exception {

    private final String errCode;

    public SDKException(String errCode) {
        super("错误码:" + errCode);
        this.errCode = errCode;
    }

    public String getErrCode() {
        return errCode;
    }
}
