/*
 * Models a user whose details are mostly read on demand from entity properties. User id, user
 * type, created time, the myself flag and the social flag are cached in fields after their first
 * read. Display text comes from composeName's fallback chain and from getOrgDisplayName's choice
 * among branding, group name and phone number. Picture and default-avatar downloads go through the
 * SDK and report through ResourceDownloadCallback, and requestDefaultAvatar allows only one
 * request in flight at a time. Equality combines the base entity's equality with the user id.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.common.util.CharacterUtil;
import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import java.util.Objects;
import java.util.UUID;

/**
 * User whose fields are mostly read from entity properties by key. Alias, active flag, job title,
 * position, level and presence status are kept locally and change only through their setters.
 */
public class UserEntity2 extends BaseEntity {
    private String alias;
    private boolean active;
    private String jobTitle;
    private int position;
    private int level;
    private String cachedUserId;
    /**
     * This field and the next two boxed caches use null to mean not read yet. Their getters read
     * the property once and keep that value for the object's lifetime.
     */
    private Boolean myselfCache;
    private Boolean hasSocialCache;
    private Long createdTimeCache;
    /**
     * -1 marks the user type as unread until getCachedUserType fills it.
     */
    private int userTypeCache = -1;
    /**
     * The presence status; stays 300 until setPresenceStatus is called.
     */
    private int presenceStatus = 300;
    /**
     * Id of the default-avatar request in flight. While it is non-empty, requestDefaultAvatar
     * returns without sending anything.
     */
    private String avatarRequestId;

    public UserEntity2() {
    }

    public UserEntity2(String id, String objectId) {
        super(id, objectId);
    }

    /**
     * Presence is shown for the org's own users, not for clients.
     */
    public boolean canShowPresence() {
        return isStandardUser();
    }

    public boolean isGroup() {
        return false;
    }

    public boolean isLocked() {
        return false;
    }

    /**
     * Uses first and last name when either is non-empty, and one alone when the other is empty;
     * otherwise it falls back to the raw name, then the email, then an empty string. For example,
     * first "Ana" with an empty last name gives "Ana". The result is trimmed, so " Ana" also ends
     * up as "Ana".
     */
    private String composeName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        String fullName = "";
        if (TextUtils.isEmpty(firstName) && TextUtils.isEmpty(lastName)) {
            fullName = getRawName();
            if (TextUtils.isEmpty(fullName)) {
                fullName = getEmail();
                // getEmail may return null; this check keeps fullName non-null so the final trim
                // cannot throw.
                if (fullName == null) {
                    fullName = "";
                }
            }
        } else if (TextUtils.isEmpty(firstName)) {
            fullName = lastName;
        } else if (TextUtils.isEmpty(lastName)) {
            fullName = firstName;
        } else {
            // When the last name starts with a last-name-first character the result is
            // {last_name}{first_name}, otherwise {first_name}" "{last_name}.
            if (CharacterUtil.usesLastNameFirst(lastName.charAt(0))) {
                fullName = String.format("%s%s", lastName, firstName);
            } else {
                fullName = String.format("%s %s", firstName, lastName);
            }
        }

