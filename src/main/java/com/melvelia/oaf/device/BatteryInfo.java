/*
 * Battery reply. The first data byte is read as unsigned, and empty data gives 0.
 */
package com.melvelia.oaf.device;

/**
 * 电量: 数据首字节为电量百分比
 */
public class BatteryInfo extends RespondState {
    /**
     * Takes respCode first and then data, the reverse of the other subclasses.
     */
    public BatteryInfo(byte[] respCode, byte[] data) {
        super(data, respCode);
    }

    public double getBatttery() {
        return data.length > 0 ? (data[0] & 0xff) : 0;
    }
}
