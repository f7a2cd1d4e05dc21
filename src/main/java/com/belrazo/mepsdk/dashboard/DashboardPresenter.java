/*
 * Contract for the dashboard presenter, typed to a DashboardView with Void as its second type
 * argument. It receives user events: paging, refresh, retry, and opening, dismissing or deleting
 * an item.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;

public interface DashboardPresenter extends Presenter<DashboardView, Void> {

    void onLoadMore();

    void onActionItemClicked(UserBinder item, UserRelation relation);

    void onRetry();

    void onItemDismissed(UserBinder item);

    void onItemOpened(UserBinder item);

    void onItemDeleted(UserBinder item);

    void onRefresh();
}
