package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.PostEntity;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.Collection;
import java.util.List;

public interface BinderInteractor2 {
    /**
     * Gives onReady an empty body, so a subclass only needs to implement the three list callbacks;
     * it stays abstract because those remain unimplemented.
     */
    abstract class EmptyBinderListener implements BinderListener {
        @Override
        public void onReady() {

        }
    }

    /**
     * Each change callback receives the affected binders together as a list of FeedItem, split by
     * whether they were added, removed or changed.
     */
    interface BinderListener {
        void onReady();
        void onBindersAdded(List<FeedItem> binders);
        void onBindersRemoved(List<FeedItem> binders);
        void onBindersChanged(List<FeedItem> binders);
    }

    void setBinderListener(Binder binder, BinderListener listener);

    void loadMyBinders(Callback<Collection<FeedItem>> callback);

    void loadAllBinders(Callback<Collection<FeedItem>> callback);

    /**
     * The since, page and pageSize arguments are boxed types, so unlike primitives they can be
     * passed as null.
     */
    void loadBinders(Long since, Integer page, Integer pageSize, Callback<Collection<FeedItem>> callback);

    /**
     * Unlike the load methods, this lookup returns its result directly instead of through a
     * callback.
     */
    FeedItem findBinderById(String binderId);

    void deleteFeed(FeedItem feedItem, boolean recall, Callback<Void> callback);

    void renameBinder(String binderId, String binderName, Callback<Void> callback);

    void setBinderStatus(FeedItem feedItem, int binderstatus, Callback<Void> callback);

    void setBinderLocked(FeedItem feedItem, boolean locked, Callback<Void> callback);

    void addUsers(FeedItem feedItem, String screenName, String firstName, List<String> users, Callback<Void> listener);

    void getBinderUrl(FeedItem feedItem, Callback<String> callback);

    void sendTextMessage(String text, String plainText, List<String> mentions, Callback<Void> callback);

    void sendVoiceMessage(FeedItem feedItem, String title, long duration, String path, Callback<Void> callback);

    void createTodo(String title, String description, List<String> mentions, Callback<BinderTodo> callback);

    void deleteComment(PostEntity comment, Callback<Void> callback);

    void cancelUploading(FeedItem feedItem, Callback<Void> callback);

    void copyFeedResource(FeedItem feedItem, UserBinder toBinder, Folder toFolder, String newName, Callback<Void> callback);

    void cleanup();
}
