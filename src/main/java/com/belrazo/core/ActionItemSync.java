/*
 * Keeps a local set of UserBinder items matched to the "action_items" subscription. extractItems
 * turns a full listing into items, and applyDelta applies change records to the inherited entries,
 * sorting each one into the created, updated or deleted collection it is given. Each item pairs
 * the inherited objectId with the record's "id".
 */
package com.belrazo.core;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.JsonData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class ActionItemSync extends SubscriptionRepository<UserBinder> {

    ActionItemSync(BinderSdk sdk) {
        super(sdk, sdk.getDeviceId(), "action_items");
    }

    /**
     * Builds one item per record, in input order; repeated ids give repeated items, and entries is
     * left alone.
     */
    @Override
    protected Collection<UserBinder> extractItems(Collection<JsonData> collection) {
        Collection<UserBinder> items = new ArrayList<>();
        for (JsonData data : collection) {
            String id = data.getString("id");
            UserBinder item = new UserBinder(objectId, id);
            items.add(item);
        }
        return items;
    }

    @Override
    protected void applyDelta(Collection<JsonData> payload,
                              Collection<UserBinder> created,
                              Collection<UserBinder> updated,
                              Collection<UserBinder> deleted) {

        for (JsonData data : payload) {
            String id = data.getString("id");
            UserBinder item = new UserBinder(objectId, id);
            String operation = data.getString("operation");
            // ADD and UPDATE are handled the same way: an item already in entries is only reported
            // as updated, while one not yet present is stored and reported as created, even when
            // the record says UPDATE. Any other operation value, including null, is skipped.
            if ("ADD".equals(operation) || "UPDATE".equals(operation)) {
                if (entries.contains(item)) {
                    updated.add(item);
                    continue; // already exists
                }
                entries.add(item);
                created.add(item);

            } else if ("DELETE".equals(operation)) {
                // Walks all of entries so that every cached item equal to the record's item is
                // removed and reported; an id with no match leaves deleted unchanged.
                Iterator<UserBinder> iterator = entries.iterator();
                while (iterator.hasNext()) {
                    UserBinder cached = iterator.next();
                    if (!item.equals(cached)) {
                        continue;
                    }
                    iterator.remove();
                    deleted.add(cached);
                }
            }
        }
    }
}
