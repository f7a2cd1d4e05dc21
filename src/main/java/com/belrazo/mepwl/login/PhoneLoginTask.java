/*
 * Holds the credential-login inputs until the ConnectionHelper delivers a result. It then
 * refreshes the group and hands itself to PhoneLoginCallback, which reads these fields to link by
 * phone number.
 */
package com.belrazo.mepwl.login;

import com.belrazo.core.SessionManager;
import com.belrazo.mepsdk.domain.ResultHandler;
import com.belrazo.sdk.common.ApiCallback;

class PhoneLoginTask extends ResultHandler<String, Void> {

    final LoginPresenterImpl presenter;
    final String phoneNumber;
    /**
     * Holds the password that loginWithCredentials passes in, and PhoneLoginCallback sends it as
     * the code.
     */
    final String code;
    final String token;
    final boolean keepSignedIn;
    final ApiCallback callback;

    public PhoneLoginTask(LoginPresenterImpl presenter, Void aVoid, String phoneNumber, String code, String token, boolean keepSignedIn, ApiCallback callback) {
        super(aVoid);
        this.presenter = presenter;
        this.phoneNumber = phoneNumber;
        this.code = code;
        this.token = token;
        this.keepSignedIn = keepSignedIn;
        this.callback = callback;
    }

    @Override
    public void onResult(String result) {
        // The result string is unused; its arrival only starts the refresh.
        SessionManager.getInstance().getGroupManager().refreshGroup(new PhoneLoginCallback(this));
    }

}
