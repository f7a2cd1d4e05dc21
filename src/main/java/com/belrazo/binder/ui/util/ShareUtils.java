package com.belrazo.binder.ui.util;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;

/**
 * How users and meets are named and linked when shown or shared.
 */
public class ShareUtils {

    /**
     * The user's name, or else the e-mail address.
     */
    public static String getDisplayName(UserEntity2 user) {
        if (user == null) {
            return "";
        }
        String name = user.getName();
        return TextUtils.isEmpty(name) ? user.getEmail() : name;
    }

    /**
     * The initials shown while the user's picture is missing.
     */
    public static String getAvatarPlaceholder(UserEntity2 user) {
        return user == null ? "" : getInitials(user.getFirstName(), user.getLastName());
    }

    /**
     * A file's name as shown: without its extension.
     */
    public static String getFileDisplayName(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * The first letters of the first and last names, upper case.
     */
    public static String getInitials(String firstName, String lastName) {
        StringBuilder initials = new StringBuilder();
        if (!TextUtils.isEmpty(firstName)) {
            initials.append(firstName.charAt(0));
        }
        if (!TextUtils.isEmpty(lastName)) {
            initials.append(lastName.charAt(0));
        }
        return initials.toString().toUpperCase();
    }

    /**
     * The link others open to join the meet.
     */
    public static String getMeetLink(UserBinder meet) {
        return meet == null ? null : meet.getMeetUrl();
    }
}
