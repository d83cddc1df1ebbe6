/*
 * Keeps at most one PushBean in a static slot: setting replaces it, clearing empties it, and
 * getPushBean returns null when nothing is held.
 */
package com.norlemex.android.receiver;

import com.norlemex.android.bean.PushBean;

public class PushHolder {
    private static PushBean pushBean;

    public static void setPushBean(PushBean pushBean) {
        PushHolder.pushBean = pushBean;
    }

    public static PushBean getPushBean() {
        return pushBean;
    }

    public static void clearPushBean() {
        PushHolder.pushBean = null;
    }
}
