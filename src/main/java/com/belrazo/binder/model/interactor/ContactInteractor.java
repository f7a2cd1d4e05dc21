/*
 * Contract for a contact list of Team collections. loadContacts delivers them through a Callback,
 * and the one ContactListener set with setListener gets added, updated and removed batches.
 * Lookups by id or phone return a UserEntity2 directly.
 */
package com.belrazo.binder.model.interactor;

import java.util.Collection;

import com.belrazo.binder.model.entity.Team;
import com.belrazo.binder.model.entity.UserEntity2;

/**
 * ContactList interacotr
 */
public interface ContactInteractor{

    interface ContactListener {
        void onContactsAdded(Collection<Team> teams);

        void onContactsUpdated(Collection<Team> teams);

        void onContactsRemoved(Collection<Team> teams);
    }

    void setListener(ContactListener listener);

    void loadContacts(Callback<Collection<Team>> callback);

    UserEntity2 getContactById(String id);

    UserEntity2 findByPhoneNumber(String phoneNumber);

    void cleanup();
}
