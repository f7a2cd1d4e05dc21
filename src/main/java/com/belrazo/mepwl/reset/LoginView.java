/*
 * Screen contract that LoginPresenterImpl drives: progress, error variants, retry scheduling,
 * verification steps, login results, and an activity for dialogs.
 */
package com.belrazo.mepwl.reset;

import android.app.Activity;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Contact;
import com.belrazo.isdk.json.JsonData;

public interface LoginView extends BaseView {
    void showBinder(JsonData binderInfo);

    void setPhoneLogin(boolean email);

    void showLimitReached();

    void showUserDialog(Contact contact);

    void showSignInOptions();

    void setProgress(int progress);

    void showDuplicateAccount(String email, String phone);

    void showError();

    void showAccountLocked();

    void showServerBusy();

    /**
     * The presenter passes a runnable that reruns the failed operation.
     */
    void retryAfterDelay(Runnable runnable);

    void hideVerificationDialog();

    void showPhoneVerification();

    /**
     * Receives true after an account is added and switched, and false after a direct link.
     */
    void setLoggedIn(boolean otherAccount);

    void onCancelled();

    void showVerifyEmail();

    void onSubmitSuccess();

    Activity getActivity();
}
