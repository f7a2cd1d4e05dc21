/*
 * Holds the email-login inputs until the ConnectionHelper delivers a result. It then refreshes the
 * group and hands itself to LoginTaskCallback, which reads these fields to link the account.
 */
package com.belrazo.mepwl.login;

import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.domain.ResultHandler;
import com.belrazo.sdk.common.ApiCallback;

class LoginTask extends ResultHandler<String, Void> {

    final LoginPresenterImpl presenter;
    final String email;
    final String password;
    /**
     * Holds the apiUrl that loginWithDomain passes in.
     */
    final String token;
    final boolean keepSignedIn;
    final ApiCallback callback;

    public LoginTask(LoginPresenterImpl presenter, Void aVoid, String email, String password, String token, boolean keepSignedIn, ApiCallback callback) {
        super(aVoid);
        this.presenter = presenter;
        this.email = email;
        this.password = password;
        this.token = token;
        this.keepSignedIn = keepSignedIn;
        this.callback = callback;
    }

    @Override
    public void onResult(String result) {
        // The result string is ignored; only its arrival triggers the group refresh.
        SessionManager.getInstance().getGroupManager().refreshGroup(new LoginTaskCallback(this));
    }

}
