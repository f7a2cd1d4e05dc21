/*
 * Presenter for the send-reset-link screen: loads a domain, submits an email or phone reset,
 * reports input options.
 */
package com.belrazo.mepwl.password;

import com.belrazo.binder.common.mvp.Presenter;

interface ForgotPasswordPresenter extends Presenter<ForgotPasswordView, Void> {
    void loadDomain(String domain);

    void submitReset(String domain, String email, String phoneNumber);

    boolean isSwitchAvailable();

    boolean isPhoneNumberPreferred();
}
