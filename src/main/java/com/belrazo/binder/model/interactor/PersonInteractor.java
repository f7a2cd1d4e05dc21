/*
 * Contract for looking up one contact by person id, unique id, or contact value and type, and for
 * paged contact search; each answer arrives through a Callback.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Contact;
import com.belrazo.binder.model.entity.OrderedEntity;

import java.util.List;

public interface PersonInteractor {
    void getPersonByUniqueId(String query, Callback<Contact> callback);

    void getPersonByContact(String contact, String type, Callback<Contact> callback);

    void searchPersons(OrderedEntity orderedId, String query, int startIndex, int pageSize, Callback<List<Contact>> callback);

    void cleanup();

    void getPerson(String personId, Callback<Contact> callback);
}
