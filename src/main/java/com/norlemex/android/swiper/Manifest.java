/*
 * Holds the app's custom permission name as a constant.
 */
package com.norlemex.android.swiper;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE
                = "com.norlemex.android.swiper.permission.JPUSH_MESSAGE";
    }
}
