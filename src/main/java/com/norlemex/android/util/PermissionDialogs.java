/*
 * Shows alert dialogs for low storage and for permissions that were denied or need explaining. The
 * storage check decides its result and shows its dialog in the same call. The permission dialogs
 * lead either to the app's system settings page or to a new permission request.
 */
package com.norlemex.android.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.annotation.RequiresApi;

import com.norlemex.android.permission.PermissionUtils;
import com.norlemex.android.swiper.R;

public class PermissionDialogs {
    /**
     * Returns false with no UI when the available bytes are strictly greater than needSize.
     * Otherwise it shows a cancelable message dialog and returns true, so true means the dialog
     * was shown; for example, 500 bytes available against 500 needed shows it.
     */
    public static boolean hasEnoughStorage(Context context, long needSize) {
        if (StorageUtils.getAvailableStorageBytes(context) > needSize) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.sd_size_no_available_not_camera);
        builder.setNegativeButton(android.R.string.cancel, null);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        return true;
    }

    /**
     * Same behaviour and result as hasEnoughStorage.
     */
    public static boolean isStorageInsufficient(Context context, long needSize) {
        return hasEnoughStorage(context, needSize);
    }

    /**
     * Also delegates to hasEnoughStorage, so all three names give the same answer.
     */
    public static boolean isLowStorage(Context context, long needSize) {
        return hasEnoughStorage(context, needSize);
    }

    /**
     * The title and message are built from the permission name and the app name. The positive
     * button opens the system details page for this package.
     */
    public static void showPermissionDisabledDialog(Context context, String item) {
        new AlertDialog.Builder(context)
                .setTitle("获取" + item + "权限被禁用")
                .setMessage("请在 设置-应用管理-" + context.getString(R.string.app_name) + "-权限管理 (将" + item + "权限打开)")
                .setNegativeButton("取消", null)
                .setPositiveButton("去设置", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // The "package:" URI tells the settings action which app's page to open.
                        Uri uri = Uri.parse("package:" + context.getPackageName());
                        intent.setData(uri);
                        context.startActivity(intent);
                    }
                })
                .show();
    }

    /**
     * The positive button asks for the given permissions through PermissionUtils, with FLAG_ONE as
     * the request flag. The negative button only closes the dialog.
     */
    public static void showPermissionRationale(Context context, String item, final String[] permission) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.permission_dialog_title)
                .setMessage(context.getString(R.string.app_name) + "需要-" + item + "的权限才能正常使用")
                .setNegativeButton(R.string.permission_dialog_no, null)
                .setPositiveButton(R.string.permission_dialog_yes, new DialogInterface.OnClickListener() {

                    // Runtime permission requests exist only from API 23 on, which the annotation
                    // records for this click handler.
                    @RequiresApi(api = 23)
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        PermissionUtils.requestPermissionsForResult(context, permission, PermissionUtils.FLAG_ONE);
                    }
                })
                .show();
    }
}
