package com.ixvazo.mpossdk.bluetooth;

/**
 * 要连接的刷卡器：蓝牙名称与地址
 */
public class MposDevice {

    private String name;
    private String address;

    public void setName(String name) {
        this.name = name;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getAddress() {
        return address;
    }
}
