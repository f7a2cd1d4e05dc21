package com.belrazo.mepsdk.chat;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.core.SessionManager;
import com.belrazo.sdk.common.impl.InteractorFactory;

import java.util.Collections;

/**
 * Starts the conversation with a newly added team member: the one already held with the user, or a
 * new one with the user invited directly.
 */
class StartConversationPresenter implements Presenter<StartConversationView, Void> {
    private StartConversationView view;
    private UserRelation userRelation;

    @Override
    public void initialize(Void data) {
    }

    void setUserRelation(UserRelation userRelation) {
        this.userRelation = userRelation;
    }

    @Override
    public void attachView(StartConversationView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        view = null;
    }

    @Override
    public void cleanup() {
    }

    void startConversation(UserRelation relation) {
        UserBinder existing = SessionManager.getInstance().getContactCache().findConversation(relation);
        if (existing != null) {
            if (view != null) {
                view.onConversationStarted(existing);
            }
            return;
        }
        if (view != null) {
            view.showProgress();
        }
        InviteesVO invitees = new InviteesVO();
        invitees.setUserIds(Collections.singletonList(relation.getUserId()));
        InteractorFactory.getInstance().makeUserBindersInteractor().startConversation(invitees, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder binder) {
                if (view != null) {
                    view.hideProgress();
                    view.onConversationStarted(binder);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (view != null) {
                    view.hideProgress();
                    view.showError();
                }
            }
        });
    }
}
