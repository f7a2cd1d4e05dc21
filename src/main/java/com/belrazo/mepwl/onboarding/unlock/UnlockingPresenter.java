/*
 * Contract for the unlocking screen's presenter, offering login by access token, by email and
 * password, or by phone number, plus loading the org to show its id.
 */
package com.belrazo.mepwl.onboarding.unlock;

import com.belrazo.binder.common.mvp.Presenter;

public interface UnlockingPresenter extends Presenter<UnlockingView, String> {

    void loginWithAccessToken(String domain, String userId, String accessToken, boolean force);

    void loginWithCredentials(String domain, String email, String password, String region, boolean force, boolean isJoin);

    void loginWithPhoneNumber(String domain, String phoneNumber, String region, String mobileCode, boolean force);

    void fetchOrgId();
}
