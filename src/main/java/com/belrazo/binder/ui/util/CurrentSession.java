package com.belrazo.binder.ui.util;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.mepsdk.R;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.util.MepUiUtil;

/**
 * The signed-in session as the screens see it: the org's settings for the user and the user's
 * state.
 */
public class CurrentSession {

    private static final CurrentSession instance = new CurrentSession();
    private final Settings settings = new Settings();
    private final UserState userState = new UserState();

    public static CurrentSession getInstance() {
        return instance;
    }

    private static GroupEntity group() {
        return SessionManager.getInstance().getGroupManager().getOrganization();
    }

    /**
     * How many people a meet may invite; 0 means no limit.
     */
    public static long getMaxInvitees() {
        return group().getMaxMeetInvitees();
    }

    /**
     * True when count is over the org's invitee limit; with notify the limit listener is told, which
     * shows the alert.
     */
    public static boolean checkMemberLimit(boolean notify, int count) {
        long max = getMaxInvitees();
        if (max > 0 && count > max) {
            if (notify && ChatManager.getLimitListener() != null) {
                ChatManager.getLimitListener().onInviteLimitReached(max, count);
            }
            return true;
        }
        return false;
    }

    /**
     * True when a meet of this length cannot be scheduled: one that ends before it starts. The
     * user is told.
     */
    public static boolean checkMeetDuration(long duration) {
        if (duration <= 0) {
            UiUtils.showToast(AppResources.getAppContext(), R.string.Invalid_Time);
            return true;
        }
        return false;
    }

    /**
     * Errors the screens do not show: the invitee limit (code 120) has an alert of its own.
     */
    public static boolean isSilentError(int errorCode) {
        return errorCode == 120;
    }

    /**
     * The signed-in user.
     */
    public OrgMember getUser() {
        return MyProfileInteractorImpl.getInstance().getCurrentUser();
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * The server time from which on the org's plan shows a chat's history: now less the history
     * limit; 0 when there is no limit.
     */
    public static long getServerTime() {
        long limit = getHistoryLimit();
        return limit > 0 ? MyProfileInteractorImpl.getInstance().getCurrentUser().getAppProxyServerTime() - limit * 1000 : 0;
    }

    /**
     * How far back (seconds) the org's plan shows a chat's history; 0 for no limit.
     */
    public static long getHistoryLimit() {
        return group().getLong("message_history_limit");
    }

    /**
     * The user's role lets the user send messages.
     */
    public boolean isChatEnabled() {
        return SessionManager.getInstance().getFeatureFlags().isFrozen();
    }

    /**
     * The user's role lets the user start conversations.
     */
    public boolean isChatAllowed() {
        return SessionManager.getInstance().getFeatureFlags().canDelete();
    }

    public UserState getUserState() {
        userState.accessToken = AccountProvider.getBinderSdk().getSessionToken();
        return userState;
    }

    public boolean isMeetingsEnabled() {
        return group().isMeetEnabled();
    }

    public boolean isCalendarEnabled() {
        return group().isCalendarEnabled();
    }

    /**
     * The org's settings as they apply to the signed-in user.
     */
    public static class Settings {

        public String getSupportEmail() {
            return group().getSupportEmail();
        }

        public boolean canInviteClient() {
            OrgMember user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            return user != null && user.isStandardUser() && group().isInviteClientEnabled();
        }

        public boolean isInternalOnly() {
            return group().isInternalOnly();
        }

        public boolean isEnabled() {
            return group().isDirectChatEnabled();
        }

        /**
         * 0 when the org sets no timeout.
         */
        public long getSessionTimeoutSeconds() {
            return group().getSessionTimeout();
        }

        /**
         * The org lets its users reset a forgotten password in the app.
         */
        public boolean isResetAllowed() {
            return !group().isRestricted();
        }

        /**
         * The signed-in user's e-mail address is verified.
         */
        public boolean isVerified() {
            OrgMember user = MyProfileInteractorImpl.getInstance().getCurrentUser();
            return user != null && user.isEmailVerified();
        }

        public boolean isOfflineMode() {
            return !AccountProvider.getBinderSdk().isOnline();
        }
    }

    /**
     * The signed-in user's state; accessToken is null while nobody is signed in.
     */
    public static class UserState {
        public String accessToken;
    }

    public static long getHostMeetDurationLimit() {
        return group().getHostMeetDurationLimit();
    }

    public static long getMeetDurationLimit() {
        return group().getMeetDurationLimit();
    }

    /**
     * Whether an error of a meet means the signed-in session is no longer valid (401); the
     * session timeout check then takes over.
     */
    public static boolean isSessionError(String sessionKey, int errorCode) {
        return errorCode == 401;
    }

    /**
     * Hands an error of a meet that ended the signed-in session to the session timeout check.
     */
    public static void handleMeetError(int errorCode) {
        if (isSessionError(null, errorCode)) {
            MepUiUtil.forceCheckSessionTimeout(null);
        }
    }

    /**
     * The signed-in user's org.
     */
    public GroupEntity getOrg() {
        return group();
    }
}
