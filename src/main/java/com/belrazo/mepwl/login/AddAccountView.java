/*
 * Callbacks the presenter uses to drive the add-account screen: showing errors, updating login
 * options, restarting SSO, token login, and completing after a login, a switch or a passed domain
 * check.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.core.mvp.BaseView;

public interface AddAccountView extends BaseView {
    void showError(String error);

    void showLoginError(int resultCode, boolean foregroundSmsOtp);
    void onFailure(int errCode, String errMsg);

    void updateLoginOptions(boolean enableSso, boolean enablePhone);

    void restartSso();

    void loginWithSsoToken(String domain, String userId, String token);

    void showDomainError(String msg);
    void completeLogin(boolean bindIntegration);

    void completeSwitch(String userName, String userEmail);

    void checkDomainSuccess();
}
