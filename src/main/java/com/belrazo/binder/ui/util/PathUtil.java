package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import java.io.File;

/**
 * Checks of file paths.
 */
public class PathUtil {

    /**
     * An empty path, or one with no readable file behind it.
     */
    public static boolean isInvalid(String path) {
        return TextUtils.isEmpty(path) || !new File(path).canRead();
    }
}
