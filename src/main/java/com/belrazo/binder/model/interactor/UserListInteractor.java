/*
 * Contract for loading all or recent contacts through a Callback, and for searching contacts with
 * results pushed to a ContactListener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.ContactEntity;

import java.util.List;

public interface UserListInteractor {
    void loadContacts(Callback<List<ContactEntity>> callback);

    void loadRecentContacts(Callback<List<ContactEntity>> callback);
    void searchContacts(String searchText, ContactListener listener);
    void cleanup();

    /**
     * Separate hooks let one listener tell initial loads from later updates, search results and
     * removals.
     */
    interface ContactListener {
        void onLoaded(List<ContactEntity> contacts);
        void onUpdated(List<ContactEntity> contacts);
        void onSearched(List<ContactEntity> contacts);
        void onRemoved(List<ContactEntity> contacts);
    }
}
