package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;

public class BinderUtils {

    /**
     * A binder the user can put files in: one with a board.
     */
    public static boolean isValidBinder(UserBinder binder) {
        return binder != null && !TextUtils.isEmpty(binder.getBoardId());
    }

    public static String getBinderName(UserBinder binder) {
        return binder == null ? null : binder.getName();
    }
}
