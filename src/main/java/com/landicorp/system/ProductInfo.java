package com.landicorp.system;

import android.os.Build;

/**
 * Product information of the device the app runs on.
 */
public class ProductInfo {

    public static String getModel() {
        return Build.MODEL;
    }
}
