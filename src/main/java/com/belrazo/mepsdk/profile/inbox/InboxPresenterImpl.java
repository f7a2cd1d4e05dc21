/*
 * Keeps the inbox entries: user relations keyed by user id, whose relation status is 0, that are
 * not standard users and whose user has no active binder. The private contact listener fills and
 * edits the map from the contact manager. This class's own binder callback drops a user once a
 * peer chat with them is created. Each change reports the map size to the count listener and sends
 * the view a fresh list, newest first. attachView registers both listeners and cleanup removes
 * them; detachView only drops the view.
 */
package com.belrazo.mepsdk.profile.inbox;

import android.support.annotation.NonNull;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.service.chat.ConversationHelper;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.core.BinderListener;
import com.belrazo.core.BinderManager;
import com.belrazo.core.ContactCache;
import com.belrazo.core.ContactManager;
import com.belrazo.core.SessionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class InboxPresenterImpl implements InboxPresenter, BinderListener<UserBinder> {
    private final BinderManager binderManager;
    private final ContactManager contactManager;
    Comparator<UserRelation> entryComparator;
    private CountListener countListener;
    /**
     * Current entries keyed by user id, so a second relation for the same user replaces the first.
     * onLoaded swaps in a new map; the other callbacks edit it in place.
     */
    private Map<String, UserRelation> entriesById = new HashMap<>();
    private InboxView view;

    public InboxPresenterImpl() {
        binderManager = SessionManager.getInstance().getBinderManager();
        contactManager = SessionManager.getInstance().getContactManager();
        Comparator<UserBinder> binderComparator = (q1, q2) -> {
            final Member m1 = BinderUtils.getPeer(q1);
            final Member m2 = BinderUtils.getPeer(q2);
            if (m1 == null || m2 == null) return 0;
            return m1.getUpdatedTime() < m2.getUpdatedTime() ? 1 : -1;
        };
        // Orders by created time, newest first: Long.compare gets its arguments swapped, so an
        // entry created at 200 sorts before one created at 100.
        entryComparator = (w, w1) -> Long.compare(w1.getCreatedTime(), w.getCreatedTime());
    }

    //-------------------------------------------------------------------------------------------------------
    // Internal Methods
    //-------------------------------------------------------------------------------------------------------
    private void refreshUi() {
        // The count listener is null when initialize got null, as the fragment passes. The view
        // gets a new sorted list copied from the map values, so later map edits do not change a
        // list already shown.
        if (countListener != null) {
            countListener.onCountChanged(entriesById.size());
        }
        if (view != null) {
            List<UserRelation> r = new ArrayList<>(entriesById.values());
            Collections.sort(r, entryComparator);
            view.showEntries(r);
        }
    }

    //-------------------------------------------------------------------------------------------------------
    // Inbox presenter Interface Implementation
    //-------------------------------------------------------------------------------------------------------

    @Override
    public void acceptEntry(UserRelation relation) {
        // Both outcomes reach the view only if it is still attached when the callback fires; a
        // result that arrives after detachView is dropped.
        ConversationHelper.startConversation(relation, new Callback<String>() {
            @Override
            public void onCompleted(String binderId) {
                if (view != null) {
                    view.openConversation(binderId);
                }
            }

            @Override
            public void onError(int errCode, String errText) {
                if (view != null) {
                    view.showError(errText);
                }
            }
        });
    }

    @Override
    public void initialize(CountListener listener) {
        // Only stores the listener. The fragment calls this in onCreate with null.
        this.countListener = listener;
    }

    //-------------------------------------------------------------------------------------------------------
    // Presenter Interface Implementation
    //-------------------------------------------------------------------------------------------------------

    @Override
    public void attachView(@NonNull InboxView view) {
        // The view is stored first, so refreshUi can reach it as soon as either listener reports.
        this.view = view;
        contactManager.addOrgMemberListener(contactListener);
        binderManager.addFilteredListener(this);
    }

    @Override
    public void detachView() {
        // Only clears the view. Both listeners stay registered and keep editing the map until
        // cleanup.
        view = null;
    }

    @Override
    public void cleanup() {
        view = null;
        contactManager.removeOrgMemberListener(contactListener);
        binderManager.removeFilteredListener(this);
    }

    //-------------------------------------------------------------------------------------------------------
    // Contact Manager Listener Implementation
    //-------------------------------------------------------------------------------------------------------
    private final BinderListener<UserRelation> contactListener = new BinderListener<UserRelation>() {

        // Strips inactive binders from the collection in place, so a non-empty remainder means the
        // user still has an active binder.
        private void removeHidden(Collection<UserBinder> binders) {
            for (Iterator<UserBinder> iterator = binders.iterator(); iterator.hasNext(); ) {
                UserBinder binder = iterator.next();
                if (binder.isInactive()) {
                    iterator.remove();
                }
            }
        }

        // Removes, in place from the caller's collection, every relation whose status is not 0 and
        // every standard user. What is left may become an entry.
        private void removeInvalid(Collection<UserRelation> entries) {
            for (Iterator<UserRelation> iterator = entries.iterator(); iterator.hasNext(); ) {
                UserRelation entry = iterator.next();
                if (entry.getRelationStatus() != 0) {
                    iterator.remove();
                } else {
                    if (entry.isStandardUser()) {
                        iterator.remove();
                    }
                }

            }
        }

        @Override
        public void onLoaded(Collection<UserRelation> entries) {
            removeInvalid(entries);

            // Later entries with the same user id overwrite earlier ones.
            Map<String, UserRelation> map = new HashMap<>(entries.size());
            for (UserRelation entry : entries) {
                map.put(entry.getUserId(), entry);
            }

            // Drops users with at least one active binder. Example: relations for users a and b,
            // where a's only binder is inactive and b has an active one, leave just a. An empty
            // map skips the query but still replaces the stored map and refreshes, which clears
            // the list.
            if (!map.isEmpty()) {
                Map<String, Collection<UserBinder>> binders = binderManager.queryBinders(map.keySet());
                for (String userId : binders.keySet()) {
                    Collection<UserBinder> b = binders.get(userId);

                    removeHidden(b);

                    if (!b.isEmpty()) {
                        // drop the relation if the user still has an active binder
                        map.remove(userId);
                    }
                }
            }
            // Replaces rather than merges, so users missing from this load disappear.
            entriesById = map;
            refreshUi();
        }

        @Override
        public void onCreated(Collection<UserRelation> entries) {
            removeInvalid(entries);

            // Nothing valid was created, so no refresh happens.
            if (entries.isEmpty()) {
                return;
            }

            Map<String, UserRelation> map = new HashMap<>(entries.size());
            for (UserRelation entry : entries) {
                map.put(entry.getUserId(), entry);
            }

            Map<String, Collection<UserBinder>> binders = binderManager.queryBinders(map.keySet());
            for (String userId : binders.keySet()) {
                Collection<UserBinder> b = binders.get(userId);

                removeHidden(b);

                if (!b.isEmpty()) {
                    // drop the relation if the user still has an active binder
                    map.remove(userId);
                }
            }
            // Merged into the existing map; a new relation for a user already listed replaces the
            // old one.
            entriesById.putAll(map);
            refreshUi();
        }

        @Override
        public void onUpdated(Collection<UserRelation> entries) {
            // Applies the same status and standard-user rule as removeInvalid to each entry, but
            // does not consult binders before putting an entry back.
            for (UserRelation r : entries) {
                if (r.getRelationStatus() != 0) {
                    entriesById.remove(r.getUserId());
                } else {
                    if (r.isStandardUser()) {
                        entriesById.remove(r.getUserId());
                    } else {
                        entriesById.put(r.getUserId(), r);
                    }
                }
            }
            refreshUi();
        }

        @Override
        public void onDeleted(Collection<UserRelation> entries) {
            int removed = 0;
            for (UserRelation r : entries) {
                UserRelation ur = entriesById.remove(r.getUserId());
                if (ur != null)
                    removed++;
            }
            // Refreshes only if at least one listed user was actually present.
            if (removed > 0) {
                refreshUi();
            }
        }
    };

    /**
     * Binder loads, updates and deletions leave the entries untouched; only binder creation
     * changes them here.
     */
    @Override
    public void onDeleted(Collection<UserBinder> binders) {
    }

    @Override
    public void onLoaded(Collection<UserBinder> binders) {
    }

    /**
     * A newly created peer chat binder removes the relation for its peer user, in line with the
     * active-binder rule used on load. Binders that are not peer chats, or have no peer, are
     * skipped.
     */
    @Override
    public void onCreated(Collection<UserBinder> binders) {
        int removed = 0;
        for (UserBinder b : binders) {
            if (BinderUtils.isPeerChat(b)) {
                final UserEntity2 user = BinderUtils.getPeer(b);
                if (user != null) {
                    UserRelation ur = entriesById.remove(user.getUserId());
                    if (ur != null) {
                        removed++;
                    }
                }
            }
        }
        if (removed > 0) {
            refreshUi();
        }
    }

    public void onSyncCompleted() {
    }

    @Override
    public void onUpdated(Collection<UserBinder> binders) {
    }

}
