/*
 * Describes a device by its name, MAC address, ksn, tmk and an int type, and defines int constants
 * for connection and operation outcomes. Both the package-private constructor and the setter store
 * the MAC address upper-cased. The address alone decides equality and the hash code, so records
 * that differ only in name, keys or type count as the same device in sets and maps.
 */
package com.norlemex.device;

import java.io.Serializable;
import java.util.Locale;

public class DevInfo implements Serializable{
    /**
     * Outcome codes: no value repeats, and 6 is placed out of numeric order among them.
     */
    public static final int TYPE_CONN_FAIL = 0;//连接失败
    public static final int TYPE_CONN_SUCCESS = 1;// 连接成功

    public static final int TYPE_FETCH_SUCCESS = 3;// 获取所有设备成功。
    public static final int TYPE_FETCH_FAIL = 4;// 获取所有设备失败。

    public static final int TYPE_CALU_MAC_FAIL = 7;
    public static final int TYPE_CALU_MAC_SUCCESS = 8;
    public static final int TYPE_PBOC_DATA_FAIL = 9;// PBOC数据提交失败
    public static final int TYPE_PBOC_DATA_SUCCESS = 10;// PBOC数据提交成功


    public static final int TYPE_SEARCH_DEV_SUCCESS = 11;// 搜放设备成功。
    public static final int TYPE_DISCONNECT_DEV_SUCCESS = 12;// 断开连接设备成功。

    public static final int TYPE_LOAD_MAC_KEY_FAIL = 13;
    public static final int TYPE_LOAD_TRACK_KEY_FAIL = 14;
    public static final int TYPE_UPDATE_WORK_KEY_FAIL = 15;
    public static final int TYPE_LOST_CONNECT = 16;
    public static final int TYPE_DISCONNECT_SUCCESS = 6;
    public static final int TYPE_LOAD_PIN_SUCCESS = 17;

    public static final int TYPE_DISPLAY_SUCCESS = 18;//display content success
    public static final int TYPE_DISPLAY_FAIL = 19;//display content failed
    public static final int TYPE_FINALPBOC_SUCCESS = 20;
    public static final int TYPE_FINALPBOC_FAIL = 21;
    public static final int TYPE_BURN_TMK_SUCC = 22;
    public static final int TYPE_BURN_TMK_FAIL = 23;

    private static final long serialVersionUID = 1L;
    private String name;
    private String macAddress;
    //密钥序列号
    private String ksn;
    //密钥
    private String tmk;
    private int type;

    /**
     * Locale.US keeps the upper-casing independent of the device's locale; a null address stays
     * null.
     */
    DevInfo(String name, String macAddress) {
        super();
        this.name = name;
        this.macAddress = macAddress;
        if (this.macAddress != null)
            this.macAddress = this.macAddress.toUpperCase(Locale.US);
    }

    public DevInfo() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
        if (this.macAddress != null)
            this.macAddress = this.macAddress.toUpperCase(Locale.US);
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getTmk() {
        return tmk;
    }

    public void setTmk(String tmk) {
        this.tmk = tmk;
    }

    @Override
    public String toString() {
        // tmk is left out of the text.
        return "DevInfo [name=" + name + ", macAddress=" + macAddress
                + ", ksn=" + ksn + ", type=" + getType() + "]";
    }


    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        // Two records match when both addresses are null or the strings are equal. Stored
        // addresses are upper-cased, so "aa:bb" and "AA:BB" compare equal. The instanceof test
        // already rejects null.
        if (o != null && o instanceof DevInfo){
            return this == o || (macAddress == null ? ((DevInfo) o).getMacAddress() == null
                    : macAddress.equals(((DevInfo) o).getMacAddress()));
        }else{
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Mirrors equals: a null address hashes to 0, so equal records always share a hash.
        return macAddress == null ? 0 : macAddress.hashCode();
    }
}
