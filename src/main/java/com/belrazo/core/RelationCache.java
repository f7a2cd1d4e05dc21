/*
 * Holds the user's relations as UserRelation entries in memory for CacheBase, indexed by relation
 * id and by the user id each entry reports. createRequest requests the "relations" list, and
 * extractItems takes that array from a reply. applyFullSync or applyDelta then write the items
 * into both maps together. getItems and getRelationByUserId read from those maps, and any size
 * mismatch between them is logged after each delta item.
 */
package com.belrazo.core;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;

final class RelationCache extends CacheBase<UserRelation> {
    /**
     * Keyed by UserRelation.getUserId(). A later relation with the same user id replaces the
     * earlier one here, while both stay in itemsById.
     */
    private final HashMap<String, UserRelation> itemsByUserId = new HashMap<>();
    private final HashMap<String, UserRelation> itemsById = new HashMap<>();

    RelationCache(final BinderSdk sdk) {
        super(sdk);

        tag = RelationCache.class.getSimpleName();

        initialize(null);
    }

    private void clearCaches() {
        itemsById.clear();
        itemsByUserId.clear();
    }

    /**
     * Returns null when "id" is empty, and callers skip those items.
     */
    private static UserRelation parseRelation(JsonData relation, String currentUserId) {
        final String itemId = relation.getString("id");
        if (TextUtils.isEmpty(itemId)) {
            return null;
        } else {
            return new UserRelation(currentUserId, itemId);
        }
    }

    @Override
    protected ApiRequest createRequest() {
        final ApiRequest req = new ApiRequest("RETRIEVE_LIST");
        req.setObjectId(sdk.getDeviceId());
        req.putData("property", "relations");

        return req;
    }

    @Override
    protected Collection<UserRelation> getItems() {
        // Returns a new list, so it is unaffected by later syncs.
        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void clearCache() {
        clearCaches();
    }

    @Override
    protected Collection<JsonData> extractItems(JsonData data) {
        Collection<JsonData> items = null;
        // Missing data or a missing "relations" array yields an empty list rather than null.
        if (null != data) {
            items = data.getObjectList("relations");
        }
        if (null == items) {
            items = Collections.emptyList();
        }
        return items;
    }

    @Override
    protected Collection<UserRelation> applyFullSync(Collection<JsonData> items) {
        // Both maps are emptied first, so relations absent from the reply are dropped.
        clearCaches();
        for (final JsonData item : items) {
            final UserRelation entry = parseRelation(item, sdk.getDeviceId());
            if (null == entry) {
                continue;
            }

            // put to maps
            itemsById.put(entry.getId(), entry);
            itemsByUserId.put(entry.getUserId(), entry);
        }
        return new ArrayList<>(itemsById.values());
    }

    @Override
    protected void applyDelta(final Collection<JsonData> items,
                              final Collection<UserRelation> added,
                              final Collection<UserRelation> updated,
                              final Collection<UserRelation> removed) {
        for (final JsonData item : items) {
            final UserRelation entry = parseRelation(item, sdk.getDeviceId());
            if (null == entry) {
                continue;
            }

            final String itemId = entry.getId();
            final UserRelation cachedItem = itemsById.get(itemId);

            final String action = item.getString("operation");
            // An unknown id is inserted and reported as added. A known id keeps its cached object
            // unchanged and reports that object as updated.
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

            // For example, two relations with one user id give sizes 1 and 2 and log this warning.
            if (itemsByUserId.size() != itemsById.size()) {
                Log.w(tag, "Unmatched cache size: userId={}, itemId={}", itemsByUserId.size(), itemsById.size());
            }
        }
    }

    /**
     * Returns null for an unknown user id.
     */
    UserRelation getRelationByUserId(String userId) {
        return itemsByUserId.get(userId);
    }
}
