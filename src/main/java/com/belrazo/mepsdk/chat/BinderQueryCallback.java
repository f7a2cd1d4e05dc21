/*
 * Final step of the local-board sync chain: once the synced binder is fetched, it posts a
 * MeetActionEvent on the default EventBus carrying the pending action, the presenter's board id
 * and the fetched binder. On failure it tells the presenter's view that the call failed.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.common.event.MeetActionEvent;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

class BinderQueryCallback implements Callback<UserBinder> {
    final LocalBoardSyncCallback outer;

    BinderQueryCallback(LocalBoardSyncCallback outer) {
        this.outer = outer;
    }

    @Override
    public void onCompleted(UserBinder binder) {
        Log.i(ChatPresenter.TAG, "queryBinder: success");
        // dispatch event
        MeetActionEvent event2 = new MeetActionEvent(
                outer.action,
                outer.presenter.binderObject.getObjectId(),
                binder);
        EventBus.getDefault().post(event2);
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(ChatPresenter.TAG, "queryBinder: errorCode={}, message={}", errorCode, errorMessage);
        // show error
        if (outer.presenter.view != null) {
            outer.presenter.view.onCallError();
        }
    }
}
