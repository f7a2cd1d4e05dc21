package com.belrazo.binder.ui.util;

import android.content.Context;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.meet.LiveMeetManager;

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
}
