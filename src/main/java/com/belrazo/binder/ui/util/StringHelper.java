package com.belrazo.binder.ui.util;

import android.text.TextUtils;

public class StringHelper {

    public static boolean isEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    public static boolean isEqual(String a, String b) {
        return TextUtils.equals(a, b);
    }
}
