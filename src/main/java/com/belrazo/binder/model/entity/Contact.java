package com.belrazo.binder.model.entity;

import android.text.TextUtils;

/**
 * A member of an org: the org id is the object id, the user the item id.
 */
public class Contact extends UserEntity2 {

    public Contact() {
    }

    public Contact(String orgId, String userId) {
        super(orgId, userId);
    }

    /**
     * A member the org holds no record of.
     */
    /**
     * The contact's state in the org; 40 while a role waits for approval.
     */
    public int getStatus() {
        return getInt("status");
    }

    public boolean isInvalid() {
        return TextUtils.isEmpty(getUserId());
    }

    /**
     * An internal user (user type 0), not a client.
     */
    public boolean isNormalUser() {
        return getUserType() == 0;
    }

    /**
     * A member whose account is no longer active.
     */
    public boolean isExisting() {
        return getBooleanProperty("is_disabled");
    }

    /**
     * The org manages the member's profile (names).
     */
    public boolean isProfileManaged() {
        return getBooleanProperty("is_profile_managed");
    }

    /**
     * Invited to the org and not signed up yet.
     */
    public boolean isPending() {
        return getBooleanProperty("is_pending");
    }

    public boolean isDeleted() {
        return getBooleanProperty("is_deleted");
    }

    /** Invited and not signed up yet. */
    public boolean isPendingSignup() {
        return getBooleanProperty("is_pending_signup");
    }

    /** Anyone but the org's own (standard) users. */
    public boolean isClientUser() {
        return !isStandardUser();
    }
}
