package com.norlemex.android.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.TypedValue;
import android.widget.EditText;

import com.norlemex.android.bean.DeviceDemonstrationBean;
import com.norlemex.android.http.Http;
import com.norlemex.android.http.ApiResponse;
import com.norlemex.android.http.HttpRequest;
import com.norlemex.android.swiper.MainApp;
import com.norlemex.android.swiper.R;
import com.norlemex.android.ui.BaseActivity;
import com.norlemex.device.DevInfo;
import com.network.http.client.ConfigUtils;
import com.network.http.client.HttpClient;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppUtils {

    /**
     * Created when the class loads, so it posts to the Looper of whichever thread first touches
     * AppUtils. That thread must have a Looper.
     */
    private static final Handler handler = new Handler();

    /**
     * True only for exactly 16 characters whose last character equals the check character computed
     * from the first 15. Case is ignored because the ID is uppercased first. A null ID throws.
     */
    public static boolean isValidCheckCode(String deviceId) {
        boolean valid = false;
        if (deviceId.length() == 16) {
            deviceId = deviceId.toUpperCase(Locale.US);
            valid = deviceId.substring(15, 16).equals(computeCheckChar(deviceId));
        }
        return valid;
    }

    private static int[] charCodes = new int[16];
    private static final String[] HEX_DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"};
    private static final int[] CHECK_WEIGHTS = {
            7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2, 1
    };

    /**
     * The check character is the weighted sum of the first 15 character codes, taken mod 16 and
     * written as one uppercase hex digit. For fifteen '1' characters (code 49) the weights add to
     * 94, so 49 * 94 = 4606, 4606 % 16 = 14, and the result is "E". Only the first 15 of the 18
     * weights are used. Any length other than 15 after trimming gives "0".
     */
    private static String computeCheckChar(String deviceId) {
        int charCode = 0;
        if (deviceId.length() == 16) {
            deviceId = deviceId.substring(0, 15);
        }
        if (deviceId.length() == 15) {
            for (int c = 0; c < 15; c++) {
                //把每个字符转换为整型,exception:0 -> 48
                charCodes[c] = (byte) deviceId.charAt(c);
            }
            int sum = 0;
            for (int c = 0; c < 15; c++) {
                sum += CHECK_WEIGHTS[c] * charCodes[c];
            }
            charCode = sum % 16;
        }
        return HEX_DIGITS[charCode];
    }


    /**
     * Only uppercase hex digits match, and the length must be exactly len.
     */
    public static boolean isHexIdOfLength(String id, int len) {
        NorlemexLog.info("Utils", "id:" + id);
        Pattern pattern = Pattern.compile("^[A-F0-9]{" + len + "}$");
        return pattern.matcher(id).matches();
    }


    public static int dpToPx(float dp) {
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel. For
        // example, 3dp at density 1.5 is 4.5, which becomes 5.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MainApp.getDisplayMetrics()) + 0.5f);
    }

    public static int spToPx(float sp) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, MainApp.getDisplayMetrics()) + 0.5f);
    }

    public static String getNewPasswordError(String oldPwd, String newPwd, String confirmedNewPwd) {
        // The old password's length is checked first, so a null old password throws. A new
        // password must be 8 to 20 characters, while the old one may be 6 to 20. An empty string
        // means no error.
        if (oldPwd.length() > 20 || oldPwd.length() < 6) {
            return "请输入6-20位的原密码";
        } else if (TextUtils.isEmpty(newPwd)) {
            return "请输入新密码";
        } else if (TextUtils.isEmpty(confirmedNewPwd)) {
            return "请输入确认密码...";
        } else if (newPwd.length() > 20 || newPwd.length() < 8) {
            return "请输入8-20位的新密码";
        } else if (confirmedNewPwd.length() > 20 || confirmedNewPwd.length() < 8) {
            return "请输入8-20位的确认密码";
        }
        return "";
    }

    public static String getLicenseNumberError(String licenseNumber) {
        // Accepts 7 to 30 ASCII letters or digits only.
        if (!licenseNumber.matches("^[A-Za-z0-9]{7,30}$")) {
            return "营业执照号输入有误...";
        }
        return "";
    }

    public static String getPasswordError(String password) {
        if (TextUtils.isEmpty(password)) {
            return "请输入密码...";
        } else if (password.length() > 20 || password.length() < 8) {
            return "请输入8-20位的密码";
        }
        return "";
    }

    /**
     * @reason 校验身份证号码
     */
    public static boolean isValidIdCard(String idCard) {
        // 身份证号码验证
        if (TextUtils.isEmpty(idCard)) {
            return false;
        }
        // A nonzero first digit followed by 15 to 18 digits, so 16 to 19 digits in total. Letters
        // are never accepted.
        String regIdCard = "^[1-9][0-9]{15,18}$";
        Pattern idCardPattern = Pattern.compile(regIdCard);
        Matcher idCardMatcher;
        idCardMatcher = idCardPattern.matcher(idCard);
        return idCardMatcher.matches();
    }

    /**
     * Returns 0 when valid, 1 when IdCardUtils rejects the number, 2 when the length is neither 15
     * nor 18, 3 when empty, and 4 when an 18-digit number belongs to someone under 18. Age is
     * never checked for 15-digit numbers.
     */
    public static int getIdCardError(String idCard) {
        boolean rightNow = true;
        //身份证校验码（15 or 18 位数的）
        if (TextUtils.isEmpty(idCard)) {
            return 3;
        } else if (idCard.length() == 15 || idCard.length() == 18) {
            if (!IdCardUtils.isValid(idCard)) {
                return 1;
            } else {
                if (idCard.length() == 18) {
                    rightNow = isAdult(idCard);
                    if (!rightNow) {
                        return 4;
                    }
                }
                return 0;
            }
        }
        return 2;
    }

    private static boolean isAdult(String idCard) {
        // The precondition is an 18-character number whose positions 6 to 13 hold the birth year,
        // month and day.
        String dateOfBirth = idCard.substring(6, 14);
        int birthDay = Integer.parseInt(dateOfBirth);
        // The birth digits form an eight-digit year-month-day number, so adding 180000 raises the
        // year part by 18 and leaves month and day alone. The comparison only works if today's
        // value has the same eight-digit layout.
        int birthDay18 = birthDay + 180000;
        int dateNowInt = Integer.parseInt(DateUtils.COMPACT_DATE_FORMAT.format(new Date()));

        NorlemexLog.info("xsw", "出生日期：" + birthDay + "   18岁生日：" + birthDay18 + "  今天日期：" + dateNowInt);
        // 若16-18岁不让用的话，当日期大于等于18岁生日
        if (dateNowInt >= birthDay18) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns 0 when valid, 1 for a malformed number, and 2 when empty. Valid means 11 digits
     * starting with 1.
     */
    public static int getPhoneError(String phone) {
        if (TextUtils.isEmpty(phone)) {
            return 2;
        } else if (!phone.matches("^1[3|4|5|6|7|8|9][0-9]{9}$")) {
            return 1;
        }
        return 0;
    }

    public static boolean isChineseName(String name) {
        if (!TextUtils.isEmpty(name)) {
            char[] chars = name.toCharArray();
            for (int i = 0; i < chars.length; i++) {
                char ch = chars[i];
                //\u00b7 人名中间的点
                if (!isChineseChar(ch) && ch!='\u00b7') {
                    return false;
                }
            }
        } else  {
            return false;
        }
        return true;
    }

    private static boolean isChineseChar(char ch) {
        Character.UnicodeBlock uc = Character.UnicodeBlock.of(ch);
        // Each test is on the whole Unicode block, not on individual characters.
        if (uc == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS || uc == Character.UnicodeBlock.CJK_COMPATIBILITY_IDEOGRAPHS || uc == Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS_EXTENSION_A || uc == Character.UnicodeBlock.GENERAL_PUNCTUATION || uc == Character.UnicodeBlock.CJK_SYMBOLS_AND_PUNCTUATION || uc == Character.UnicodeBlock.HALFWIDTH_AND_FULLWIDTH_FORMS) {
            return true;
        }
        return false;
    }

    public static boolean isFirstLaunchOfNewVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("default", Context.MODE_PRIVATE);
        String lastVersion = preferences.getString("last_version_name", null);
        String currVersion = AppUtils.getVersionName(context);
        NorlemexLog.info("wjl", "lastVersion " + lastVersion + "currVersion " + currVersion);
        // A missing stored version (first install) counts as new. The new version is saved before
        // returning, so only the first call after an upgrade can return the config flag, and later
        // calls return false.
        if (!currVersion.equalsIgnoreCase(lastVersion)) {
            preferences.edit().putString("last_version_name", currVersion).apply();
            return ConfigUtils.getBoolean("new_feature", context);
        }
        return false;
    }

    public static String getVersionName(Context context) {
        // "unknown" is returned if the package info cannot be read.
        String appVersion = "unknown";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appVersion;
    }

    public static String formatCentsPlain(long centsWithoutCommas) {
        String s = "";
        // Non-positive amounts print "0.00". Cents are padded to two digits, so 5 gives "0.05" and
        // 123456 gives "1234.56".
        if (centsWithoutCommas <= 0) {
            s = "0.00";
        } else {
            String yuan = centsWithoutCommas / 100 + "";
            String cent = centsWithoutCommas % 100 + "";
            if (cent.length() == 1) {
                cent = 0 + cent;
            }
            s = yuan + "." + cent;
        }
        return s;
    }

    /**
     * 参数以分为单位，小于等于0时结果前加"-"
     */
    public static String formatCentsSigned(long centsNegative) {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        // Zero also gets the minus sign, so 0 prints "-0.00". Examples: -5 gives "-0.05" and 250
        // gives "2.50".
        if (centsNegative <= 0) {
            prefix = "-";
            centsNegative = Math.abs(centsNegative);
        }
        String yuan = centsNegative / 100 + "";
        String cent = centsNegative % 100 + "";
        if (cent.length() == 1) {
            cent = 0 + cent;
        }
        return sb.append(prefix).append(yuan).append(".").append(cent).toString();
    }

    /**
     * @return 参数以分为单位 不能有负数 返回形如100,006,123.78的字符串
     */
    public static String formatCentsWithCommas(long centsWithoutCommas) {
        String s = "";
        // For example, 10000612378 cents gives "100,006,123.78", and 5 gives "0.05".
        if (centsWithoutCommas <= 0) {
            s = "0.00";
        } else {
            String yuan = centsWithoutCommas / 100 + "";
            String cent = centsWithoutCommas % 100 + "";
            if (cent.length() == 1) {
                cent = 0 + cent;
            }
            int len = yuan.length();
            StringBuilder sb = new StringBuilder(yuan);
            // Commas are inserted from the right using the original length. Each insert lands left
            // of the ones already made, so their positions stay valid. For yuan "100006123": i=3
            // inserts at 6 and i=6 inserts at 3, giving "100,006,123".
            for (int i = 3; i < len; i += 3) {
                sb.insert(len - i, ',');
            }
            s = sb.toString() + "." + cent;
        }
        return s;
    }

    /**
     * 去掉小数末尾多余的0
     *
     * @param s 不能有","
     */
    public static String trimTrailingZeros(String s) {
        // Only strings with a dot after the first character are trimmed, so integers like "100"
        // keep their zeros. "12.500" becomes "12.5" and "12.00" becomes "12".
        if (s.indexOf(".") > 0) {
            s = s.replaceAll("0+?$", "");
            s = s.replaceAll("[.]$", "");
        }
        return s;
    }

    public static Intent getLauncherIntent() {
        Intent intent = new Intent("android.intent.action.MAIN");
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // NEW_TASK lets the intent be started from a non-Activity context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        // The short ".MainActivity" form is resolved relative to the package named before the
        // slash.
        ComponentName cn = ComponentName.unflattenFromString("com.norlemex.android.swiper/.MainActivity");
        intent.setComponent(cn);
        return intent;
    }


    public static Intent getInstallApkIntent(File file) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * 递归删除一个目录
     */
    public static void deleteRecursively(File dir) {
        try {
            if(dir.exists()) {
                deleteDirContents(dir);
                // The directory must be emptied first because File.delete cannot remove a
                // non-empty directory.
                dir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 删除一个目录中的所有文件和文件夹
     * @return 目录中含有子目录时返回true
     */
    public static boolean deleteDirContents(File dir) {
        boolean isExistDirectory = false;
        if (dir.exists() && dir.isDirectory()) {
            // list() can return null on an I/O error. When reached through deleteRecursively, the
            // resulting exception is caught there.
            String children[] = dir.list();
            for (int i = 0; i < children.length; i++) {
                File file = new File(dir, File.separator + children[i]);
                if(file.isFile()) {
                    file.delete();
                }
                if(file.isDirectory()) {
                    deleteRecursively(file);
                    isExistDirectory = true;
                }

            }
        }
        return isExistDirectory;

    }

    //判断本应用任务栈底的activity是否是传入的类之一
    public static boolean isBaseActivityOf(Context context, Class... className) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first task whose base activity belongs to this package is examined, and its
        // answer is final. Classes are compared by fully qualified name.
        List<ActivityManager.RunningTaskInfo> list = mActivityManager.getRunningTasks(20);
        if (list != null && list.size() != 0) {
            NorlemexLog.info("Utils", "isBaseActivityOfLauncher:—> 任务栈个数: " + list.size());
            for (ActivityManager.RunningTaskInfo taskInfo : list) {
                String actityName = taskInfo.baseActivity.getClassName();
                NorlemexLog.info("Utils", "isBaseActivityOfLauncher:—> " + taskInfo.baseActivity + "栈内Activity个数： " + taskInfo.numActivities);
                if (actityName.contains(context.getPackageName())) {
                    //判断栈底的activity是否是传入的activity
                    for (Class clazz : className) {
                        if (actityName.equals(clazz.getName())) {
                            return true;
                        }
                    }
                    return false;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 判断进程是否存在
     */
    public static boolean isProcessRunning(Context context) {
        ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> list = mActivityManager.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo process : list) {
                // Only the process named exactly after the package counts; processes with a
                // suffixed name do not.
                if (process.processName.equals(context.getPackageName())) {
                    NorlemexLog.debug("Utils", "isProcessRunning -> " + process.processName);
                    return true;
                }
            }
        } else {
            return false;
        }
        return false;

    }

    /**
     * 将app从后台切换到前台
     */
    public static void bringAppToFront(Context context) {
        // Below API 23 permissions are granted at install time, so only newer versions need the
        // runtime check.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || (ContextCompat.checkSelfPermission(context, "android.permission.REORDER_TASKS") == PackageManager.PERMISSION_GRANTED)) {
            ActivityManager taskManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> list = taskManager.getRunningTasks(20);
            if (list != null && list.size() != 0) {
                // Every task of this package is moved to the front in list order, so the last one
                // moved ends on top.
                for (ActivityManager.RunningTaskInfo taskInfo : list) {
					String mainActivity = taskInfo.baseActivity.getClassName();
					if (mainActivity.contains(context.getPackageName())) {
						NorlemexLog.debug("Utils", "move app 2 front from background !!!");
						taskManager.moveTaskToFront(taskInfo.id, 0);
					}
                }
            }
        }
    }

    //判断intent是否有component或者action
    public static boolean hasComponentAndAction(Intent intent) {
        // A null action turns into the text "null" when concatenated, so this string is never
        // empty. The result is therefore true whenever a component is set.
        if (intent != null && intent.getComponent() != null && !TextUtils.isEmpty(intent.getComponent().getClassName() + intent.getAction())) {
            return true;
        }
        return false;

    }

    /**
     * Returns whether the caller is on the main thread. In that case the Runnable runs right away;
     * otherwise it is posted to handler. With a null Runnable the method only reports the thread.
     */
    public static boolean runOnMainThread(Runnable msg) {
        Thread thread = Thread.currentThread();
        boolean result = false;
        if (null != thread && thread.getId() == Looper.getMainLooper().getThread().getId()) {
            result = true;
        } else {
            result = false;
        }
        if (msg != null) {
            if (result) {
                msg.run();
            } else {
                handler.post(msg);
            }
        }
        return result;
    }

    /**
     * 返回sd卡根目录, 如果获取失败返回null
     */
    public static String getExternalStorageDir() {
        // Returns null when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdDir = Environment.getExternalStorageDirectory();
            return sdDir.toString();
        }
        return null;
    }

    /**
     * Lets callers pass a callback when they do not care about the results.
     */
    public static class NoOpCallback implements Callback {

        @Override
        public void onUnreadCount(int count) {

        }

        @Override
        public void onResponse(ApiResponse response) {

        }

        @Override
        public void onError(String errMsg) {

        }
    }

    public interface Callback {
        void onUnreadCount(int unreadCount);

        void onResponse(ApiResponse response);

        void onError(String errMsg);
    }

    /**
     * 请求所有/指定未读消息
     */
    public static void requestMessage(final BaseActivity activity, final String messageCode, final boolean detail, final Callback callback) {
        final Session2 session = activity.getSession();
        // With no session, no request is sent and the callback is never invoked.
        if (session == null) {
            activity.handleSessionExpired();
            return;
        }
        HttpRequest request = new HttpRequest("/message.action", true, true);
        // Passing a message code marks that message read. Passing null fetches the unread count,
        // and detail is sent only in that case.
        if (messageCode != null) {
            request.addParam("messageId", messageCode);
        } else {
            request.addParam("detail", String.valueOf(detail));
        }
        request.setTag(activity.hostActivity);
        request.execute(new HttpClient.ResponseCallback<ApiResponse>() {
            @Override
            public void onSuccess(int statusCode, ApiResponse response, Object... tag) {
                // Starts as the "no head" sentinel and stays that way if the response has no head
                // object. Sentinels are turned into labels for the log only.
                int unreadCount = Http.HEAD_NOT_EXIST_IN_HTTP;
                if (response.success) {
                    JsonObjectWrapper head = response.data.getChild("head");
                    if (head != null) {
                        unreadCount = head.getInt("unReadCount");
                    }
                    Activity httpContext = activity.hostActivity;
                    Fragment httpFragment = activity.hostFragment;
                    String className = null;
                    if (httpContext != null) {
                        className = httpContext.getClass().getSimpleName();
                    } else if (httpFragment != null) {
                        className = httpFragment.getClass().getSimpleName();
                    }
                    String countStr = String.valueOf(unreadCount);
                    if (unreadCount == Http.UNREAD_COUNT_NOT_EXIST_IN_HTTP_HEAD) {
                        countStr = "UNREAD_COUNT_NOT_EXIST_IN_HTTP_HEAD";
                    } else if (unreadCount == Http.HEAD_NOT_EXIST_IN_HTTP) {
                        countStr = "HEAD_NOT_EXIST_IN_HTTP";
                    } else if (unreadCount == Http.UNREAD_COUNT_NOT_EXIST_IN_SESSION) {
                        countStr = "UNREAD_COUNT_NOT_EXIST_IN_SESSION";
                    }
                    NorlemexLog.info("xsw", className + "   通过网络读取未读数量为：" + countStr);
                    if (messageCode == null) {
                        // Only counts of 0 or more are stored, so negative sentinels never reach
                        // the session.
                        if (unreadCount >= 0) {
                            session.setAttribute("unReadCount", unreadCount);
                            NorlemexLog.info("xsw", className + "  存入loginSession的未读消息数量为：" + unreadCount);
                        }
                    } else {
                        int unReadCount_1 = session.getInt("unReadCount", Http.UNREAD_COUNT_NOT_EXIST_IN_SESSION);
                        // Reading a single message lowers the cached count by one locally. Because
                        // of the > 0 guard it never goes below zero.
                        if (unReadCount_1 > 0) {
                            unReadCount_1--;
                            session.setAttribute("unReadCount", unReadCount_1);
                            NorlemexLog.info("xsw", className + "       ID为：" + messageCode + "  的消息条目已读！    写入服务器成功  当前未读消息数量为：" + unReadCount_1 + "  已存入session");

                        }
                    }
                    // The callback must be non-null; it gets the count first and then the full
                    // response.
                    callback.onUnreadCount(unreadCount);
                    callback.onResponse(response);
                } else {
                    callback.onError(response.respMsg);
                }
            }

            @Override
            public void onFailure(int statusCode, String error, int errType, Object... tag) {
                callback.onError(error);
            }
        });
    }

    //按设备名前缀匹配设备类型，匹配到了就setType并返回true
    public static boolean matchDeviceType(DevInfo info, ArrayList<DeviceDemonstrationBean> devTypeList) {
        if (devTypeList != null) {
            for (DeviceDemonstrationBean mType : devTypeList) {
                if (!TextUtils.isEmpty(mType.getFilterPrefix())) {
                    String prefix = mType.getFilterPrefix();
                    if (prefix.contains("|")) {
                        String[] prefixes = prefix.split("\\|");
                        for (String pre : prefixes) {
                            String prefixTarget = "";
                            int prefixLength = pre.length();
                            if (info.getName().length() >= prefixLength) {
                                prefixTarget = info.getName().substring(0, prefixLength);
                                if (pre.equalsIgnoreCase(prefixTarget)) {
                                    NorlemexLog.info("wjl", "要连接的设备：" + info.getName() + "设备写入类型：" + prefixTarget);
                                    // This override only fires when the matched prefix is exactly
                                    // two characters, because prefixTarget has the prefix's own
                                    // length. A longer prefix that also starts with "AC" falls
                                    // through to the next checks.
                                    if (prefixTarget.equalsIgnoreCase("AC") && info.getName().length() == 8) {
                                        info.setType(2);
                                    } else if (info.getName().contains("ACV207")) {
                                        info.setType(14);
                                    } else {
                                        info.setType(mType.getDevType());
                                    }
                                    return true;
                                }
                            }
                        }
                    } else {
                        String prefixTarget = "";
                        int prefixLength = prefix.length();
                        if (info.getName().length() >= prefixLength) {
                            prefixTarget = info.getName().substring(0, prefixLength);
                            if (prefix.equalsIgnoreCase(prefixTarget)) {
                                NorlemexLog.info("wjl", "要连接的设备：" + info.getName() + "设备写入类型：" + prefixTarget);
                                if (prefixTarget.equalsIgnoreCase("AC") && info.getName().length() == 8) {
                                    info.setType(2);
                                } else if (info.getName().contains("ACV207")) {
                                    info.setType(14);
                                } else {
                                    info.setType(mType.getDevType());
                                }
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * 把光标聚集在文字末尾,弹出键盘
     */
    public static void focusEditTextAtEnd(EditText editText, BaseActivity activity) {
        editText.requestFocus();
        // Placing the selection at the text length puts the cursor after the last character.
        editText.setSelection(editText.getText().length());
        activity.showSoftKeyboard();
    }

    public static void showMessageDialog(Context context, String title, String message) {
        new AlertDialog.Builder(context).setMessage(message).setTitle(title).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    public static void showConfirmDialog(Context context, String title, String message, final Runnable onConfirm, final Runnable onCancel, String... buttonText) {
        String confirmText = null;
        String cancelText = null;
        // If only one text is given, the IndexOutOfBoundsException leaves cancelText null, and it
        // falls back to the default below. Empty texts also fall back to OK/Cancel.
        if (buttonText != null && buttonText.length > 0) {
            try {
                confirmText = buttonText[0];
                cancelText = buttonText[1];
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(confirmText)) {
            confirmText = context.getString(android.R.string.ok);
        }
        if (TextUtils.isEmpty(cancelText)) {
            cancelText = context.getString(android.R.string.cancel);
        }
        final String confirm = confirmText;
        final String cancel = cancelText;

        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (!TextUtils.isEmpty(title)) {
                    builder.setTitle(title);
                }
                // Not cancelable, so the back key and outside touches do nothing. Only one of the
                // two buttons closes the dialog.
                builder.setMessage(message).setCancelable(false).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).show();

            }
        });

    }

    /**
     * Builds the dialog without showing it, and not through runOnMainThread. The caller must show
     * it on the main thread.
     */
    public static AlertDialog createConfirmDialog(Context context, String title, String message, final Runnable onConfirm, final Runnable onCancel, String... buttonText) {
        String confirmText = null;
        String cancelText = null;
        if (buttonText != null && buttonText.length > 0) {
            try {
                confirmText = buttonText[0];
                cancelText = buttonText[1];
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(confirmText)) {
            confirmText = context.getString(android.R.string.ok);
        }
        if (TextUtils.isEmpty(cancelText)) {
            cancelText = context.getString(android.R.string.cancel);
        }
        final String confirm = confirmText;
        final String cancel = cancelText;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }
        return builder.setMessage(message).
                setCancelable(false).
                setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onConfirm != null) {
                            onConfirm.run();
                        }
                    }
                }).
                setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (onCancel != null) {
                            onCancel.run();
                        }
                    }
                }).create();
    }

    public static void showTitledConfirmDialog(Context context, String title, String message, final Runnable onConfirm, final Runnable onCancel, String... buttonText) {
        String confirmText = null;
        String cancelText = null;
        if (buttonText != null && buttonText.length > 0) {
            try {
                confirmText = buttonText[0];
                cancelText = buttonText[1];
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }
        if (TextUtils.isEmpty(confirmText)) {
            confirmText = context.getString(android.R.string.ok);
        }
        if (TextUtils.isEmpty(cancelText)) {
            cancelText = context.getString(android.R.string.cancel);
        }
        final String confirm = confirmText;
        final String cancel = cancelText;
        final Context ctx = context;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Unlike showConfirmDialog, the title is set even when empty.
                new AlertDialog.Builder(ctx).setMessage(message).setTitle(title).setPositiveButton(confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (onConfirm != null) onConfirm.run();
                    }
                }).setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (onCancel != null) onCancel.run();
                    }
                }).setCancelable(false).show();
            }
        });

    }

    public static void showUpdateDialog(Context context, String title, String message, final Runnable onUpdate, final Runnable onCancel) {
        final Context ctx = context;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setMessage(message).setTitle(title).setCancelable(false).setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (onUpdate != null) onUpdate.run();
                    }
                });
                // Without onCancel there is no cancel button, and since the dialog is not
                // cancelable, update is the only way out.
                if (onCancel != null) {
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (onCancel != null) {
                                onCancel.run();
                            }
                        }
                    });
                }
                builder.show();
            }
        });
    }

    public static void showAlert(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    public static String getHttpDate() {
        // Locale.US keeps day and month names in English on any device locale, and the zone is
        // fixed to GMT.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        return sdf.format(new Date());
    }

    // 由四段拼接出AES密钥
    public static String getAesKey() {
        StringBuffer key = new StringBuffer();
        key.append(getAesKeyPart1()).append(getAesKeyPart2()).append(getAesKeyPart3()).append(getAesKeyPart4());
        return key.toString();
    }

    private static String getAesKeyPart1() {
        return "AES_KEY_PART_1";
    }

    private static String getAesKeyPart2() {
        return "AES_KEY_PART_2";
    }

    private static String getAesKeyPart3() {
        return MainApp.getInstance().getResources().getString(R.string.aeskeypart3);
    }

    private static StringBuffer getAesKeyPart4() {
        return new StringBuffer().append(AppUtils.leastCommonMultiple(2, 4)).append("AES_KEY_PART_4");
    }

    /**
     * Returns the smallest positive multiple of both numbers, so 4 and 6 give 12. If a * b is 0 or
     * less the loop never runs and a * b is returned.
     */
    public static int leastCommonMultiple(int a, int b) {
        for (int i = 1; i <= a * b; i++) {
            if (i % a == 0 && i % b == 0) {
                return i;
            }
        }
        return a * b;
    }

    public synchronized static int getVersionCode(Context ctx) {
        try {
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            return pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // 0 signals that the package info could not be read.
            return 0;
        }
    }

    /**
     * 判断名字是否由字母和数字和汉字组成
     */
    public static boolean isAlphanumericOrChinese(String str) {
        Pattern p = Pattern.compile("^[a-zA-Z0-9\u4e00-\u9fa5]+$");
        Matcher m = p.matcher(str);
        return m.matches();
    }
}
