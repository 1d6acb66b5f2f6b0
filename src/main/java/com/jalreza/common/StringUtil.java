/*
 * True for null or zero length; a string holding only spaces is not empty.
 */
package com.jalreza.common;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
