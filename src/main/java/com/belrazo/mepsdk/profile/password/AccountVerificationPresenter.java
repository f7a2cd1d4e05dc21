/*
 * Contract for a presenter that sends an account verification code and reports whether
 * verification is required.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.common.mvp.Presenter;

public interface AccountVerificationPresenter extends Presenter<AccountVerificationView, Void> {
    void sendVerificationCode(String account);

    void onVerificationSent();

    boolean isVerificationRequired();
}
