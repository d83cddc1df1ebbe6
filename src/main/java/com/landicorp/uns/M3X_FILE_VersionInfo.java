/*
 * Holds a file's version record as fixed-size byte arrays: platform, sub-platform and file-type
 * identifiers, three version-number parts, a year, month and day date, and a reserved area. Each
 * getter returns the field's own array rather than a copy. Each setter copies bytes into that
 * existing array from index 0, drops any input longer than the field, and leaves the tail
 * unchanged when the input is shorter. Setters return 0 on success, and log an error and return -1
 * when given null.
 */
package com.landicorp.uns;

import android.util.Log;

public class M3X_FILE_VersionInfo {
    private static final String DEBUG_TAG = "M3X_FILE_VersionInfo";

    /**
     * The sizes are fixed here at 11, 5 and 11 bytes. Setters never reallocate, so these lengths
     * cap every write.
     */
    public byte[] ucPlatform = new byte[11];//平台
    public byte[] ucSubPlatform = new byte[5];//子平台
    public byte[] ucFileType = new byte[11];//该文件名称

    /**
     * The version parts are 3, 3 and 5 bytes long; setters store raw bytes with no format check.
     */
    public byte[] ucBaseVer = new byte[3];//版本号：基本版本号
    public byte[] ucSelfVer = new byte[3];//版本号：版本序号
    public byte[] ucRelatedVer = new byte[5];//版本号：关联版本号

    /**
     * The date parts are 5, 3 and 3 bytes long; no digit or calendar validation is done on them.
     */
    public byte[] Year = new byte[5];//日期：年
    public byte[] Month = new byte[3];//日期：月
    public byte[] Day = new byte[3];//日期：日

    /**
     * A 17-byte reserved area, the same size as VI_Extend.ucInfo.
     */
    public byte[] ucExtend = new byte[17];  //保留


    /**
     * Returns the live array, so a caller's writes to it change this object.
     */
    public byte[] get_ucPlatform() {
        return ucPlatform;
    }

    /**
     * Copies min(data.length, 11) bytes starting at index 0. Example: a 14-byte input keeps its
     * first 11 bytes, and a 4-byte input overwrites indices 0 to 3 while 4 to 10 keep their
     * previous contents, so a shorter value does not clear older trailing bytes. Null changes
     * nothing and returns -1; an empty array changes nothing and returns 0.
     */
    public int set_ucPlatform(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucPlatform--(data==null)");
            ret = -1;
        } else if (data.length > ucPlatform.length) {
            for (int i = 0; i < ucPlatform.length; i++) {
                ucPlatform[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucPlatform[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_ucSubPlatform() {
        return ucSubPlatform;
    }

    /**
     * Same copy rule as set_ucPlatform, with a 5-byte limit.
     */
    public int set_ucSubPlatform(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucSubPlatform--(data==null)");
            ret = -1;
        } else if (data.length > ucSubPlatform.length) {
            for (int i = 0; i < ucSubPlatform.length; i++) {
                ucSubPlatform[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucSubPlatform[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_ucFileType() {
        return ucFileType;
    }

    public int set_ucFileType(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucFileType--(data==null)");
            ret = -1;
        } else if (data.length > ucFileType.length) {
            for (int i = 0; i < ucFileType.length; i++) {
                ucFileType[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucFileType[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_ucBaseVer() {
        return ucBaseVer;
    }

    /**
     * Same rule with a 3-byte limit: the ASCII bytes of "12345" store only '1', '2' and '3'.
     */
    public int set_ucBaseVer(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucBaseVer--(data==null)");
            ret = -1;
        } else if (data.length > ucBaseVer.length) {
            for (int i = 0; i < ucBaseVer.length; i++) {
                ucBaseVer[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucBaseVer[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_ucSelfVer() {
        return ucSelfVer;
    }

    public int set_ucSelfVer(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucSelfVer--(data==null)");
            ret = -1;
        } else if (data.length > ucSelfVer.length) {
            for (int i = 0; i < ucSelfVer.length; i++) {
                ucSelfVer[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucSelfVer[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_ucRelatedVer() {
        return ucRelatedVer;
    }

    public int set_ucRelatedVer(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucRelatedVer--(data==null)");
            ret = -1;
        } else if (data.length > ucRelatedVer.length) {
            for (int i = 0; i < ucRelatedVer.length; i++) {
                ucRelatedVer[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucRelatedVer[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_Year() {
        return Year;
    }

    /**
     * Input longer than 5 bytes is cut without error, so the return value cannot signal
     * truncation.
     */
    public int set_Year(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_Year--(data==null)");
            ret = -1;
        } else if (data.length > Year.length) {
            for (int i = 0; i < Year.length; i++) {
                Year[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                Year[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_Month() {
        return Month;
    }

    public int set_Month(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_Month--(data==null)");
            ret = -1;
        } else if (data.length > Month.length) {
            for (int i = 0; i < Month.length; i++) {
                Month[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                Month[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_Day() {
        return Day;
    }

    public int set_Day(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_Day--(data==null)");
            ret = -1;
        } else if (data.length > Day.length) {
            for (int i = 0; i < Day.length; i++) {
                Day[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                Day[i] = data[i];
            }
        }
        return ret;
    }

    public byte[] get_ucExtend() {
        return ucExtend;
    }

    /**
     * Copies up to 17 bytes; the return stays 0 whether or not the input was cut.
     */
    public int set_ucExtend(byte[] data) {
        int ret = 0;
        if (data == null) {
            Log.e(DEBUG_TAG, "set_ucExtend--(data==null)");
            ret = -1;
        } else if (data.length > ucExtend.length) {
            for (int i = 0; i < ucExtend.length; i++) {
                ucExtend[i] = data[i];
            }
        } else {
            for (int i = 0; i < data.length; i++) {
                ucExtend[i] = data[i];
            }
        }
        return ret;
    }
}
