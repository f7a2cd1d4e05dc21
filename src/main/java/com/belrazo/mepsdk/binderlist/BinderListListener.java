package com.belrazo.mepsdk.binderlist;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.PresenceInteractor;

import java.util.Collection;
import java.util.List;

/**
 * Callbacks that push list contents, whole or incremental, to whatever shows the list.
 */
public interface BinderListListener extends BaseView {

    /**
     * Show the new binder list
     */
    void showBinders(List<UserEntity2> binders);

    /**
     * Append new binders to the binder list
     */
    void appendBinders(List<? extends UserEntity2> binders);

    /**
     * Update the binder item.
     */
    void updateBinder(UserEntity2 binder);

    /**
     * Append the item to the list
     */
    void appendItems(List<? extends UserEntity2> items);

    /**
     * Insert the items at beginning of the list
     */
    void insertItems(List<? extends UserEntity2> items);

    /**
     * Replace the item in the list with the new one
     */
    void replaceItems(List<? extends UserEntity2> oldItem, List<? extends UserEntity2> newItem);

    /**
     * Delete the items from the list
     */
    void removeItems(List<? extends UserEntity2> items);

    /**
     * Update the binder list and show it.
     *
     * @param binders list of binder
     */
    void showBinderList(List<UserEntity2> binders);

    /**
     * Update the listView result and show it.
     */
    void showSearchResults(List<UserEntity2> users);

    /**
     * Update list with the reloaded binders.
     *
     * @param binders list of binder
     */
    void setListItems(List<? extends UserEntity2> binders);

    /**
     * Show the member presences.
     *
     * @param members presence info of the members
     */
    void showMembers(Collection<PresenceInteractor.PresenceInfo> members);
}
