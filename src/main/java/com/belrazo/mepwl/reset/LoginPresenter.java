/*
 * Contract for the presenter behind the reset package's sign-up and login screens. A view is
 * attached first, then action methods start requests whose outcomes arrive through LoginView. The
 * boolean and name queries answer from the presenter's cached org group or its current login mode.
 */
package com.belrazo.mepwl.reset;

import com.belrazo.binder.common.mvp.Presenter;

/**
 * Drives the sign-up and login steps. initialize takes no argument and refreshes the org group.
 */
public interface LoginPresenter extends Presenter<LoginView, Void> {
    boolean isUnrestricted();

    void registerUser(String firstName, String lastName,
                      String displayName, String countryCode, String phoneNumber);

    void loginWithEmail(String email);

    boolean hasPendingInvite();

    boolean hasActiveSubscription();

    void fetchBinderInfo(String code);

    boolean hasCompletedProfile();

    boolean isPhoneLogin();

    void setEmail(String email);

    void joinWithInvite(String phone, String lastName, String displayName, String firstName, String region);

    String getUserName();

    void loginWithPhone(String email);

    void registerWithInvite(String phone, String lastName,
                            String displayName, String countryCode, String firstName, String region);

    void retryVerification();

    /**
     * Looks up the account for userKey in the current mode and reports the result to the view.
     */
    void checkAccount(String userKey);
}
