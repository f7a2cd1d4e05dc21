package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * Tells where the verification code went, or why it could not be sent.
 */
interface ForgotPasswordView extends BaseView {
    void showVerificationCodeSent(String destination, boolean byPhone);

    void showError(int errorCode);
}
