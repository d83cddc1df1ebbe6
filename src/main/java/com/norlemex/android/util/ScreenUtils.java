package com.norlemex.android.util;

import android.content.Context;
import android.util.DisplayMetrics;

public class ScreenUtils {

    /**
     * Width in physical pixels for the current orientation.
     */
    public static int getScreenWidth(Context ctx){
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();

        return metrics.widthPixels;
    }

}
