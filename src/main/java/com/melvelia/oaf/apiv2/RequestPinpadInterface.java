package com.melvelia.oaf.apiv2;

/**
 * 密码键盘类请求
 */
public interface RequestPinpadInterface {
    /**
     * @param mode    输密方式
     * @param timeout 等待时间 (秒)
     * @param keyType PIN 加密类型
     */
    void requestGetPinBlock(byte mode, int timeout, int keyType);

    void requestGetMacData(int keyIndexType, int macType, byte[] data);
}
