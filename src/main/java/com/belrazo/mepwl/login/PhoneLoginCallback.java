/*
 * Second stage of credential login: after a successful group refresh it links with the task's
 * phone number, code, token and keep-signed-in flag. A refresh failure skips linking and reports
 * login error 3000.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MepClientInternal;

class PhoneLoginCallback implements Callback<GroupEntity> {

    final PhoneLoginTask task;

    public PhoneLoginCallback(PhoneLoginTask task) {
        this.task = task;
    }

    @Override
    public void onCompleted(GroupEntity groupEntity) {

        MepClientInternal.linkWithPhoneNumber(task.phoneNumber, task.code, task.token, task.keepSignedIn, task.callback);
    }

    @Override
    public void onError(int errorCode, String message) {
        // The view is null after detachView, in which case the failure is silent.
        if (task.presenter.view != null) {
            task.presenter.view.hideProgress();
            task.presenter.view.showLoginError(3000, false);
        }
    }

}
