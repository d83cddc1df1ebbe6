/*
 * Wraps the runtime permission flow behind a single pending request held in static fields.
 * requestPermissions records the request code and callback. On API 23 and later it asks the
 * Activity for the permissions when any are still denied; otherwise it reports success at once.
 * The Activity must forward its onRequestPermissionsResult here, which re-checks each permission,
 * clears the callback and calls onGranted or onDenied. requestPermissionsWithNotice adds dialogs
 * on denial, choosing between a rationale and a disabled-permission notice from
 * isPermanentlyDenied.
 */
package com.norlemex.android.permission;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.PermissionDialogs;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils {
    public static String[] LOCATION_PERMISSIONS = {
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
    };

    public static String[] STORAGE_PERMISSIONS = {
        Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] CAMERA_STORAGE_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    public static String[] AUDIO_PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO
    };

    public static String[] LOCATION_STORAGE_PERMISSIONS = {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Powers of two; within this class only FLAG_SIXTEEN is used, as the request code of
     * requestPermissionsWithNotice.
     */
    public static int FLAG_NONE = 0;
    public static int FLAG_ONE = 1;
    public static int FLAG_TWO = 2;
    public static int FLAG_FOUR = 4;
    public static int FLAG_EIGHT = 8;
    public static int FLAG_SIXTEEN = 16;

    @TargetApi(Build.VERSION_CODES.M)
    public static void requestPermissionsForResult(@NonNull Context context, @NonNull String[] permissions, @NonNull int requestCode){
        // Activity.requestPermissions exists only from API 23, hence @TargetApi; callers must
        // check the level first, as requestPermissions does, and results arrive in the Activity's
        // onRequestPermissionsResult.
        if(!(context instanceof Activity))
            throw new IllegalArgumentException("Context must be an Activity");
        ((Activity)context).requestPermissions(permissions, requestCode);
    }

    /**
     * -1 means no request has been made yet; the code is never reset after that, so a later result
     * with the same code but no callback does nothing.
     */
    private static int requestCode = -1;
    private static PermissionCallback callback;
    /**
     * 启动权限申请操作
     * @param context
     * @param code
     * @param permissions
     */
    public static void requestPermissions(@NonNull Context context, @NonNull int code, @NonNull String[] permissions, PermissionCallback callback){

        // The code is stored even when no request is made. The callback is cleared once it has run.
        requestCode = code;
        // A second call before the first result arrives replaces this callback, so the first
        // caller is never notified.
        PermissionUtils.callback = callback;

        //需要申请权限的 未/没有 被授予
        if(getDeniedPermissions(context, permissions).length > 0
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            // The denied subset only decides whether to ask; the full array is passed to the
            // system.
            NorlemexLog.info("XPermissionUtils", "6.0以上的系统 获取权限操作启动");
            requestPermissionsForResult(context, permissions, code);
        }else{  //6.0以下的系统 或者已经所有权限已获取
            NorlemexLog.info("XPermissionUtils", "6.0以下的系统 或者已经所有权限已获取");
            // The callback is cleared before it runs, so a callback that starts a new request
            // keeps its new callback instead of having it wiped. Below API 23 permissions are
            // granted at install, so success is reported without a check.
            PermissionCallback granted = PermissionUtils.callback;
            PermissionUtils.callback = null;
            if(granted != null){
                granted.onGranted();
            }
        }
    }

    /**
     * 系统授权确认后 结果的回调
     * @param activity
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    public static void onRequestPermissionsResult(@NonNull Activity activity, int requestCode, @NonNull String[] permissions, int[] grantResults){

        // Results for any other request code are ignored and leave the pending callback in place.
        if(PermissionUtils.requestCode != -1 && (requestCode == PermissionUtils.requestCode)) {

            PermissionCallback pending = callback;
            callback = null;
            // Empty arrays mean the request was interrupted; it is treated as cancelled.
            if(pending != null && permissions.length > 0) {
                //没有被授予的权限；说明还有权限没被授予
                String[] deniedPermissions = getDeniedPermissions(activity, permissions);
                // Status is re-read with checkSelfPermission rather than taken from grantResults;
                // with {CAMERA, RECORD_AUDIO} requested and only audio granted, onDenied receives
                // {CAMERA}.
                if (deniedPermissions.length > 0) {
                    // True when at least one denied permission would show no rationale, which
                    // after a refusal means the system will not prompt for it again.
                    boolean showRationale = isPermanentlyDenied(activity, deniedPermissions);
                    pending.onDenied(deniedPermissions, showRationale);
                } else {
                    //权限都已经被授予
                    pending.onGranted();
                }
            }
        }
    }

    /**
     * 没有被授予的权限
     * @param context
     * @param permissions
     * @return
     */
    private static String[] getDeniedPermissions(@NonNull Context context, @NonNull String[] permissions){
        //只有没有被允许的权限才操作
        List<String> tmp = new ArrayList<>();
        // Keeps the input order; an empty input gives an empty array.
        for(String permission : permissions){
            if(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED){
                NorlemexLog.info("XPermissionUtils", "需要授权的权限："+permission);
                tmp.add(permission);
            }
        }
        String[] p2 = new String[tmp.size()];
        return tmp.toArray(p2);
    }

    /**
     * Stops at the first denied permission, so only that one is logged; an empty array returns
     * false.
     */
    public static boolean hasDeniedPermissions(@NonNull Context context, @NonNull String[] permissions){
        for(String permission : permissions){
            if(ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_DENIED){
                NorlemexLog.info("XPermissionUtils", "需要授权的权限："+permission);
                return true;
            }
        }

        return false;
    }

    //判断未被授权的权限中是否有被用户彻底拒绝的
    private static boolean isPermanentlyDenied(@NonNull Context context, @NonNull String... permissions){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            //权限是否被彻底拒绝了
            for(String permission : permissions){
                // The cast requires an Activity. After a refusal, false here means the system will
                // not show the request dialog again, so one such permission makes the whole result
                // true.
                final boolean rationale = ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission);
                NorlemexLog.info("XPermissionUtils", "权限：permission："+permission+"被彻底拒绝了吗 rationale"+(!rationale));
                //如果true，点击了never ask check box
                if(!rationale){
                    return true;
                }
            }
        }
        // Below API 23 nothing counts as permanently denied.
        return false;
    }

    /**
     * 权限回调结果
     */
    public interface PermissionCallback{
        void onGranted();
        /**
         * alwaysDenied is true when the system will no longer prompt for at least one of the
         * denied permissions.
         */
        void onDenied(String[] permissions, boolean alwaysDenied);
    }

    public static void requestPermissionsWithNotice(final Context context, String[] permissions, final PermissionCallback callback){
        // Uses FLAG_SIXTEEN as the request code, so the Activity must forward results for 16; the
        // caller's callback must be non-null, since both paths call it directly.
        requestPermissions(context, PermissionUtils.FLAG_SIXTEEN, permissions, new PermissionCallback() {
            @Override
            public void onGranted() {
                callback.onGranted();
            }

            @Override
            public void onDenied(String[] permissions, boolean alwaysDenied) {
                //1.输出获取错误权限名字
                StringBuilder builder = new StringBuilder();
                // Only five permissions have labels; READ_EXTERNAL_STORAGE and
                // ACCESS_FINE_LOCATION add nothing, so a storage or location pair yields one
                // label. For {CAMERA, WRITE_EXTERNAL_STORAGE, READ_EXTERNAL_STORAGE} the text
                // becomes 相机,SD卡读写.
                for(String p : permissions){
                    if(p.equals(Manifest.permission.READ_PHONE_STATE)){
                        builder.append("读取电话状态");
                        builder.append(",");
                    }
                    if(p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        builder.append("SD卡读写");
                        builder.append(",");
                    }

                    if(p.equals(Manifest.permission.ACCESS_COARSE_LOCATION)){
                        builder.append("位置");
                        builder.append(",");
                    }

                    if(p.equals(Manifest.permission.CAMERA)){
                        builder.append("相机");
                        builder.append(",");
                    }

                    if(p.equals(Manifest.permission.RECORD_AUDIO)){
                        builder.append("录音");
                        builder.append(",");
                    }
                }
                // Drops the trailing comma; when no permission has a label, the string stays
                // empty.
                if(builder.length() > 0)
                    builder.deleteCharAt(builder.length()-1);
                NorlemexLog.info("XPermissionUtils", "获取"+builder.toString()+"权限失败 alwaysDenied="+alwaysDenied);
                //2.根据是否被彻底拒绝弹出对应的提示框
                if(alwaysDenied){
                    // Only the label text goes to the disabled notice, while the rationale dialog
                    // also receives the denied array.
                    PermissionDialogs.showPermissionDisabledDialog(context, builder.toString());
                }else{
                    PermissionDialogs.showPermissionRationale(context, builder.toString(), permissions);
                }

                // The caller is told after the dialog is shown, with the same array and flag.
                callback.onDenied(permissions, alwaysDenied);
            }
        });
    }
}
