/*
 * Screen contract the account verification presenter drives: progress, a verification choice for
 * an account and contact, sent, error, not-found, retry and hint states, and navigation to
 * password setup.
 */
package com.belrazo.mepsdk.profile.password;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Contact;

public interface AccountVerificationView extends BaseView {
    void showVerificationProgress();

    void hideVerificationProgress();

    void navigateToSetPassword();

    void showVerificationChoice(String account, Contact user);

    void showVerificationSent();

    void showVerificationError();

    void showAccountNotFound();

    void showErrorCode(int errorCode);

    void showRetry();

    void showVerificationHint();
}
