/*
 * Keeps the org that decides the reset form's input mode, then sends the reset request by phone or
 * by e-mail. The org starts as the session's current organization. The `loadDomain` method
 * replaces it with the domain's org and pushes the new mode to the view. The `submitReset` method
 * picks the channel by whether an e-mail was given, and it reports back the address that was used.
 */
package com.belrazo.mepwl.password;

import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.model.entity.GroupEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.UserInteractor;
import com.belrazo.core.SessionManager;
import com.belrazo.sdk.common.impl.InteractorFactory;

/**
 * Sends the code that resets a password (role 2, reset_password) to an e-mail address or a phone
 * number; the org of the domain tells whether phone numbers are offered.
 */
class ForgotPasswordPresenterImpl extends BasePresenter<ForgotPasswordView, Void> implements ForgotPasswordPresenter {
    private final UserInteractor interactor = InteractorFactory.getInstance().makeLoginInteractor();
    /**
     * Starting from the session's organization lets the mode queries answer before `loadDomain`
     * returns.
     */
    private GroupEntity group = SessionManager.getInstance().getGroupManager().getOrganization();

    @Override
    public void loadDomain(String domain) {
        SessionManager.getInstance().getGroupManager().retrieveGroup(domain, true, new Callback<GroupEntity>() {
            @Override
            public void onCompleted(GroupEntity result) {
                group = result;
                if (view != null) {
                    view.updateInputMode(isSwitchAvailable(), isPhoneNumberPreferred());
                }
            }

            // On an error the earlier org and input mode stay.
            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    @Override
    public void submitReset(String domain, String email, String phoneNumber) {
        // Only a null e-mail selects the phone path; an empty e-mail string still goes by e-mail.
        boolean isPhoneNumber = email == null;
        showProgress();
        Callback<Void> callback = new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                hideProgress();
                if (view != null) {
                    // The view gets the address that was used. For example, a null e-mail with
                    // phone "+15550100" gives ("+15550100", true).
                    view.onResetRequested(domain, isPhoneNumber ? phoneNumber : email, isPhoneNumber);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                hideProgress();
                if (view != null) {
                    view.showError(errorCode, message);
                }
            }
        };
        if (isPhoneNumber) {
            // A phone number goes through `setUserLevel` and an e-mail through `setUserRole`; both
            // get the same 2 and the same callback.
            interactor.setUserLevel(domain, phoneNumber, null, 2, callback);
        } else {
            interactor.setUserRole(domain, email, null, 2, callback);
        }
    }

    @Override
    public boolean isSwitchAvailable() {
        return group.isPhoneNumberSignUpEnabled();
    }

    @Override
    public boolean isPhoneNumberPreferred() {
        return group.isPrimarySignUpPhone();
    }
}