        return fullName.trim();
    }
    public void updatePicture(com.belrazo.binder.model.entity.BaseEntity.EntityCallback callback) {
        String recordId = UUID.randomUUID().toString();
        // A new random record id is made on each call and the property key names the resource. The
        // override runs ResourceDownloadCallback's own onComplete handling first.
        super.downloadResource("picture", recordId, new ResourceDownloadCallback("picture", callback) {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                super.onComplete(resp, requestId);
                if (resp.isFinished()){
                }
            }
        });
    }

    public void updatePicture2x(BaseEntity.EntityCallback callback) {
        String recordId = UUID.randomUUID().toString();
        // Same flow as updatePicture, with picture2x as the resource key.
        super.downloadResource("picture2x", recordId, new ResourceDownloadCallback("picture2x", callback) {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                super.onComplete(resp, requestId);
                if (resp.isFinished()){
                }
            }
        });
    }

    public void updatePicture4x(BaseEntity.EntityCallback callback) {
        String recordId = UUID.randomUUID().toString();
        // Same flow as updatePicture, with picture4x as the resource key.
        super.downloadResource("picture4x", recordId, new ResourceDownloadCallback("picture4x", callback) {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                super.onComplete(resp, requestId);
                if (resp.isFinished()){
                }
            }
        });
    }
    public boolean isEmailDigestEnabled() {
        return getBooleanProperty("enable_digest_email");
    }

    public boolean isConfirmSaveFilesEnabled() {
        return getBooleanProperty("enable_confirm_save_files");
    }

    public long getActionAccessedTime() {
        return getLongProperty("action_accessed_time");
    }

    public String getAlias() {
        return alias;
    }

    public String getDisplayEmail() {
        return super.getStringProperty("display_email");
    }

    public String getDisplayId() {
        return getStringProperty("display_id");
    }

    public String getDisplayPhoneNumber() {
        return super.getStringProperty("display_phone_number");
    }

    public String getExtensionPhoneNumber() {
        return super.getStringProperty("extension_phone_number");
    }

    public String getJobTitle() {
        return jobTitle;
    }

    public String getTitle() {
        return super.getStringProperty("title");
    }

    public int getUserType() {
        return super.getIntProperty("user_type");
    }

    /**
     * Returns the text appended by onCompleted before this method returns. If the completion
     * callback has not run by the time execute returns, the result is an empty string; progress
     * and errors are ignored.
     */
    public String fetchDefaultAvatar(String initials) {
        final StringBuilder result = new StringBuilder();
        ApiRequest req = new ApiRequest("GET_DEFAULT_AVATAR");
        req.setRequestId(UUID.randomUUID().toString());
        // The request targets the device id rather than this user's id.
        req.setObjectId(sdk.getDeviceId());
        req.putData("initials", initials);

        BaseEntity.EntityCallback sdkCallback = new BaseEntity.EntityCallback() {

            @Override
            public void onProgress(String requestId, long bytes, long total) {
            }

            @Override
            public void onError(String requestId, int errorCode, String message) {
            }

            @Override
            public void onCompleted(String requestId, String res) {
                result.append(res);
            }
        };
        sdk.execute(req, new ResourceDownloadCallback("default_avatar", sdkCallback));
        return result.toString();
    }

    /**
     * A non-empty localized brand name wins. Otherwise a user from another org shows its
     * group_name. Otherwise, for myself or a same-org user, the signed-in profile's phone number
     * is returned.
     */
    public String getOrgDisplayName() {
        BrandingInteractor interactor = new BrandingInteractor();
        String brandName = interactor.getLocalizedString("OrgConfig_BrandName", null);
        // cleanup runs before the branching so every return path releases the interactor.
        interactor.cleanup();
        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        } else if (!isMyself() && !getOrgId().equals(MyProfileInteractorImpl.getInstance().getOrgId())) {
            return super.getStringProperty("group_name");
        } else {
            return MyProfileInteractorImpl.getInstance().getUserPhoneNumber();
        }

    }

    public String getPhoneNumber() {
        return super.getStringProperty("phone_number");
    }

    public String getPicture() {
        return super.getStringProperty("picture");
    }

    public String getPicture2x() {
        return super.getStringProperty("picture2x");
    }

    public String getPicture4x() {
        return super.getStringProperty("picture4x");
    }

    public long getPictureSequence() {
        return super.getLongProperty("picture_sequence");
    }

    public int getPresenceStatus() {
        return presenceStatus;
    }

    public String getRawName() {
        return getStringProperty("name");
    }

    public long getSequence() {
        return getLongProperty("sequence");
    }

    public int getPosition() {
        return position;
    }

    public int getLevel() {
        return level;
    }

    public String getTimezone() {
        return super.getStringProperty("timezone");
    }

    public int getMemberType() {
        return super.getIntProperty("member_type");
    }

    public String getUserId() {
        // An empty value triggers a fresh read, so a user without user_id reads the property on
        // every call.
        if (TextUtils.isEmpty(cachedUserId)) {
            cachedUserId = getStringProperty("user_id");
        }

        return cachedUserId;
    }

    /**
     * Reads user_type once and caches it. isBotUser, isStandardUser, canShowPresence and
     * isClientUser all use this cached value, while getUserType reads the property fresh each
     * time.
     */
    public int getCachedUserType() {
        // A stored user_type below zero is treated as unread, so it is read again on the next
        // call.
        if (userTypeCache < 0) {
            userTypeCache = getIntProperty("user_type");
        }

        return userTypeCache;
    }

    public String getWorkPhoneNumber() {
        return super.getStringProperty("work_phone_number");
    }

    /**
     * Equal only when both are the same class, the base entity equality holds and the user ids
     * match; two null user ids count as matching.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UserEntity2 that = (UserEntity2) o;
        return Objects.equals(getUserId(), that.getUserId());
    }

    public boolean hasPicture() {
        return getBooleanProperty("has_picture");
    }

    public boolean isActive() {
        return active;
    }

    public long getCreatedTime() {
        if (createdTimeCache == null) {
            createdTimeCache = getLongProperty("created_time");
        }
        return createdTimeCache;
    }

    public String getEmail() {
        return super.getStringProperty("email");
    }

    public String getFirstName() {
        return super.getStringProperty("first_name");
    }

    public String getLastName() {
        return super.getStringProperty("last_name");
    }

    public String getName() {
        return composeName();
    }

    public String getOrgId() {
        // For myself the org id comes from the signed-in profile instead of this entity's
        // group_id.
        if (isMyself()) {
            return MyProfileInteractorImpl.getInstance().getOrgId();
        }
        return super.getStringProperty("group_id");
    }

    public String getUniqueId() {
        return super.getStringProperty("unique_id");
    }

    /**
     * Combines the base hash with the user id, matching the fields equals compares.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), getUserId());
    }

    public boolean isDisabled() {
        return super.getBooleanProperty("is_disabled");
    }

    public boolean isHidden() {
        return getBooleanProperty("is_hidden");
    }

    public boolean isMyself() {
        if (myselfCache == null) {
            myselfCache = getBooleanProperty("is_myself");
        }
        return myselfCache;
    }

    public boolean isBotUser() {
        return getCachedUserType() == 120;
    }

    public boolean isStandardUser() {
        return getCachedUserType() == 0;
    }

    public boolean isOrgAdmin() {
        return getBooleanProperty("is_org_admin");
    }

    public boolean hasSocialAccount() {
        if (hasSocialCache == null) {
            hasSocialCache = getBooleanProperty("has_social");
        }

        return hasSocialCache;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    public void setPresenceStatus(int presenceStatus) {
        this.presenceStatus = presenceStatus;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public String toString() {
        return "EntityBase{" +
                "mId='" + itemId + '\'' +
                ", mObjectId='" + objectId + '\'' +
                '}';
    }

    /**
     * Returns early while a request is in flight, so a repeated call neither sends a request nor
     * registers its callback. The guard id is set before execute and cleared only when a finished
     * response arrives; until then every later call returns immediately.
     */
    public void requestDefaultAvatar(final String initials, final EntityCallback callback) {
        if (!TextUtils.isEmpty(avatarRequestId)) {
            return;
        }
        ApiRequest req = new ApiRequest("GET_DEFAULT_AVATAR");
        this.avatarRequestId = UUID.randomUUID().toString();
        req.setRequestId(avatarRequestId);
        req.setObjectId(sdk.getDeviceId());
        req.putData("initials", initials);
        sdk.execute(req, new ResourceDownloadCallback("default_avatar", callback) {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                super.onComplete(resp, requestId);
                if (resp.isFinished()){
                    avatarRequestId = null;
                }
            }
        });
    }

    /** Anyone but the org's own (standard) users. */
    public boolean isClientUser() {
        return !isStandardUser();
    }

    /**
     * The user's account was deleted.
     */
    public boolean isDeleted() {
        return getBoolean("is_deleted");
    }
}
