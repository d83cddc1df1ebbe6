/*
 * Returns the display width in pixels from the context's resources.
 */
package com.norlemex.android.util;

import android.content.Context;

public class ScreenUtils {

    public static int getScreenWidth(Context ctx){
        return ctx.getResources().getDisplayMetrics().widthPixels;
    }

}
