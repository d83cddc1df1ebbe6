package com.soldania.protol.android;

/**
 * 记录属性定义
 */
public enum IcRecordAttribute {

    /**
     * 电子现金交易记录
     */
    DIAN_ZHI_XIAN_JIN,

    /**
     * 交易记录
     */
    TRADE_RECORD,

    /**
     * 圈存圈提记录
     */
    QUAN_CUN_CORD,

}
