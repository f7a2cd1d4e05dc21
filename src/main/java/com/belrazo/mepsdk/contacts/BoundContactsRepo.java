/*
 * Keeps a contact list in step with the conversation manager's binders. The constructor fills the
 * inherited items from the current binders, one contact per binder keyed by its board id, and then
 * registers for binder events. Create and delete events change items and are passed on, already
 * converted, to the repo's listener when one is set. Update events are only passed on, and the
 * held items stay as they are. cleanup unregisters from the conversation manager before the base
 * cleanup runs.
 */
package com.belrazo.mepsdk.contacts;

import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.core.BinderManager;
import com.belrazo.core.EntityListener;
import com.belrazo.core.SessionManager;
import com.belrazo.sdk.common.BaseRepo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The contacts bound to the user through routing channels (ACD): one per ACD conversation, named
 * by its binder.
 */
public class BoundContactsRepo extends BaseRepo<ContactEntity> implements EntityListener<UserBinder> {
    private final BinderManager conversations = SessionManager.getInstance().getConversationManager();

    public BoundContactsRepo() {
        // Filled from the binders present now, before registering, so the list starts with every
        // existing conversation.
        for (UserBinder binder : conversations.getBinders()) {
            items.add(toContact(binder));
        }
        conversations.addListener(this);
    }

    private static ContactEntity toContact(UserBinder binder) {
        ContactEntity contact = new ContactEntity();
        contact.setObjectId(binder.getBoardId());
        contact.setItemId("");
        return contact;
    }

    private static List<ContactEntity> toContacts(Collection<UserBinder> binders) {
        List<ContactEntity> contacts = new ArrayList<>();
        for (UserBinder binder : binders) {
            contacts.add(toContact(binder));
        }
        return contacts;
    }

    @Override
    public void onCreated(Collection<UserBinder> binders) {
        // Converted once, so the same contact objects go into items and to the listener.
        List<ContactEntity> contacts = toContacts(binders);
        items.addAll(contacts);
        if (listener != null) {
            listener.onCreated(contacts);
        }
    }

    @Override
    public void onUpdated(Collection<UserBinder> binders) {
        if (listener != null) {
            listener.onUpdated(toContacts(binders));
        }
    }

    @Override
    public void onDeleted(Collection<UserBinder> binders) {
        List<ContactEntity> contacts = toContacts(binders);
        // These are new objects built from the deleted binders, so removeAll matches them against
        // the held contacts through ContactEntity's equals.
        items.removeAll(contacts);
        if (listener != null) {
            listener.onDeleted(contacts);
        }
    }

    @Override
    public void cleanup() {
        // Unregisters first, so no binder event reaches this repo after the base class has cleaned
        // up.
        conversations.removeListener(this);
        super.cleanup();
    }
}
