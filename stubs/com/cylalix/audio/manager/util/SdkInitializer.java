// Stand-in for the obfuscated initialiser of the TY audio-jack SDK (loads its native modem).
package com.cylalix.audio.manager.util;

import android.content.Context;

public class SdkInitializer {

    private static Context context;

    public static void a(Context ctx) {
        if (ctx != null) {
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

}
