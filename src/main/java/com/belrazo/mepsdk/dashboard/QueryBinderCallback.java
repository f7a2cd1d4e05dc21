/*
 * Final step of the relation call chain. The fetched binder and the relation kept in
 * ConfirmRelationCallback go to the presenter's doStartAudioCall(). A failed lookup shows the
 * no-network state and hides progress if a view is attached.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class QueryBinderCallback implements Callback<UserBinder> {
    final ConfirmRelationCallback confirmCallback;

    QueryBinderCallback(ConfirmRelationCallback confirmCallback) {
        this.confirmCallback = confirmCallback;

    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.d(DashboardPresenter2.TAG, "queryBinder() onCompleted, userBinder={}", userBinder);
        confirmCallback.presenter.doStartAudioCall(userBinder, confirmCallback.relation);
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w(DashboardPresenter2.TAG, "queryBinder() onError, errorCode={}, message={}", errorCode, message);
        if (confirmCallback.presenter.view != null) {
            confirmCallback.presenter.view.showNoNetwork();
            confirmCallback.presenter.view.hideProgress();
        }
    }
}
