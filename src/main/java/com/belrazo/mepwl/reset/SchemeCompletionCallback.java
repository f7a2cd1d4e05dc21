/*
 * Finishes a link flow for SignUpFragment. On success it opens onboarding through the app link
 * with the fragment's domain and the stored base domain, binder id and access token; on failure
 * the fragment shows its error.
 */
package com.belrazo.mepwl.reset;

import com.belrazo.mepwl.integration.MoxoSchemeActivity;
import com.belrazo.sdk.common.ApiCallback;

class SchemeCompletionCallback implements ApiCallback<Void> {
    final String baseDomain;
    final String binderId;
    final String accessToken;
    final SignUpFragment session;

    SchemeCompletionCallback(SignUpFragment session, String baseDomain, String binderId, String accessToken) {
        this.session = session;
        this.baseDomain = baseDomain;
        this.binderId = binderId;
        this.accessToken = accessToken;
    }

    @Override
    public void onCompleted(Void result) {
        MoxoSchemeActivity.openOnBoardingWithAppLink(session.domain, baseDomain, binderId, accessToken);
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        session.showError();
    }
}
