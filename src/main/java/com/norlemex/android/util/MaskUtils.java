/*
 * Masks a string by keeping a given number of leading and trailing characters and replacing each
 * character between them with one asterisk, returning null when the input is empty or too short.
 */
package com.norlemex.android.util;

import android.text.TextUtils;

/**
 * 脱敏工具类
 *
 */

public class MaskUtils {

    /**
     * 保留前三位和后三位
     */
    public static String maskCenter(String content) {
        // For example "13812345678" becomes "138*****678".
        return mask(3, 3, content);
    }
    /**
     * 保留前6后4
     */
    public static String maskBankCard(String content) {
        return mask(6, 4, content);
    }

    /**
     * @param prefix 前部保留位数
     * @param suffix 后部保留位数
     * @param content 需要脱敏的内容
     * @return 脱敏后的内容，参数无效时返回 null
     */
    public static String mask(int prefix, int suffix, String content) {
        // 验证参数有效性
        if (TextUtils.isEmpty(content)) {
            return null;
        }

        // When prefix plus suffix equals the length, no star is added and the content comes back
        // unchanged.
        if ((prefix + suffix) > content.length()) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        sb.append(content.substring(0, prefix));

        String maskStr = content.substring(prefix, (content.length() - suffix));
        for (int i = 0; i < maskStr.length(); i++) {
            sb.append("*");
        }

        sb.append(content.substring((content.length() - suffix), content.length()));
        return sb.toString();
    }
}
