/*
 * Supplies one app identifier per installation. It looks first in a static field, then in shared
 * preferences under APP_ID_KEY, and creates and saves a new value only when both are empty. Once
 * saved, the same value comes back on every later call, including after a restart.
 */
package com.norlemex.android.http.util;

import android.text.TextUtils;

import com.norlemex.android.util.NorlemexLog;
import com.norlemex.android.util.PrefsHelper;

import java.util.Random;
import java.util.UUID;

public class AppIdProvider {
    public static final String TAG = AppIdProvider.class.getSimpleName();
    private static final String APP_ID_KEY = "ppaId";

    /**
     * Filled by the first lookup that finds a value, or by creation, so later calls skip
     * preferences.
     */
    private static String cachedAppId;

    /**
     * 获取唯一appId
     */
    public static String getAppId() {

        // 从内存中获取
        if (!TextUtils.isEmpty(cachedAppId)) {
            NorlemexLog.info(TAG, "getAppIdFromRAM: " + cachedAppId + "  appId长度：" + cachedAppId.length());
            return cachedAppId;
        }

        // 从SharedPreferences中获取
        cachedAppId = PrefsHelper.getString(APP_ID_KEY, "");
        if (!TextUtils.isEmpty(cachedAppId)) {
            NorlemexLog.info(TAG, "getAppIdFromShared: " + cachedAppId + "  appId长度：" + cachedAppId.length());
            return cachedAppId;
        }

        // 到现在还没得到的话，自己生成并保存
        String uuid = UUID.randomUUID().toString();
        uuid = uuid.replace("-", "");
        // A UUID string is 36 characters; dropping its four hyphens leaves 32 hex digits, and the
        // 4-character suffix makes 36 in all.
        cachedAppId = uuid + generateRandomSuffix();
        // 保存到sp
        PrefsHelper.putString(APP_ID_KEY, cachedAppId);
        NorlemexLog.info(TAG, "createAppId: " + cachedAppId + "  uuid位数：" + cachedAppId.length());
        return cachedAppId;
    }

    // 生成四位的随机字符串
    private static String generateRandomSuffix() {
        final String alphabet = "0123456789abcdefghijklmnopqrstuvwxyz";
        final int N = alphabet.length();
        StringBuilder sb = new StringBuilder();
        Random r = new Random();
        for (int i = 0; i < 4; i++) {
            // nextInt(36) picks an index from 0 to 35, so each character is a digit or a lowercase
            // letter.
            sb.append(alphabet.charAt(r.nextInt(N)));
        }
        return sb.toString();
    }
}
