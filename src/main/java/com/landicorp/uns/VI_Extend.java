/*
 * Wraps the 17-byte extension area of a version record. The getter returns the live array, and the
 * setter copies at most 17 bytes from index 0, leaves later bytes unchanged, and logs and returns
 * -1 on null.
 */
package com.landicorp.uns;

import android.util.Log;

public class VI_Extend {
    private static final String DEBUG_TAG = "VI_Extend";

    public byte[] ucInfo = new byte[17]; //VerInfo区的扩展区域

    public byte[] get_ucExtendInfo() {
        return ucInfo;
    }

    public int set_ucExtendInfo(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucExtendInfo--(data==null)");
            ret = -1;
        } else if (data.length > ucInfo.length) {
            for (int i = 0; i < ucInfo.length; i++) {
                ucInfo[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucInfo[i] = data[i];
            }
        }
        return ret;
    }
}
