/*
 * Continues a link flow for SignUpFragment after an account action. A switched account or another
 * active account opens the link target with false as its last argument, using the fragment's
 * domain and the stored base domain, binder id and access token. No account left opens onboarding
 * through the app link instead, and an error makes the fragment show its error.
 */
package com.belrazo.mepwl.reset;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.mepwl.integration.MoxoSchemeActivity;

class SchemeSignInCallback implements AccountManager.AccountActionCallback {
    final String baseDomain;
    final String binderId;
    final String accessToken;
    final SignUpFragment session;

    SchemeSignInCallback(SignUpFragment session, String baseDomain, String binderId, String accessToken) {
        this.session = session;
        this.baseDomain = baseDomain;
        this.binderId = binderId;
        this.accessToken = accessToken;
    }

    @Override
    public void onSwitched(AccountEntity oldAcc, AccountEntity newAcc) {
        MoxoSchemeActivity.openLinkTarget(session.domain, baseDomain, binderId, accessToken, false);
    }

    @Override
    public void onNoAccountLeft(AccountEntity oldAcc) {
        MoxoSchemeActivity.openOnBoardingWithAppLink(session.domain, baseDomain, binderId, accessToken);
    }

    @Override
    public void onOtherAccountActive(AccountEntity activeAcc) {
        MoxoSchemeActivity.openLinkTarget(session.domain, baseDomain, binderId, accessToken, false);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        session.showError();
    }
}
