/*
 * Middle step of the local-board sync: BoardSyncService reports the synced board id here, and that
 * board is then fetched through the user-binders interactor. The fetch uses a BinderQueryCallback
 * that carries this object's presenter and pending action. A failed sync tells the presenter's
 * view that the call failed.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.common.event.MeetActionEvent;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

class LocalBoardSyncCallback implements Callback<String> {
    final ChatPresenter presenter;
    final MeetActionEvent.Action action;

    LocalBoardSyncCallback(ChatPresenter presenter, MeetActionEvent.Action action) {
        this.presenter = presenter;
        this.action = action;
    }

    @Override
    public void onCompleted(String boardId) {
        Log.i(ChatPresenter.TAG, "syncLocalBoard: response={}", boardId);
        // query
        InteractorFactory.getInstance().makeUserBindersInteractor().getBinder(boardId, new BinderQueryCallback(this));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatPresenter.TAG, "syncLocalBoard: errorCode={}, message={}", errorCode, errorMessage);
        // show error
        if (presenter.view != null) {
            presenter.view.onCallError();
        }
    }
}
