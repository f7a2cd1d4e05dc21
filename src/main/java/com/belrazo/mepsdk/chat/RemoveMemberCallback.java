/*
 * Follows a removeMember call from setMember. On success it logs and, when the board requires an
 * owner delegate, fetches owner capabilities through the presenter's interactor and passes them to
 * OwnerCapCallback. On failure it logs and, if a view is attached, shows a confirm dialog whose
 * retry listener calls setMember with the same member.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.BinderUtils;
import com.belrazo.util.Log;

class RemoveMemberCallback implements Callback<Void> {
    final ChatInfoPresenter presenter;

    final Member member;

    RemoveMemberCallback(ChatInfoPresenter presenter, Member member) {
        this.presenter = presenter;
        this.member = member;
    }

    @Override
    public void onCompleted(Void ret) {
        Log.i(ChatInfoPresenter.TAG, "removeMember: completed");
        if (BinderUtils.isOwnerDelegateRequired(presenter.board)) {
            presenter.chatInteractor.fetchOwnerCapabilities(new OwnerCapCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(ChatInfoPresenter.TAG, "removeMember: errorCode={}, message={}", errorCode, errorMsg);
        if (presenter.view != null) {
            presenter.view.showConfirmDialog(errorCode,
                    new RemoveMemberRetryListener(this));
        }
    }
}
