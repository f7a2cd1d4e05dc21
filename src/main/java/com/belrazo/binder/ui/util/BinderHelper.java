package com.belrazo.binder.ui.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.common.VideoPreviewFragment;

/**
 * Binder actions shared by screens.
 */
public class BinderHelper {

    /**
     * True when the user is already in this meet, so there is nothing to join.
     */
    public static boolean switchToExistingMeet(UserBinder meet, Context context) {
        if (meet == null || !LiveMeetManager.isMeetInProgress()) {
            return false;
        }
        String sessionKey = meet.getString("session_key");
        return !TextUtils.isEmpty(sessionKey) && sessionKey.equals(LiveMeetManager.getInstance().getMeetId());
    }

    /**
     * On a device with a front camera, a guest joins from the camera preview, which takes these
     * details; true means the join is left to it. Without one, false: the caller joins at once.
     */
    public static boolean interceptJoinMeet(UserBinder meet, Context context, String email, String name,
                                            String password, String sessionCode) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
            return false;
        }
        ActivityRegistry.showFragment(context, VideoPreviewFragment.class,
                VideoPreviewFragment.createArguments(email, name, password, sessionCode));
        return true;
    }
}
