package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderInfo;
import com.belrazo.binder.model.entity.Bot;
import com.belrazo.binder.model.entity.FeedItem;
import com.belrazo.binder.model.entity.Member;

import java.util.List;

/**
 * A screen that shows one flow object (a meet, a to-do, a transaction) above its feed. The feed
 * calls have no effect on a screen that shows no feed.
 */
public interface BaseFlowView extends BaseView {
    void onClose();

    /**
     * Closes the screen, unless the screen asks the user first.
     */
    default void onBinderDeleted() {
        onClose();
    }

    default void onBinderFlowLoaded(BinderInfo binderInfo) {
    }

    default void refreshViews() {
    }

    default void onFeedRemoved(BaseEntity entity) {
    }

    default void onPresenceChanged(List<String> binderIds, List<Member> members) {
    }

    default void notifyFeedChanged() {
    }

    default void onFeedsRefreshed() {
    }

    default void onBinderMembers(List<Member> members) {
    }

    default void onTeamMembers(List<Bot> bots) {
    }

    default void setListData(List<FeedItem> feeds) {
    }

    default void onError(int errorCode, String message) {
    }

    default void onFeedsInserted(List<FeedItem> feeds) {
    }

    default void onFeedsAdded(List<FeedItem> feeds) {
    }

    default void onFeedsUpdated(List<FeedItem> feeds) {
    }

    default void onEditorVisibilityChanged(boolean visible) {
    }
}
