/*
 * Holds the three identifier fields of a version record: platform (11 bytes), sub-platform (5) and
 * file type (11), the same sizes as the first three fields of M3X_FILE_VersionInfo. Getters return
 * the live arrays. Setters copy into those arrays from index 0, keep only as many bytes as the
 * field holds, and leave trailing bytes untouched when the input is shorter. Null input logs an
 * error and returns -1; any other input returns 0.
 */
package com.landicorp.uns;

import android.util.Log;

public class VI_VerFlag {
    private static final String DEBUG_TAG = "VI_VerFlag";

    public byte[] ucPlatform = new byte[11]; //平台标识符
    public byte[] ucSubPlatform = new byte[5]; //子平台标识符
    public byte[] ucFileType = new byte[11]; //文件类型标识符


    public byte[] get_ucPlatform() {
        return ucPlatform;
    }

    /**
     * Example: 15 input bytes store their first 11, and 3 input bytes replace indices 0 to 2 while
     * 3 to 10 keep prior contents, which start as zeros.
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
}
