/*
 * Declares two ways to get mentions: a one-time fetch through a callback, or a subscription whose
 * changes reach a listener as separate added, updated and deleted lists.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.OrgMember;

import java.util.List;

/**
 * The feeds that mention the signed-in user, across the user's binders.
 */
public interface MentionsInteractor {

    interface OnMentionsChangedListener {
        void onMentionsAdded(List<FeedItem> list);

        void onMentionsUpdated(List<FeedItem> list);

        void onMentionsDeleted(List<FeedItem> list);
    }

    void fetchMentions(Callback<List<FeedItem>> callback);

    void subscribe(OrgMember user, OnMentionsChangedListener listener);

    void unsubscribe(OnMentionsChangedListener listener);

    void cleanup();
}
