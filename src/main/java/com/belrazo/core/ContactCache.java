package com.belrazo.core;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

/**
 * The signed-in user's relations as seen from binders: built on the binder manager and the
 * relation cache of the contact manager.
 */
public final class ContactCache {
    private final BinderManager binderManager;
    private final RelationCache relationCache;
    private final java.util.Map<RelationListener, BinderListener<UserRelation>> relationListeners = new java.util.HashMap<>();

    /**
     * Hears one relation being added back, changed (its status among the rest) or deleted; a
     * listener implements what it needs.
     */
    public interface RelationListener {
        default void onRelationAdded(UserRelation relation) {
        }

        default void onRelationUpdated(UserRelation relation) {
        }

        default void onRelationStatusChanged(UserRelation relation) {
        }

        default void onRelationDeleted(UserRelation relation) {
        }
    }

    ContactCache(BinderManager binderManager, RelationCache relationCache) {
        this.binderManager = binderManager;
        this.relationCache = relationCache;
    }

    /**
     * The signed-in user's relation with this user, or null.
     */
    public UserRelation findRelation(String userId) {
        return relationCache.getRelationByUserId(userId);
    }

    /**
     * The relation with the other member of a conversation, or null.
     */
    public UserRelation getRelation(UserBinder binder) {
        Member peer = com.belrazo.binder.ui.util.BinderUtils.getPeer(binder);
        return peer == null ? null : findRelation(peer.getUserId());
    }

    /**
     * The 1:1 conversation of a relation, or null when there is none (any more).
     */
    public UserBinder findConversation(UserRelation relation) {
        return findConversationWith(relation.getUserId());
    }

    /**
     * The user's conversation (binder) that has this user as a member, or null.
     */
    public UserBinder findConversationWith(String userId) {
        for (UserBinder binder : binderManager.getBinders()) {
            if (binder.isConversation()) {
                for (Member member : binder.getMembers()) {
                    if (userId != null && userId.equals(member.getUserId())) {
                        return binder;
                    }
                }
            }
        }
        return null;
    }

    public void addRelationListener(final UserRelation relation, final RelationListener listener) {
        final int[] lastStatus = {relation.getRelationStatus()};
        BinderListener<UserRelation> adapter = new BinderListener<UserRelation>() {
            @Override
            public void onLoaded(java.util.Collection<UserRelation> items) {
            }

            @Override
            public void onCreated(java.util.Collection<UserRelation> items) {
                if (items.contains(relation)) {
                    listener.onRelationAdded(relation);
                }
            }

            @Override
            public void onUpdated(java.util.Collection<UserRelation> items) {
                for (UserRelation item : items) {
                    if (item.equals(relation)) {
                        listener.onRelationUpdated(item);
                        if (item.getRelationStatus() != lastStatus[0]) {
                            lastStatus[0] = item.getRelationStatus();
                            listener.onRelationStatusChanged(item);
                        }
                    }
                }
            }

            @Override
            public void onDeleted(java.util.Collection<UserRelation> items) {
                if (items.contains(relation)) {
                    listener.onRelationDeleted(relation);
                }
            }
        };
        relationListeners.put(listener, adapter);
        relationCache.addListener(adapter);
    }

    public void removeRelationListener(UserRelation relation, RelationListener listener) {
        BinderListener<UserRelation> adapter = relationListeners.remove(listener);
        if (adapter != null) {
            relationCache.removeListener(adapter);
        }
    }

    /**
     * The signed-in user's member entry in the binder, or null.
     */
    public static Member getMyMember(com.belrazo.binder.model.entity.Binder binder) {
        if (binder != null) {
            for (Member member : binder.getMembers()) {
                if (member.isMyself()) {
                    return member;
                }
            }
        }
        return null;
    }

    /**
     * The relation cache belongs to the contact manager, which releases it after this.
     */
    void cleanup() {
    }
}
