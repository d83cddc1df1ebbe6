package com.norlemex.android.util;

import android.graphics.BitmapFactory;

/**
 * Tells whether a file holds a picture that can be decoded.
 */
public class ImageValidator {

    public static boolean isValidImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outWidth > 0 && options.outHeight > 0;
    }
}
