/*
 * Keeps at most one partial wake lock in a static field that all callers share. acquireWakeLock
 * creates and acquires it only when none is held. releaseWakeLock releases it and clears the
 * field, so the next acquire makes a new lock.
 */
package com.soldania.protol.android;

import android.app.Activity;
import android.content.Context;
import android.os.PowerManager;

public class WakeLockUtil {
    // 唤醒锁
    public static PowerManager.WakeLock wakeLock = null;

    /**
     * 获取唤醒锁
     * @param activity
     */
    public static void acquireWakeLock(Activity activity) {
        // A second acquire while a lock is held does nothing, so a single release ends it no
        // matter how many acquires came before.
        if (wakeLock == null) {
            // 电源管理器，用于电源管理
            PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
            // 创建唤醒锁，释放后仍短暂保持唤醒
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "wakeLockUtil");
            if (wakeLock != null)
                wakeLock.acquire();
        }
    }

    /**
     * 释放唤醒锁
     * @param activity
     */
    public static void releaseWakeLock(Activity activity) {
        if (wakeLock != null) {
            wakeLock.release();
            // Clearing the field after release lets a later acquireWakeLock pass the null check
            // and create a fresh lock.
            wakeLock = null;
        }
    }
}
