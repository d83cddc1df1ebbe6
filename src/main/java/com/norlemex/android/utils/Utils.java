/*
 * Maps old helper names onto AppUtils. Every method except focusAndShowInputMethod just forwards
 * its arguments and returns AppUtils' result unchanged.
 */
package com.norlemex.android.utils;

import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.norlemex.android.ui.UILayer;
import com.norlemex.android.util.AppUtils;

import java.io.File;

/**
 * The old generation's helpers: AppUtils under the old names.
 */
public class Utils {

    /**
     * Takes an amount in cents, judging by the AppUtils method it calls.
     */
    public static String amountLong2StrComma(long amount) {
        return AppUtils.formatCentsWithCommas(amount);
    }

    public static int sp2px(float sp) {
        return AppUtils.spToPx(sp);
    }

    public static String getHeaderDate() {
        return AppUtils.getHttpDate();
    }

    public static boolean isNewlyInstalled(Context context) {
        return AppUtils.isFirstLaunchOfNewVersion(context);
    }

    /** Puts the cursor at the end of the text and shows the keyboard. */
    public static void focusAndShowInputMethod(EditText editText, UILayer ui) {
        // The field takes focus before the cursor moves and the keyboard opens, so the keyboard
        // goes to this field. setSelection at the text length places the cursor after the last
        // character.
        editText.requestFocus();
        editText.setSelection(editText.getText().length());
        ui.showInputMethod();
    }

    /**
     * Returns whatever AppUtils.runOnMainThread reports about running the task.
     */
    public static boolean runOnUI(Runnable runnable) {
        return AppUtils.runOnMainThread(runnable);
    }

    public static String getSDPath() {
        return AppUtils.getExternalStorageDir();
    }

    public static void showUpdateAlertDialog(Context context, String title, String message, Runnable onUpdate, Runnable onCancel) {
        AppUtils.showUpdateDialog(context, title, message, onUpdate, onCancel);
    }

    public static void delFolder(File dir) {
        AppUtils.deleteRecursively(dir);
    }

    public static Intent getInstallIntent(File file) {
        return AppUtils.getInstallApkIntent(file);
    }
}
