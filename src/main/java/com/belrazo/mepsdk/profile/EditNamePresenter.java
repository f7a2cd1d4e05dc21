/*
 * Sends a name update for one user through OrgMemberInteractor and reports the outcome to an
 * ActionStateView. initialize must run before updateTag because it creates the interactor and
 * stores the user whose id is sent. cleanup drops the view, so a result arriving later is ignored
 * by the null checks in the callback.
 */
package com.belrazo.mepsdk.profile;

import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.OrgMemberInteractor;

public class EditNamePresenter implements TagEditorPresenter {
    private ActionStateView view;
    private OrgMemberInteractor interactor;
    private UserEntity2 userObject;

    @Override
    public void attachView(ActionStateView view) {
        this.view = view;
    }

    @Override
    public void detachView() {
    }

    @Override
    public void cleanup() {
        view = null;
        if (interactor != null) {
            interactor.cleanup();
        }
    }

    @Override
    public void updateTag(String firstName, String lastName) {
        // Success reports true and any error code reports false; the error code and message are
        // not passed on.
        interactor.updateGroupMember(userObject.getUserId(), firstName, lastName, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (view != null) {
                    view.setSaveButtonEnabled(true);
                }
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if (view != null) {
                    view.setSaveButtonEnabled(false);
                }
            }
        });
    }

    @Override
    public void initialize(UserEntity2 user) {
        userObject = user;
        interactor = new OrgMemberInteractor();
    }
}
