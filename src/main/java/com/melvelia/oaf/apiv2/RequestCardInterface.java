package com.melvelia.oaf.apiv2;

import com.melvelia.oaf.card.StartPbocOptionAttribute;

/**
 * 卡类请求: 寻卡、读磁道、PBOC 流程、关闭寻卡
 */
public interface RequestCardInterface {
    /**
     * @param mode     0 可挥卡, 1 不可挥卡
     * @param amount   6 字节 BCD 金额
     * @param payType  允许的卡: 1 磁条, 2 IC, 4 非接 (可相加)
     * @param timeout  等待时间 (毫秒)
     * @param reserved 8 字节保留
     */
    void requestCheckCard(int mode, byte[] amount, int payType, int timeout, byte[] reserved);

    void requestGetMagCardData(byte[] key, int encryptType);

    void requestPbocStart(int mode, StartPbocOptionAttribute attribute);

    void requestPbocSecondGAC(String data);

    void requestPbocComplete(int result);

    void requestCloseCheckCard();
}
