/*
 * Contract for the presenter behind the add-account form: logins by domain, phone, email or
 * credentials, account status checks, login preparation, and logoutAndSwitch, whose callback
 * reports how a forced logout and switch ended.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.mepsdk.account.AccountManager;

public interface AddAccountPresenter extends Presenter<AddAccountView, String> {
    void loginWithDomain(String domain, String username, String password, String phone, boolean isPhoneLogin, boolean bindIntegration);

    void loginWithPhone(String domain, String phone, String token, boolean user_phone_mode);

    void loginWithEmail(String email);

    void logoutAndSwitch(String domain, AccountManager.AccountActionCallback callback);

    void loginWithCredentials(String domain, String username, String email, String phone, boolean userPhoneMode);

    boolean isPhoneLoginEnabled();

    void checkAccountStatus(String portalDomain);

    void prepareLogin(String portalDomain);

}
