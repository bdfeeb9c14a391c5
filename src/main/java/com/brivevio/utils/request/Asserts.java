/*
 * Throws IllegalArgumentException with the given message when a value is null or, for strings,
 * empty after trimming; getStringParameter applies this to one map entry.
 */
package com.brivevio.utils.request;

import java.util.Map;

/**
 * 参数校验
 */
public class Asserts {

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isNotBlank(String str, String message) {
        if (str == null || str.trim().isEmpty()) {
            throw new IllegalArgumentException(message);
        }
    }

    // 取字符串参数，必填且为空时抛出异常
    public static String getStringParameter(Map<String, Object> req, String key, boolean required) {
        Object value = req.get(key);
        // Non-string values pass through toString, so an Integer 1 becomes "1", and a
        // whitespace-only value fails the required check.
        String str = value == null ? null : value.toString();
        if (required) {
            isNotBlank(str, key + " is null");
        }
        return str;
    }
}
