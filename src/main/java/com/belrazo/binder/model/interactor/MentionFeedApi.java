package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.FeedItem;

import java.util.List;

/**
 * The feeds that mention the user, of an entity set by setEntity before subscribe.
 */
public interface MentionFeedApi {

    interface MentionFeedListener {
    }

    <T extends BaseEntity> void setEntity(T entity, MentionFeedListener listener);

    void subscribe(Callback<List<FeedItem>> callback);

    void retrieveInitialMentions(Callback<List<FeedItem>> callback);

    void cleanup();
}
