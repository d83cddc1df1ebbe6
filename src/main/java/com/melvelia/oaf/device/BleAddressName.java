/*
 * Splits a reply into a 6-byte address and a trailing name.
 */
package com.melvelia.oaf.device;

import com.melvelia.common.ByteUtils;

/**
 * 蓝牙地址和名称: 6 字节地址, 其后为名称 ASCII
 */
public class BleAddressName extends RespondState {
    public BleAddressName(byte[] data, byte[] respCode) {
        super(data, respCode);
    }

    /**
     * Returns null for fewer than 6 bytes. Otherwise each byte is hex-converted by ByteUtils,
     * upper-cased and joined with colons.
     */
    public String getAddress() {
        if (data.length < 6) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            if (i > 0) {
                sb.append(':');
            }
            sb.append(ByteUtils.byteArray2HexString(new byte[]{data[i]}).toUpperCase());
        }
        return sb.toString();
    }

    public String getName() {
        // Six bytes or fewer means there is no name, which gives an empty string.
        if (data.length <= 6) {
            return "";
        }
        byte[] name = new byte[data.length - 6];
        System.arraycopy(data, 6, name, 0, name.length);
        return ByteUtils.asciiByteArray2String(name);
    }
}
