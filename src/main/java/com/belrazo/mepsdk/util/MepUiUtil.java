/*
 * Answers questions about the current user: whether session timeout rules apply, which name or
 * label to show for a user, and whether the organisation defines a contact field. It also sends
 * local broadcasts asking receivers to check or hide the session timeout. The timeout and
 * contact-field checks read the signed-in profile and the organisation settings from their
 * singletons on each call. The name helpers fall back through a fixed order of user fields.
 */
package com.belrazo.mepsdk.util;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.SsoOptions;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.util.NameFormatter;
import com.belrazo.core.SessionManager;
import com.belrazo.util.Log;

public final class MepUiUtil {
    /**
     * Timeout applies only to standard users. The same check gates the display-id fallback in
     * getDisplayLabel.
     */
    public static boolean isTimeoutEnabled() {
        UserEntity2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return user.isStandardUser();
    }

    /**
     * Needs a standard current user and a binder that is external or a relation. If either
     * condition fails, the result is false.
     */
    public static boolean shouldCheckTimeout(UserBinder binder) {
        UserEntity2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return user.isStandardUser() && (binder.isExternal() || binder.isRelation());
    }

    /**
     * Checks that the given user, not the current one, is a bot and not a group, and that the
     * current user is standard.
     */
    public static boolean isTimeoutRequired(UserEntity2 userEntity2) {
        UserEntity2 user = MyProfileInteractorImpl.getInstance().getCurrentUser();
        return !userEntity2.isGroup() && user.isStandardUser() && userEntity2.isBotUser();
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this process get it. A
     * non-null notificationIntent is attached as next_task_intent.
     */
    public static void forceCheckSessionTimeout(Intent notificationIntent) {
        Log.d("MEPUIUtil", "forceCheckingSessionTimeout: notificationIntent={}", notificationIntent);
        Intent forceCheck = new Intent();
        forceCheck.setAction("com.belrazo.ACTION_FORCE_CHECKING_SESSION_TIMEOUT");
        if (notificationIntent != null) {
            forceCheck.putExtra("next_task_intent", notificationIntent);
        }
        LocalBroadcastManager.getInstance(AppResources.getAppContext()).sendBroadcast(forceCheck);
    }

    /**
     * The display email wins, and the plain email is the fallback; the result may still be empty
     * or null.
     */
    public static String getPrimaryName(UserEntity2 user) {
        String result = user.getDisplayEmail();
        if (TextUtils.isEmpty(result)) {
            result = user.getEmail();
        }
        return result;
    }

    public static String getSecondaryName(UserEntity2 user) {
        String secondary = user.getDisplayPhoneNumber();
        if (TextUtils.isEmpty(secondary)) {
            secondary = user.getPhoneNumber();
        }
        return secondary;
    }

    /**
     * A member with a non-empty display id is shown by that id. Otherwise the first non-empty
     * value among email, formatted phone, display email, formatted display phone and title is
     * used. A user with none of these gets an empty string, never null. Example: a non-member with
     * no email but a phone number gets the formatted phone, even when a display email exists.
     */
    public static String getDisplayName(UserEntity2 user, boolean isMember) {
        String displayName = "";
        if (isMember) {
            displayName = user.getDisplayId();
            if (!TextUtils.isEmpty(displayName)) return displayName;
        }
        displayName = user.getEmail();

        if (TextUtils.isEmpty(displayName)) {
            displayName = NameFormatter.formatPhoneNumber(user.getPhoneNumber());
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = user.getDisplayEmail();
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = NameFormatter.formatPhoneNumber(user.getDisplayPhoneNumber());
        }
        if (TextUtils.isEmpty(displayName)) {
            displayName = user.getTitle();
        }
        if (TextUtils.isEmpty(displayName)) {
            return "";
        }

        return displayName;
    }

    /**
     * Unlike getDisplayName, the title comes first, and a user with none of the fields gets a
     * dash. The display id is tried before the dash only when timeout is enabled for the current
     * user.
     */
    public static String getDisplayLabel(UserEntity2 user) {
        String displayName = user.getTitle();

        if (TextUtils.isEmpty(displayName)) {
            displayName = user.getEmail();
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = NameFormatter.formatPhoneNumber(user.getPhoneNumber());
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = user.getDisplayEmail();
        }

        if (TextUtils.isEmpty(displayName)) {
            displayName = NameFormatter.formatPhoneNumber(user.getDisplayPhoneNumber());
        }

        if (TextUtils.isEmpty(displayName)) {
            if (isTimeoutEnabled()) {
                displayName = user.getDisplayId();
                if (!TextUtils.isEmpty(displayName)) {
                    return displayName;
                }
            }
            return "-";
        }

        return displayName;
    }

    public static void hideSessionTimeout() {
        Intent hideCounting = new Intent();
        hideCounting.setAction("com.belrazo.action.HIDE_SESSION_TIMEOUT");
        LocalBroadcastManager.getInstance(AppResources.getAppContext()).sendBroadcast(hideCounting);
    }

    /**
     * Standard users are checked against the organisation's internal user field and all others
     * against the external one. The result says only whether that setting is non-empty.
     */
    public static boolean hasContactField(UserEntity2 user) {
        SsoOptions ssoOptions = SessionManager.getInstance().getGroupManager().getOrgSettings();
        if (user.isStandardUser()) {
            return !TextUtils.isEmpty(ssoOptions.internalUserField);
        } else {
            return !TextUtils.isEmpty(ssoOptions.externalUserField);
        }
    }
}
