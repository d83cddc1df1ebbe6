/*
 * Thin wrappers that pass each call straight to Umeng's MobclickAgent: session timing per Context,
 * page timing by tag, and tying events to a signed-in user id.
 */
package com.norlemex.android.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class StatisticsHelper {
    public static void onResume(Context context) {
        MobclickAgent.onResume(context);
    }

    public static void onPause(Context context) {
        MobclickAgent.onPause(context);
    }

    public static void onProfileSignOff() {
        MobclickAgent.onProfileSignOff();
    }

    public static void onProfileSignIn(String userId) {
        MobclickAgent.onProfileSignIn(userId);
    }

    /**
     * Pair this with onPageEnd, using the same tag.
     */
    public static void onPageStart(String tag) {
        MobclickAgent.onPageStart(tag);
    }

    public static void onPageEnd(String tag) {
        MobclickAgent.onPageEnd(tag);
    }
}
