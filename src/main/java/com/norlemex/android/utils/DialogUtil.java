/*
 * Builds and shows two AlertDialogs: a titled item list with a Cancel button, and a warning when
 * free storage is not above a needed size.
 */
package com.norlemex.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.norlemex.android.swiper.R;
import com.norlemex.android.util.StorageUtils;

/**
 * 说明 dialog的帮助类
 */
public class DialogUtil {

    /**
     * @return 返回AlertDialog
     */
    public static AlertDialog showPicItemDialog(Context mContext, int title, String[] items, DialogInterface.OnClickListener clickListener) {
        AlertDialog.Builder picItemBuilder = new AlertDialog.Builder(mContext)
                .setTitle(title)
                .setItems(items, clickListener);
        picItemBuilder.setNegativeButton(android.R.string.cancel, null);
        // show creates and displays the dialog and returns it, so the caller can dismiss it later.
        return picItemBuilder.show();
    }

    public static boolean sdSizeNotAvailableDialog(Context context, long targetSize) {

        // Equal counts as too little: with 100 bytes free and a target of 100 the warning shows
        // and true is returned, telling the caller to stop.
        if (StorageUtils.getAvailableStorageBytes(context) <= targetSize) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(R.string.sd_size_no_available_not_camera);
            builder.setNegativeButton(android.R.string.cancel, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
             return true;
        }
        return false;
    }
}
