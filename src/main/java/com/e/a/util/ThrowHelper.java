/*
 * Formats a message with String.format and throws it as an IllegalArgumentException.
 */
package com.e.a.util;

public class ThrowHelper
{
    public static void fail(String str, Object... args) {
        throw new IllegalArgumentException(String.format(str, args));
    }
}
