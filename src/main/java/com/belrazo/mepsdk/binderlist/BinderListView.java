/*
 * Presenter contract, typed as Presenter<BinderListListener, Void>, covering text searches,
 * contact filters, refresh and loading flags, empty state and edit mode.
 */
package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.common.mvp.Presenter;

public interface BinderListView extends Presenter<BinderListListener, Void> {

    /**
     * Takes a text filter together with a ContactFilter, while setFilter takes only the
     * ContactFilter.
     */
    void showFilteredSearch(String filter, boolean searchFromServer, ContactFilter holder);

    void setFilter(ContactFilter holder, boolean fetchFromServer);

    void setRefreshing(boolean fetchFromServer);

    void setLoading(boolean fetchFromServer);

    void showSearchHint(String filter, boolean searchFromServer);

    void showEmptyMessage();

    void setEmptyState(boolean isEmpty);

    void setEditMode(boolean isEdit);
}
