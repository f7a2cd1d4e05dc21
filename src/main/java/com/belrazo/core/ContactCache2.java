/*
 * Keeps an in-memory contact list for CacheBase, indexed two ways: by contact id and by the user
 * id each parsed BinderMember reports. createRequest asks for the contacts list, and extractItems
 * pulls the "contacts" array out of a reply. applyFullSync or applyDelta then fold those JSON
 * items into both maps, which getItems and getContactByUserId read. Every path writes or clears
 * both maps together, so their sizes match unless two contacts report the same user id.
 */
package com.belrazo.core;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class ContactCache2 extends CacheBase<BinderMember>{
    /**
     * Keyed by BinderMember.getUserId(). A later contact with the same user id replaces the
     * earlier one here, while both stay in itemsById.
     */
    private final HashMap<String, BinderMember> itemsByUserId = new HashMap<>();
    private final HashMap<String, BinderMember> itemsById = new HashMap<>();

    ContactCache2(final BinderSdk sdk) {
        super(sdk);

        tag = ContactCache2.class.getSimpleName();
    }

    private void clearCaches() {
        itemsById.clear();
        itemsByUserId.clear();
    }

    /**
     * Returns null when the item has no "id", and callers skip such items. The device id passed in
     * becomes the member's current-user id.
     */
    private static BinderMember parseContact(JsonData contact, String currentUserId) {
        final String contactId = contact.getString("id");
        if (TextUtils.isEmpty(contactId)) {
            return null;
        } else {
            return new BinderMember(currentUserId, contactId);
        }
    }

    @Override
    protected ApiRequest createRequest() {
        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(sdk.getDeviceId());
        req.putData("property", "contacts");
        req.putOption("is_initall_contact", Boolean.TRUE);

        return req;
    }

    @Override
    protected Collection<BinderMember> getItems() {
        // Returns a new list, so callers can iterate it while a later sync changes the map.
        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void clearCache() {
        clearCaches();
    }

    @Override
    protected Collection<JsonData> extractItems(JsonData data) {
        Collection<JsonData> items = null;
        // Missing data or a missing "contacts" array both yield an empty list, so the sync methods
        // never receive null.
        if (null != data) {
            items = data.getObjectList("contacts");
        }
        if (null == items) {
            items = Collections.emptyList();
        }
        return items;
    }

    @Override
    protected Collection<BinderMember> applyFullSync(final Collection<JsonData> items) {
        // Both maps are emptied first, so a full sync drops any contact that is absent from the
        // reply.
        clearCaches();
        for (final JsonData item : items) {
            final BinderMember entry = parseContact(item, sdk.getDeviceId());
            if (null == entry) {
                continue;
            }

            // put in all maps
            itemsById.put(entry.getId(), entry);
            itemsByUserId.put(entry.getUserId(), entry);
        }

        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void applyDelta(final Collection<JsonData> changes,
                              final Collection<BinderMember> added,
                              final Collection<BinderMember> updated,
                              final Collection<BinderMember> removed) {
        for (final JsonData change : changes) {
            final BinderMember entry = parseContact(change, sdk.getDeviceId());
            if (null == entry) {
                continue;
            }

            final String itemId = entry.getId();
            final BinderMember cachedItem = itemsById.get(itemId);

            final String action = change.getString("operation");
            // ADD and UPDATE are handled alike. An unknown id is inserted and reported as added. A
            // known id is reported as updated with the cached object, which stays in place
            // unchanged.
            if ("ADD".equals(action) || "UPDATE".equals(action)) {
                if (null == cachedItem) {
                    itemsById.put(itemId, entry);
                    itemsByUserId.put(entry.getUserId(), entry);

                    added.add(entry);
                } else {
                    updated.add(cachedItem);
                }
            } else if ("DELETE".equals(action)) {
                if (null != cachedItem) {
                    itemsById.remove(itemId);
                    // Removing by the cached item's user id keeps the two maps in step.
                    itemsByUserId.remove(cachedItem.getUserId());

                    removed.add(cachedItem);
                }
            }

            // Checked after every change item. For example, two contacts that share one user id
            // leave itemsById at 2 and itemsByUserId at 1, which logs this warning.
            if (itemsByUserId.size() != itemsById.size()) {
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}", itemsByUserId.size(), itemsById.size());
            }
        }
    }

    /**
     * Returns null for an unknown user id.
     */
    BinderMember getContactByUserId(String userId) {
        return itemsByUserId.get(userId);
    }
}
