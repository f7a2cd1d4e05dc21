/*
 * Derives a collaborator list from the contacts in a ContactCache2: a contact qualifies when the
 * relation cache has no relation for its user id, it is not a bot and it is not disabled. The list
 * is built lazily on the first getCollaborators call, after which two inner listeners keep it
 * current. Contact changes re-test eligibility, a new relation removes the matching collaborator,
 * and a removed relation can add one back. Every change that alters the map is passed on to
 * registered listeners. stop detaches everything and clears state, so the next getCollaborators
 * call rebuilds the map.
 */
package com.belrazo.core;

import android.support.v4.util.ArraySet;

import com.belrazo.binder.common.util.ListUtils;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderMember;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class ContactCollaboratorSync {
    private static final String TAG = "ContactCollaboratorSync";
    private final ContactCache2 contactCache;
    private final RelationCache contactRepository;
    /**
     * Keyed by the contact's own id, not its user id; lookups by user id first resolve the contact
     * through the contact cache.
     */
    private final HashMap<String, BinderMember> collaboratorsById = new HashMap<>();
    private final ArraySet<BinderListener<BinderMember>> listeners = new ArraySet<>();
    /**
     * Set by loadCollaborators and cleared by stop; addListener sends onLoaded only while this is
     * true.
     */
    private boolean loaded = false;

    /**
     * Reacts to contact cache events by adjusting the collaborator map and forwarding only the
     * resulting changes.
     */
    private final BinderListener<BinderMember> contactListener = new BinderListener<BinderMember>() {
        @Override
        public void onLoaded(Collection<BinderMember> collection) {
            // no-op
        }

        @Override
        public void onCreated(Collection<BinderMember> newContacts) {
            List<BinderMember> created = new ArrayList<>(newContacts.size());
            for (BinderMember contact : newContacts) {
                boolean eligible = isCollaboratorEligible(contact);
                if (!eligible) {
                    continue;
                }
                collaboratorsById.put(contact.getId(), contact);
                created.add(contact);
            }

            Log.d(TAG, "Contacts created, collaborators created={}", ListUtils.describe(created));
            notifyCreated(created);
        }

        @Override
        public void onUpdated(Collection<BinderMember> updatedContacts) {
            List<BinderMember> created = new ArrayList<>(updatedContacts.size());
            List<BinderMember> updated = new ArrayList<>(updatedContacts.size());
            List<BinderMember> deleted = new ArrayList<>(updatedContacts.size());
            for (BinderMember contact : updatedContacts) {
                boolean eligible = isCollaboratorEligible(contact);
                // Each updated contact falls into one of three cases: a known collaborator that is
                // still eligible is reported as updated, a known one that is no longer eligible is
                // removed and reported as deleted, and an unknown one that is now eligible is
                // added and reported as created. Notifications then go out in the order created,
                // updated, deleted.
                if (hasCollaborator(contact)) {
                    if (eligible) {
                        updated.add(contact);
                    } else {
                        collaboratorsById.remove(contact.getId());
                        deleted.add(contact);
                    }
                } else if (eligible) {
                    collaboratorsById.put(contact.getId(), contact);
                    created.add(contact);
                }
            }

            Log.d(TAG, "Contacts updated, collaborators created={}, updated={}, deleted={}",
                    ListUtils.describe(created), ListUtils.describe(updated), ListUtils.describe(deleted));
            notifyCreated(created);
            notifyUpdated(updated);
            notifyDeleted(deleted);
        }

        @Override
        public void onDeleted(Collection<BinderMember> deletedContacts) {
            List<BinderMember> removed = new ArrayList<>(deletedContacts.size());
            for (BinderMember contact : deletedContacts) {
                // Contacts that were never collaborators return null here and are skipped, so only
                // real removals are reported.
                BinderMember collaborator = collaboratorsById.remove(contact.getId());
                if (collaborator == null) {
                    continue;
                }
                removed.add(collaborator);
            }

            Log.d(TAG, "Contacts deleted, collaborators deleted={}", ListUtils.describe(removed));
            notifyDeleted(removed);
        }
    };

    /**
     * Reacts to relation events: gaining a relation makes a user ineligible, and losing one may
     * make them eligible again.
     */
    private final BinderListener<UserRelation> relationListener = new BinderListener<UserRelation>() {
        @Override
        public void onLoaded(Collection<UserRelation> collection) {
            // no-op
        }

        @Override
        public void onCreated(Collection<UserRelation> relations) {
            List<BinderMember> deleted = new ArrayList<>(relations.size());
            for (UserEntity2 relation : relations) {
                // A relation whose user has no contact in the cache, or whose contact is not a
                // collaborator, produces no change.
                BinderMember contact = contactCache.getContactByUserId(relation.getUserId());
                if (contact == null) {
                    continue;
                }
                BinderMember removed = collaboratorsById.remove(contact.getId());
                if (removed == null) {
                    continue;
                }
                deleted.add(contact);
            }

            Log.d(TAG, "Relations created, collaborators deleted={}", ListUtils.describe(deleted));
            notifyDeleted(deleted);
        }

        @Override
        public void onUpdated(Collection<UserRelation> collection) {
            // no-op
        }

        @Override
        public void onDeleted(Collection<UserRelation> relations) {
            List<BinderMember> created = new ArrayList<>(relations.size());
            for (UserRelation relation : relations) {
                BinderMember user = contactCache.getContactByUserId(relation.getUserId());
                if (user == null) {
                    continue;
                }
                if (!isCollaboratorEligible(user)) {
                    continue;
                }
                // Skips users already present so that a relation removal never reports the same
                // collaborator as created twice.
                if (collaboratorsById.containsKey(user.getId())) {
                    continue;
                }
                collaboratorsById.put(user.getId(), user);
                created.add(user);
            }

            Log.d(TAG, "Relations deleted, collaborators created={}", ListUtils.describe(created));
            notifyCreated(created);
        }
    };

    ContactCollaboratorSync(BinderSdk sdk, RelationCache relationCache) {
        contactCache = new ContactCache2(sdk);
        contactRepository = relationCache;
    }

    private void notifyCreated(Collection<BinderMember> created) {
        if (ListUtils.isEmpty(created)) {
            return;
        }
        // Copies the listener set before iterating, so listeners can add or remove themselves
        // during the callback. Each listener also gets its own copy of the list. Empty or null
        // input sends nothing.
        for (BinderListener<BinderMember> listener : new ArrayList<>(listeners)) {
            listener.onCreated(new ArrayList<>(created));
        }
    }

    private void notifyDeleted(Collection<BinderMember> deleted) {
        if (ListUtils.isEmpty(deleted)) {
            return;
        }
        for (BinderListener<BinderMember> listener : new ArrayList<>(listeners)) {
            listener.onDeleted(new ArrayList<>(deleted));
        }
    }

    private void notifyUpdated(Collection<BinderMember> updated) {
        if (ListUtils.isEmpty(updated)) {
            return;
        }
        for (BinderListener<BinderMember> listener : new ArrayList<>(listeners)) {
            listener.onUpdated(new ArrayList<>(updated));
        }
    }

    /**
     * A contact is eligible only when all three checks pass: no relation for its user id, not a
     * bot user and not disabled.
     */
    private boolean isCollaboratorEligible(BinderMember contact) {
        UserRelation relation = contactRepository.getRelationByUserId(contact.getUserId());
        if (relation != null) {
            return false;
        }
        if (contact.isBotUser()) {
            return false;
        }
        return !contact.isDisabled();
    }

    private void loadCollaborators() {
        // Listeners are attached before the initial read, so changes from that point on are
        // handled by the event handlers.
        contactCache.addListener(contactListener);
        contactRepository.addListener(relationListener);

        Collection<BinderMember> contacts = contactCache.getItems();
        // The relation cache is loaded before the eligibility loop because each check reads a
        // relation from it.
        contactRepository.load();

        for (BinderMember contact : contacts) {
            boolean eligible = isCollaboratorEligible(contact);
            if (!eligible) {
                continue;
            }
            collaboratorsById.put(contact.getId(), contact);
        }
        loaded = true;
    }

    /**
     * Undoes loadCollaborators and also drops the registered listeners; loaded is reset so the map
     * is rebuilt on the next getCollaborators call.
     */
    void stop() {
        contactRepository.removeListener(relationListener);
        contactCache.removeListener(contactListener);
        contactCache.cleanup();

        collaboratorsById.clear();
        listeners.clear();
        loaded = false;
    }

    /**
     * Returns null if the user id has no contact in the cache or if that contact is not currently
     * a collaborator.
     */
    BinderMember findCollaborator(String userId) {
        BaseEntity contact = contactCache.getContactByUserId(userId);
        if (contact == null) {
            return null;
        }
        return collaboratorsById.get(contact.getId());
    }

    boolean hasCollaborator(UserEntity2 user) {
        BinderMember collaborator = findCollaborator(user.getUserId());
        return collaborator != null;
    }

    /**
     * The first call performs the load; each call returns a fresh list so callers cannot change
     * the map.
     */
    List<BinderMember> getCollaborators() {
        if (!loaded) {
            loadCollaborators();
        }
        return new ArrayList<>(collaboratorsById.values());
    }

    void addListener(BinderListener<BinderMember> listener) {
        if (listener == null) {
            return;
        }
        // A duplicate registration returns early, so the same listener never receives onLoaded
        // twice. Before the first load, listeners get only later change events.
        boolean added = listeners.add(listener);
        if (!added) {
            return;
        }
        if (loaded) {
            listener.onLoaded(new ArrayList<>(collaboratorsById.values()));
        }
    }

    void removeListener(BinderListener<BinderMember> listener) {
        listeners.remove(listener);
    }
}
