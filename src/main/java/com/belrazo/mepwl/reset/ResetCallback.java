/*
 * Result handler for a reset API call that keeps the presenter and login details: success logs in
 * with them through performLogin, and failure shows the view's error.
 */
package com.belrazo.mepwl.reset;

import com.belrazo.sdk.common.ApiCallback;

class ResetCallback implements ApiCallback<Void> {
    ResetCallback(LoginPresenterImpl presenter, String domainName, boolean phoneNumber, String code,
                  String accountName) {
        owner = presenter;
        domain = domainName;
        isPhoneNumber = phoneNumber;
        verificationCode = code;
        account = accountName;
    }

    final LoginPresenterImpl owner;
    final String domain;
    final boolean isPhoneNumber;
    final String verificationCode;
    final String account;

    @Override
    public void onCompleted(Void v) {
        owner.performLogin(domain, isPhoneNumber, verificationCode, account);
    }

    @Override
    public void onError(int code, String errorMessage) {
        // The error is dropped when the presenter has no view attached.
        if (null == owner.view) {
            return;
        }
        owner.view.showError();
    }
}
