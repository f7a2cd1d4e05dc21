package com.belrazo.binder.ui.util;

import com.belrazo.binder.model.entity.UserEntity2;

/**
 * Where users' avatars come from.
 */
public class AvatarUtils {

    /**
     * The user's picture, or null when it has none.
     */
    public static String getAvatarUrl(UserEntity2 user) {
        return user == null || !user.hasPicture() ? null : user.getPicture();
    }
}
