/*
 * Reports the result of resending a social invitation from onAvatarClicked. Success shows the
 * conversation with true. Failure shows it with false plus a confirm dialog whose retry listener
 * calls onAvatarClicked again with the same view. Both paths skip the UI while the view is
 * detached.
 */
package com.belrazo.mepsdk.chat;

import android.view.View;

import com.belrazo.binder.model.interactor.Callback;

class ContactClickCallback implements Callback<Void> {

    final ChatInfoPresenter presenter;

    final View view;

    ContactClickCallback(ChatInfoPresenter presenter, View view) {
        this.presenter = presenter;
        this.view = view;
    }

    @Override
    public void onCompleted(Void aVoid) {
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, true);
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (presenter.view != null) {
            presenter.view.showConversation(presenter.binder, false);
            presenter.view.showConfirmDialog(errorCode,
                    new ContactClickRetryListener(this));
        }
    }
}
