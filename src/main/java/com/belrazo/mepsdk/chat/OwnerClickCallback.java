/*
 * Reports the result of confirmRelation from onAvatarClicked. Success shows the conversation with
 * true. Failure shows it with false plus a confirm dialog whose retry listener reruns
 * onAvatarClicked. A detached view skips all of this.
 */
package com.belrazo.mepsdk.chat;

import android.view.View;

import com.belrazo.binder.model.interactor.Callback;

class OwnerClickCallback implements Callback<String> {

    final ChatInfoPresenter presenter;

    final View view;

    OwnerClickCallback(ChatInfoPresenter presenter, View view) {
        this.presenter = presenter;
        this.view = view;
    }

    @Override
    public void onCompleted(String result) {
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, true);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, false);
            presenter.view.showConfirmDialog(errorCode,
                    new OwnerClickRetryListener(this));
        }
    }
}
