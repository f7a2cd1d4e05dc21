/*
 * Wraps a user entity with per-row selected and enabled flags for the contact list adapter.
 * Instances come only from the static factory, because the constructor is private; the factory
 * returns null for null input or for any entity that is not a user entity. Equality and hash code
 * depend only on the wrapped user's id, so two items for the same user match in collections
 * whatever their flags or entity instance.
 */
package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.UserEntity2;

import java.util.Objects;

/**
 * contact item
 */
public class ContactItem<T extends UserEntity2> {
    private T contact;
    /**
     * New items start unselected and enabled; both flags are mutable row state and play no part in
     * equality.
     */
    private boolean selected = false;
    private boolean enabled = true;

    /*
     * Wraps a user entity; any other entity yields null.
     */
    public static ContactItem of(BaseEntity data) {
        if (data == null) {
            return null;
        }

        if (data instanceof UserEntity2) {
            return new ContactItem<UserEntity2>((UserEntity2) data);
        } else {
            return null;
        }
    }

    private ContactItem(T contact) {
        setContact(contact);
    }

    private void setContact(T contact) {
        this.contact = contact;
    }

    public T getContact() {
        return contact;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof ContactItem) {
            ContactItem contItem = (ContactItem) obj;
            // Objects.equals is used, so two items whose users both have a null id count as equal.
            return Objects.equals(getContact().getUserId(), contItem.contact.getUserId());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(contact.getUserId());
    }
}
