package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.OrgMember;

/**
 * Sending the signed-in user a verification code to reset the password from the profile.
 */
interface ForgotPasswordContract extends Presenter<ForgotPasswordView, Void> {
    boolean canResetPassword();

    boolean isAccountVerified();

    void fetchVerificationCode(String email, String phoneNum);

    OrgMember getUser();
}
