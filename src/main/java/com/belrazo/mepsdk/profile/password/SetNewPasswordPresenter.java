/*
 * Contract for loading password rules for a domain and resetting a password by link token or by
 * account with verification code.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.common.mvp.Presenter;

public interface SetNewPasswordPresenter extends Presenter<SetNewPasswordView, Void> {

    void loadPasswordRules(String domain);

    void resetPasswordWithToken(String domain, String token, String newPassword);

    void resetPasswordWithCode(String domain, String account, boolean isPhoneNum, String verificationCode, String newPassword);
}
