/*
 * Loads feed items through the session's feed manager, either all of them or those of one binder,
 * and hands them on as GeneralFeedData. Both loaders pass the caller's callback through wrap. wrap
 * converts each FeedItem with toGeneralFeeds and forwards errors with their code and message
 * unchanged.
 */
package com.belrazo.mepsdk.util;

import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.dashboard.GeneralFeedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The feeds of the dashboard's "your feed" card, read through the feed manager.
 */
public class GeneralFeedUtil {

    public static void loadGeneralFeeds(final Callback<List<GeneralFeedData>> callback) {
        SessionManager.getInstance().getFeedManager().loadAllFeeds(wrap(callback));
    }

    public static void loadBinderFeeds(UserBinder binder, Callback<List<GeneralFeedData>> callback) {
        SessionManager.getInstance().getFeedManager().loadFeeds(binder, wrap(callback));
    }

    /**
     * Each feed item becomes a one-element, immutable list, which wrap then copies into its own
     * list with addAll.
     */
    public static List<GeneralFeedData> toGeneralFeeds(FeedItem feed) {
        return Collections.singletonList(new GeneralFeedData(feed));
    }

    private static Callback<List<FeedItem>> wrap(final Callback<List<GeneralFeedData>> callback) {
        return new Callback<List<FeedItem>>() {
            @Override
            public void onCompleted(List<FeedItem> feeds) {
                // A fresh list is built for each completion; for example, three feed items give
                // three entries, in the order the manager returned them.
                List<GeneralFeedData> result = new ArrayList<>();
                for (FeedItem feed : feeds) {
                    result.addAll(toGeneralFeeds(feed));
                }
                callback.onCompleted(result);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        };
    }
}
