/*
 * Decides, once the org group has loaded, whether SignUpFragment submits sign-up at once or first
 * shows the terms dialog. On success the loaded group's hide-terms flag decides; on error the flag
 * of the organization cached in SessionManager decides instead, so both paths always end in one of
 * the two fragment calls.
 */
package com.belrazo.mepwl.reset;

import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.core.SessionManager;

class LoginCheckCallback implements Callback<GroupEntity> {
    final SignUpFragment session;

    LoginCheckCallback(SignUpFragment session) {
        this.session = session;
    }

    @Override
    public void onCompleted(GroupEntity group) {
        if (group.isHideTermsPolicy()) {
            session.submitSignUp();
        } else {
            session.showTermsDialog();
        }
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        if (SessionManager.getInstance().getGroupManager().getOrganization().isHideTermsPolicy()) {
            session.submitSignUp();
        } else {
            session.showTermsDialog();
        }

    }
}
