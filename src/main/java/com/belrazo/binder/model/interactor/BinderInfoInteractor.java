package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserEntity2;

import java.util.List;

/**
 * One flow of a binder: its feed, and its settings as a to-do.
 */
public interface BinderInfoInteractor {

    /**
     * Changes to the flow and its feed.
     */
    interface Listener {
        void onFlowUpdated();

        void onFeedsAdded(List<FeedItem> feeds);

        void onFeedsUpdated(List<FeedItem> feeds);

        void onFeedsRemoved(List<FeedItem> feeds);
    }

    /**
     * Binds to the flow and watches it; any argument but the flow may be null. The feeds and the
     * members of the flow go to their callbacks once loaded.
     */
    void bind(BinderInfo flow, Listener listener, Callback<List<FeedItem>> feedsCallback,
              Callback<List<Member>> membersCallback, Callback<Void> callback);

    void flag(boolean flagged, Callback<Void> callback);

    void complete(boolean completed, Callback<Void> callback);

    void bookmark(boolean bookmarked, Callback<Void> callback);

    void setDueDate(long dueDate, Callback<Void> callback);

    void setReminder(long reminderTime, Callback<Void> callback);

    void assign(UserEntity2 assignee, Callback<Void> callback);

    void rename(String name, List<String> mentions, Callback<Void> callback);

    void setDescription(String description, Callback<Void> callback);

    /**
     * Makes the flow a to-do with this name.
     */
    void makeTodo(String name, List<String> mentions, Callback<Void> callback);

    void removeTodo(Callback<Void> callback);

    /**
     * A text comment (with the ids of the users it mentions), or a voice comment.
     */
    void postComment(String text, List<String> mentions, String audioPath, long duration, Callback<Void> callback);

    void updateComment(PostEntity comment, String text, List<String> mentions, Callback<Void> callback);

    void deleteFeed(FeedItem feed, Callback<Void> callback);

    void deleteComment(BinderComment comment, Callback<Void> callback);

    void addAttachments(List<BaseEntity> items, Callback<Void> callback);

    void deleteAttachment(BaseEntity attachment, Callback<Void> callback);

    void cleanup();
}
