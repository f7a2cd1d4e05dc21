/*
 * Turns each binder the service request manager holds into a contact carrying the binder's board
 * id. queryContacts hands that list over once, and subscribeContacts hands it over again after
 * each change. The interactor registers itself as a listener on that manager. Every create, update
 * or delete event rebuilds the whole list from the manager's current binders, not from the changed
 * entities. release detaches the interactor and drops the subscriber.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.ContactEntity;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.core.BinderManager;
import com.belrazo.core.EntityListener;
import com.belrazo.core.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The org directory's service request channels the user has, as contacts; with a subscription,
 * the callback hears the list again after each change.
 */
public class OrgContactsInteractor implements EntityListener<UserBinder> {
    private final BinderManager requests = SessionManager.getInstance().getServiceRequestManager();
    /**
     * Only one subscriber is kept, and a later subscribeContacts replaces it; while it is null,
     * change events are ignored.
     */
    private Callback<List<ContactEntity>> subscriber;

    public void queryContacts(String orgId, Callback<List<ContactEntity>> callback) {
        callback.onCompleted(contacts());
    }

    public void subscribeContacts(String orgId, Callback<List<ContactEntity>> callback) {
        subscriber = callback;
        requests.addListener(this);
    }

    public void release() {
        requests.removeListener(this);
        subscriber = null;
    }

    /**
     * Each binder gives a contact keyed by its board id with an empty item id; with no binders the
     * result is an empty list, and every call builds a new list.
     */
    private List<ContactEntity> contacts() {
        List<ContactEntity> contacts = new ArrayList<>();
        for (UserBinder binder : requests.getBinders()) {
            ContactEntity contact = new ContactEntity();
            contact.setObjectId(binder.getBoardId());
            contact.setItemId("");
            contacts.add(contact);
        }
        return contacts;
    }

    @Override
    public void onCreated(Collection<UserBinder> entities) {
        notifySubscriber();
    }

    @Override
    public void onUpdated(Collection<UserBinder> entities) {
        notifySubscriber();
    }

    @Override
    public void onDeleted(Collection<UserBinder> entities) {
        notifySubscriber();
    }

    private void notifySubscriber() {
        if (subscriber != null) {
            subscriber.onCompleted(contacts());
        }
    }
}
