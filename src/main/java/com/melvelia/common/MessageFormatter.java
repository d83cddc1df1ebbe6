package com.melvelia.common;

import java.util.Arrays;

/**
 * 把日志模板中的每个 "{}" 依次替换为参数 (数组按内容打印), 多出的 "{}" 原样保留
 */
public class MessageFormatter {

    private MessageFormatter() {
    }

    public static String arrayFormat(String message, Object[] args) {
        // With no arguments the template comes back unchanged, braces included.
        if (message == null || args == null || args.length == 0) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        // Stops at whichever runs out first: "a{}b{}" with one argument 7 gives "a7b{}", and
        // surplus arguments are ignored.
        while (argIndex < args.length) {
            int at = message.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(message, from, at).append(toText(args[argIndex++]));
            from = at + 2;
        }
        sb.append(message.substring(from));
        return sb.toString();
    }

    private static String toText(Object o) {
        // Byte arrays print as spaced lowercase hex, e.g. {0x0A, 0xFF} as "0a ff"; a null argument
        // falls through to print as "null".
        if (o instanceof byte[]) {
            return ByteUtils.byteArray2HexStringWithSpace((byte[]) o);
        }
        if (o instanceof Object[]) {
            return Arrays.deepToString((Object[]) o);
        }
        return String.valueOf(o);
    }
}
