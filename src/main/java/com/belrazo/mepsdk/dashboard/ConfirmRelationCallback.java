/*
 * Continues a call to a relation that had no binder: once the internal channel is created, its
 * binder is fetched and QueryBinderCallback goes on to start the call. If channel creation fails,
 * an attached view shows the no-network state and hides progress.
 */
package com.belrazo.mepsdk.dashboard;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

class ConfirmRelationCallback implements Callback<String> {
    final DashboardPresenter2 presenter;
    final UserRelation relation;

    ConfirmRelationCallback(DashboardPresenter2 presenter, UserRelation relation) {
        this.presenter = presenter;
        this.relation = relation;
    }

    @Override
    public void onCompleted(String binderId) {
        Log.d(DashboardPresenter2.TAG, "confirmRelation: onCompleted binderId = {}", binderId);

        // QueryBinderCallback reads presenter and relation back from this object, so both must
        // stay set for the whole chain.
        InteractorFactory.getInstance().makeUserBindersInteractor().getBinder(binderId, new QueryBinderCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.w(DashboardPresenter2.TAG, "confirmRelation: errorCode = {}, message = {}", errorCode, message);
        if (presenter.view != null) {
            presenter.view.showNoNetwork();
            presenter.view.hideProgress();
        }
    }
}
