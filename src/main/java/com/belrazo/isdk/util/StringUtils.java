package com.belrazo.isdk.util;

/**
 * String checks used by the SDK's JSON layer.
 */
public final class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(final CharSequence s) {
        return s == null || s.length() == 0;
    }
}
