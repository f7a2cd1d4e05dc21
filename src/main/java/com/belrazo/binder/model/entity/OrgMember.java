/*
 * Exposes an organization member's profile, org settings and permission flags as typed getters
 * over stored properties, overriding User accessors with the keys an org member carries. Two
 * values are cached on first read: the user id, once non-empty, and the member type, which isAdmin
 * relies on. The org display name prefers a localized brand name from branding configuration, and
 * picture refreshes hand off to the inherited download with a fresh request id for each call.
 */
package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import com.belrazo.binder.core.ResourceDownloadCallback;
import com.belrazo.binder.model.interactor.BrandingInteractor;
import com.belrazo.binder.model.interactor.PresenceInteractor;
import com.belrazo.isdk.json.JsonResponse;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class OrgMember extends User {
    /**
     * Boxed so that null can mean "not read yet"; getMemberType fills it once.
     */
    private Integer memberType;
    private String userId;

    @Override
    public String getUserId() {
        // An empty result is not cached, so a user id missing at first is picked up by a later
        // call once the property holds one.
        if (TextUtils.isEmpty(userId)) {
            userId = getString("user_id");
        }
        return userId;
    }

    @Override
    public String getOrgId() {
        return getString("org_id");
    }

    /**
     * A restricted user may not open live chats or service requests.
     */
    public boolean isRestricted() {
        return getBoolean("is_restricted");
    }

    /**
     * The user's status flag.
     */
    public boolean getStatus() {
        return getBoolean("status");
    }

    /**
     * The user still has to set up a new org.
     */
    public boolean isOrgSetupRequired() {
        return getBoolean("org_setup_required");
    }

    @Override
    public String getUniqueId() {
        return getString("unique_id");
    }

    @Override
    public String getRawName() {
        return getString("name");
    }

    @Override
    public String getJobTitle() {
        return getString("title");
    }

    @Override
    public String getPicture2x() {
        return getString("picture2x");
    }

    @Override
    public String getPicture4x() {
        return getString("picture4x");
    }

    @Override
    public String getOrgDisplayName() {
        // A BrandingInteractor is created and cleaned up on every call; a non-empty brand name
        // wins over "org_name".
        BrandingInteractor brandingInteractor = new BrandingInteractor();
        String brandName = brandingInteractor.getLocalizedString("OrgConfig_BrandName", null);
        brandingInteractor.cleanup();
        if (!TextUtils.isEmpty(brandName)) {
            return brandName;
        }
        return getString("org_name");
    }

    @Override
    public int getMemberType() {
        // After the first call, changes to "member_type" are not seen, including by isAdmin.
        if (memberType == null) {
            memberType = getInt("member_type");
        }
        return memberType;
    }

    public boolean hasInitials() {
        return getBoolean("has_initials");
    }

    @Override
    public String getTitle() {
        return getString("title");
    }

    @Override
    public boolean isDisabled() {
        return getBoolean("is_disabled");
    }

    @Override
    public boolean isMyself() {
        return getBoolean("is_myself");
    }

    /**
     * The user's role in the org; 200 and 300 are the restricted roles that get the landing
     * screen.
     */
    public int getRole() {
        return getInt("user_role");
    }

    public boolean isAdmin() {
        // Uses the cached member type, so it reflects the value from the first read.
        return getMemberType() == 3;
    }

    public boolean isEnterprise() {
        return getBoolean("is_enterprise");
    }

    public boolean isEmailVerified() {
        return getBoolean("is_email_verified");
    }

    public String getMeetId() {
        return getString("meet_id");
    }

    public String getQrToken() {
        return getString("qr_token");
    }

    public boolean hasSignature() {
        return getBoolean("has_signature");
    }

    public String getSignature() {
        return getString("signature");
    }

    @Override
    public void updatePicture2x(final BaseEntity.EntityCallback callback) {
        // Each download gets a fresh random request id.
        super.downloadPicture("picture2x", UUID.randomUUID().toString(), new ResourceDownloadCallback("picture2x", callback) {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                super.onComplete(resp, requestId);
            }
        });
    }

    @Override
    public void updatePicture4x(final BaseEntity.EntityCallback callback) {
        // Same as updatePicture2x: a fresh request id.
        super.downloadPicture("picture4x", UUID.randomUUID().toString(), new ResourceDownloadCallback("picture4x", callback) {
            @Override
            public void onComplete(JsonResponse resp, String requestId) {
                super.onComplete(resp, requestId);
            }
        });
    }
    public String getCurrentUserToken() {
        return super.getString("current_user_token");
    }

    public long getAppProxyServerTime() {
        return getLong("appproxy_server_time");
    }

    public long getActionItemsLastReadTime() {
        return getLong("action_items_last_read_time");
    }

    // Indicate if the user has read receipt of a org.
    public boolean hasReadReceipt() {
        String orgId = getOrgId();
        // An empty org id returns false without consulting the SDK; otherwise the answer is
        // whether the SDK cache holds the "has_read_receipt" entry for this org.
        if (StringUtils.isEmpty(orgId))
            return false;

        return sdk.isCached(orgId, "", "has_read_receipt");
    }

    public String getInitialsText() {
        return getString("initials_text");
    }

    public String getLegalName() {
        return getString("legal_name");
    }

    public int getSessionNotificationLevel() {
        return getInt("session_notification_level");
    }

    public long getOutOfOfficeEndTime() {
        return getLong("out_of_office_end_time");
    }

    public long getOutOfOfficeStartTime() {
        return getLong("out_of_office_start_time");
    }

    public PresenceInteractor.OutOfOfficeMessage getOutOfOfficeMessage() {
        // Parsing of the stored text, including an empty or missing one, is left to
        // OutOfOfficeMessage.parse.
        return PresenceInteractor.OutOfOfficeMessage.parse(getString("out_of_office_message"));
    }

    /**
     * A user on the free plan, outside any paid org.
     */
    public boolean isFreeAccount() {
        return getBoolean("is_free_account");
    }

    public boolean isPaid() {
        // Simply the inverse of isFreeAccount, with no separate property.
        return !isFreeAccount();
    }

    /**
     * The user may add files to live-chat (office-routed) binders.
     */
    public boolean isFileAddAllowed() {
        String value = getString("file_add_allowed");
        // A missing or empty value counts as allowed; otherwise Boolean.parseBoolean decides, so
        // "TRUE" allows while "yes" or "1" deny.
        return value == null || value.isEmpty() || Boolean.parseBoolean(value);
    }

    /**
     * Requests from clients reach the user's own inbox.
     */
    public boolean isInboxEnabled() {
        return getBoolean("is_inbox_enabled");
    }

    /**
     * The org lets the user copy content out of binders.
     */
    public boolean isCopyAllowed() {
        String value = getString("copy_allowed");
        // Same default-allowed rule as isFileAddAllowed: only an explicit non-"true" value denies
        // copying.
        return value == null || value.isEmpty() || Boolean.parseBoolean(value);
    }
}
