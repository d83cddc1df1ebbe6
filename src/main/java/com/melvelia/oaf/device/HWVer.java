/*
 * Parses up to three length-prefixed fields into KSN, machine number and hardware version. Parsing
 * runs only when the response code is a success; otherwise all three stay null.
 */
package com.melvelia.oaf.device;

import com.melvelia.common.ByteUtils;

/**
 * 设备信息: 依次为 KSN、机器号、硬件版本, 各为一字节长度加 ASCII。无应答时各项为 null。
 */
public class HWVer extends RespondState {
    private String ksn;
    private String machineIFN;
    private String hardwareVersion;

    public HWVer(byte[] data, byte[] respCode) {
        super(data, respCode);
        if (getState() != 0) {
            return;
        }
        String[] fields = new String[3];
        int pos = 0;
        // Stops after the third field or at the end of data. Example: a length byte 3 with three
        // bytes, then a length byte 2 with two bytes, gives two fields and leaves the third null.
        for (int i = 0; i < fields.length && pos < this.data.length; i++) {
            int len = this.data[pos++] & 0xff;
            // A length that runs past the data ends parsing, leaving this field and any later ones
            // null.
            if (pos + len > this.data.length) {
                break;
            }
            byte[] field = new byte[len];
            System.arraycopy(this.data, pos, field, 0, len);
            fields[i] = ByteUtils.asciiByteArray2String(field);
            pos += len;
        }
        ksn = fields[0];
        machineIFN = fields[1];
        hardwareVersion = fields[2];
    }

    public String getKsn() {
        return ksn;
    }

    public String getMachineIFN() {
        return machineIFN;
    }

    public String getHardwareVersion() {
        return hardwareVersion;
    }
}
