/*
 * Second stage of email login: after a successful group refresh it links with the task's email,
 * password, token and keep-signed-in flag. A refresh failure skips linking and reports login error
 * 3000.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MepClientInternal;

class LoginTaskCallback implements Callback<GroupEntity> {

    final LoginTask task;

    public LoginTaskCallback(LoginTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(GroupEntity groupEntity) {
        MepClientInternal.linkWithEmail(task.email, task.password, task.token, task.keepSignedIn, task.callback);
    }

    @Override
    public void onError(int errorCode, String message) {
        // Reads the presenter's view field directly; it is null after detachView, so nothing is
        // shown.
        if (task.presenter.view != null) {
            task.presenter.view.hideProgress();
            task.presenter.view.showLoginError(3000, false);
        }
    }
}
