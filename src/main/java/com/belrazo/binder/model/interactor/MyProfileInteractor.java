/*
 * Declares the signed-in user's profile service. Operations report through a Callback, while
 * getters such as getCurrentUser, getTags and getUserRole return state at once. Changes are pushed
 * to four kinds of listener (profile, tag, role and settings), and each kind has its own add and
 * remove method.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.entity.OrgMember;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRole;

import org.json.JSONObject;

import java.util.List;

/**
 * The signed-in user's profile, tags, role and personal meeting room.
 */
public interface MyProfileInteractor {

    /**
     * The two states getLoadStatus can return.
     */
    enum LoadStatus {
        LOADING,
        LOAD_COMPLETE
    }

    /**
     * The three states getUpgradeStatus can return.
     */
    enum UpgradeStatus {
        NONE,
        UPGRADING,
        UPGRADE_COMPLETED
    }

    /**
     * Of its nine callbacks, only onMeetRoomUpdated carries data: the changed room's Binder.
     */
    interface ProfileListener {
        void onEmailVerified();

        void onOrgUpToDate();

        void onOrgSubscribed();

        void onUserLocalUpdated();

        void onUserLoading();

        void onUserLoadComplete();

        void onUserUpgrading();

        void onUserUpgradeCompleted();

        void onMeetRoomUpdated(Binder binder);
    }

    /**
     * Each change passes the UserTag concerned.
     */
    interface TagListener {
        void onTagAdded(UserTag tag);

        void onTagUpdated(UserTag tag);

        void onTagDeleted(UserTag tag);
    }

    /**
     * Hears the signed-in user's own settings change.
     */
    interface SettingsListener {
        void onSettingsChanged();
    }

    /**
     * Receives the new role as a UserRole.
     */
    interface RoleListener {
        void onUserRoleUpdated(UserRole role);
    }

    /**
     * The token string comes back through the callback rather than as a return value.
     */
    void createQrToken(Callback<String> callback);
    void updateUserTag(UserTag userTag, String value, Callback<Void> callback);
    void downloadUserSignature(BaseEntity.EntityCallback callback);
    String getMeetUrl();
    LoadStatus getLoadStatus();
    UserTag getTagByKey(String key);
    void clearUserInitials(Callback<Void> callback);
    void createInviteToken(Callback<String> callback);
    void getOrgResource(String key, Callback<String> callback);
    /**
     * logout and logoutWithNotification both return an int at once and also report through the
     * callback.
     */
    int logout(Callback<Void> callback);
    boolean isEnterpriseUser();
    String getUserFullName();
    boolean isEmailVerified();
    UserBinder getPersonalRoom();
    String getUserEmail();
    void loadOrg(String orgId, Callback<GroupEntity> callback);
    OrgMember getCurrentUser();
    void readAppResource(String uri, Callback<String> callback);
    void removeRoleListener(RoleListener listener);
    JSONObject getOrgTags();
    void verifyPassword(String password, Callback<Void> callback);
    int logoutWithNotification(Callback<Void> callback);
    void updateDefaultNotificationSettings(int value, Callback<Void> callback);
    /**
     * subscribeMeetRoom and checkIsMeetRoom both take a meet key and deliver a Binder through the
     * callback.
     */
    void subscribeMeetRoom(String meetKey, Callback<Binder> callback);
    void resendVerifyEmail(Callback<Void> callback);
    UpgradeStatus getUpgradeStatus();
    void subscribe();
    String getPersonalMeetId();
    void removeProfileListener(ProfileListener listener);
    void addRoleListener(RoleListener listener);
    void updateUserInitials(String fullPath, String smallPath, Callback<Void> callback);
    void createUserTag(String key, String value, Callback<Void> callback);
    void addTagListener(TagListener listener);
    void sendFeedback(String category, String messageText, String contactName, String contactEmail, Callback<Void> callback);
    String getOrgId();
    List<UserTag> getTags();
    void updateActionAccessTime();
    void updateUserTimeZone(String info, Callback<Void> callback);
    UserRole getUserRole();
    void notifyMeetRoomChanged(Binder binder);
    void updateUserBasicInfo(String firstName, String lastName, String phone, Callback<Void> callback);
    void updateUserSignature(String filePath, Callback<Void> callback);
    void updateUserLegalName(String legalName, Callback<Void> callback);
    void addProfileListener(ProfileListener listener);

    /**
     * Pairs with removeSettingsListener below.
     */
    void addSettingsListener(SettingsListener listener);

    void removeSettingsListener(SettingsListener listener);
    void removeTagListener(TagListener listener);
    void updateUserInitialsText(String smallPath, Callback<Void> callback);
    void getAnonymousUser(Callback<String> callback);
    void release();
    String getUserPhoneNumber();
    void updateUserProfile(String firstName, String lastName, String title, String phone, String exPhone, Callback<Void> callback);
    boolean isUserActive();
    void changePassword(String oldPassword, String password, Callback<Void> callback);
    void checkIsMeetRoom(String meetKey, Callback<Binder> callback);
    void downloadUserInitials(BaseEntity.EntityCallback callback);
    void updateUserProfilePicture(String smallPath, String midPath, String largePath, Callback<Void> callback);
    int getDefaultNotificationSetting();
    boolean isBoardOwnerDelegateEnabled();
    void updateEnableDigestEmail(boolean enableDigestEmail, Callback<Void> callback);
    void clearUserSignature(Callback<Void> callback);
    void unsubscribePersonalMeetRoom(String meetKey);
}
