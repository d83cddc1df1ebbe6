/*
 * Reports free space on external storage and checks storage through PermissionDialogs.
 */
package com.norlemex.android.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtils {

    public static long getAvailableStorageBytes(Context context) {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        // Both values are long, so the product does not overflow int. Example: 1000 blocks of 4096
        // bytes give 4096000.
        return availableBlocks * blockSize;
    }

    /**
     * True, with a notice shown, when free space is not above needSize.
     */
    public static boolean isStorageLow(Context context, int needSize) {
        // Returns whatever PermissionDialogs.hasEnoughStorage returns, unchanged.
        return PermissionDialogs.hasEnoughStorage(context, needSize);
    }
}
