/*
 * The result is the first byte as a signed value, so bytes 0x80 and above read as negative.
 */
package com.melvelia.oaf.device;

/**
 * 返回主页的应答: 首字节为结果 (0 成功), 无应答为 -1
 */
public class MposHome {
    private final int result;

    public MposHome(byte[] data) {
        result = data != null && data.length > 0 ? data[0] : -1;
    }

    public int getResult() {
        return result;
    }
}
