/*
 * Finishes a phone-number link once linkWithPhoneNumber has queried the stored account for the
 * base domain. A LOGGED_OUT account is deleted first, and LinkPhoneNumberRetryCallback resumes the
 * link whatever the delete outcome. A null account, any other status, or a failed query calls
 * MepClientInternal.linkWithPhoneNumberInternal directly.
 */
package com.belrazo.mepsdk;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

final class LinkPhoneNumberCallback implements Callback<AccountEntity> {
    /**
     * These fields are package-visible because LinkPhoneNumberRetryCallback reads them back to
     * repeat the link. flag holds the presentedToPublic choice.
     */
    final String phone;
    final String extra1;
    final String extra2;
    final boolean flag;
    final ApiCallback callback;

    LinkPhoneNumberCallback(String phone, String extra1, String extra2, boolean flag, ApiCallback wrapper) {
        this.phone = phone;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.flag = flag;
        this.callback = wrapper;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d(MepClientInternal.TAG, "linkWithPhoneNumber(), account={}, state={}", account,
                (account == null) ? null : account.getStatus());
        // The status is read only for a present account, so a null result takes the direct-link
        // branch.
        if (account != null && account.getStatus() == AccountEntity.LoginStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(account,
                    new LinkPhoneNumberRetryCallback(LinkPhoneNumberCallback.this));
        } else {
            MepClientInternal.linkWithPhoneNumberInternal(phone, extra1, extra2, flag, callback);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.d(MepClientInternal.TAG, "linkWithPhoneNumber(), errorCode={}, errorMessage={}", errorCode, errorMessage);
        MepClientInternal.linkWithPhoneNumberInternal(phone, extra1, extra2, flag, callback);
    }
}
