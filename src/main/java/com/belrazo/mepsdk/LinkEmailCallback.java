/*
 * Finishes an email link once linkWithEmail has queried the stored account for the base domain,
 * which it does when DeepLinkUtil.isTablet is true. A LOGGED_OUT account is deleted first, and
 * LinkEmailRetryCallback resumes the link whether or not the delete succeeds. A null account, any
 * other status, or a failed query calls MepClientInternal.linkWithEmailInternal directly with the
 * same stored values.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

final class LinkEmailCallback implements Callback<AccountEntity> {
    /**
     * These fields are package-visible because LinkEmailRetryCallback reads them back to repeat
     * the link. flag carries the presentedToPublic choice.
     */
    final String email;
    final String extra1;
    final String extra2;
    final boolean flag;
    final ApiCallback callback;

    LinkEmailCallback(String email, String extra1, String extra2, boolean presentedToPublic,
                      ApiCallback wrapper) {
        this.email = email;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.flag = presentedToPublic;
        this.callback = wrapper;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d(MepClientInternal.TAG, "linkWithEmail(), account={}, state={}", account,
                (account == null) ? null : account.getStatus());
        // The null check comes first, so the status is read only when an account is present.
        if (account != null && account.getStatus() == AccountEntity.LoginStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(account,
                    new LinkEmailRetryCallback(LinkEmailCallback.this));
        } else {
            MepClientInternal.linkWithEmailInternal(email, extra1, extra2, flag, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.d(MepClientInternal.TAG, "linkWithEmail(), errorCode={}, errorMessage={}", errorCode,
                errorMessage);
        MepClientInternal.linkWithEmailInternal(email, extra1, extra2, flag, callback);
    }
}
