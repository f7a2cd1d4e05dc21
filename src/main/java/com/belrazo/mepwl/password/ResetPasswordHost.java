/*
 * Navigation the hosting activity offers the reset fragments, which check that their activity
 * implements it before calling: code verification, password setup for an account or contact, and
 * contact-us.
 */
package com.belrazo.mepwl.password;

import com.belrazo.binder.model.entity.Contact;

public interface ResetPasswordHost {
    void showPasswordForAccount(String domain, String account, boolean isPhoneNumber,
                                String verificationCode, String inviteCode);

    void showResetPassword(String domain, String account, boolean isPhoneNumber, boolean force);

    void showPasswordForEntity(String domain, Contact contact, boolean isPhoneNumber,
                               String verificationCode);

    void openContactUs(String domain);
}
