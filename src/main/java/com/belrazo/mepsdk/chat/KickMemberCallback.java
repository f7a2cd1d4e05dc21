/*
 * Completes the setMemberAsOwner call started by updateMember. Both outcomes hide progress, and a
 * failure also shows a confirm dialog whose retry listener calls updateMember for the same member.
 * The presenter's view must still be attached.
 */
package com.belrazo.mepsdk.chat;

import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.Callback;

class KickMemberCallback implements Callback<Void> {

    final ChatInfoPresenter presenter;

    final Member member;

    KickMemberCallback(ChatInfoPresenter presenter, Member member) {
        this.presenter = presenter;
        this.member = member;
    }

    @Override
    public void onCompleted(Void ret) {
        presenter.view.hideProgress();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        presenter.view.hideProgress();
        presenter.view.showConfirmDialog(errorCode,
                new KickMemberRetryListener(this));
    }
}
