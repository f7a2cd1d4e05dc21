/*
 * Handles the owner capabilities fetched after a member removal. When the map holds
 * has_board_owner_delegate as true and a view is attached, the view is told that the members
 * changed. A missing key, a false value or an error does nothing.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import java.util.Map;

class OwnerCapCallback implements Callback<Map<String, Object>> {

    final RemoveMemberCallback callback;

    OwnerCapCallback(RemoveMemberCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(Map<String, Object> caps) {
        if (caps.containsKey("has_board_owner_delegate")) {
            boolean on = (Boolean) caps.get("has_board_owner_delegate");
            Log.i(ChatInfoPresenter.TAG, "fetchOwnerCap: value={}", on);
            if (callback.presenter.view != null && on) {
                callback.presenter.view.notifyMembersChanged();
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {

    }
}
