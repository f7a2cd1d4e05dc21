/*
 * Null-tolerant string checks built on Android's TextUtils and Patterns.
 */
package com.belrazo.binder.ui.util;

import android.text.TextUtils;
import android.util.Patterns;

public class StringHelper {

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }

    public static boolean isValidEmail(String s) {
        // Null and empty are rejected before the matcher, which would fail on null.
        return !TextUtils.isEmpty(s) && Patterns.EMAIL_ADDRESS.matcher(s).matches();
    }

    /**
     * A web address with its scheme (http or https).
     */
    public static boolean isLinkUri(String s) {
        return s != null && (s.startsWith("http://") || s.startsWith("https://"));
    }
}
