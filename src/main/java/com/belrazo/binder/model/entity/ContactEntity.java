package com.belrazo.binder.model.entity;

/**
 * An entry of a contact list that is not a user, such as an org's routing channel.
 */
public class ContactEntity extends BaseEntity {

    private UserBinder userBinder;

    public String getName() {
        return getString("name");
    }

    /**
     * Left out of the lists the user sees.
     */
    public boolean isHidden() {
        return getBoolean("is_hidden");
    }

    public UserBinder getUserBinder() {
        return userBinder;
    }

    /**
     * The user's binder with this contact, once it is known.
     */
    public void setUserBinder(UserBinder userBinder) {
        this.userBinder = userBinder;
    }
}
