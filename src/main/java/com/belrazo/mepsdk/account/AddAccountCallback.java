/*
 * Receives the interactor's add result. On success it clears the domain's timeout flag and stamps
 * its last-active time before querying the org, and AddAccountActiveCallback then completes
 * callback with the account. On failure the error goes straight to callback, which may be null.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class AddAccountCallback implements Callback<AccountEntity> {
    final Callback callback;

    AddAccountCallback(AccountManager accountManager, Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d(AccountManager.TAG, "addAccount() onCompleted");

        AccountManager.removeSessionTimeout(account.getDomain());
        AccountManager.setLastActiveTimestamp(account.getDomain(), System.currentTimeMillis());

        account.queryOrgByAccount(new AddAccountActiveCallback(this, account));
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        Log.e(AccountManager.TAG, "addAccount() onError, errorCode={}, message={}", errorCode, errorMsg);

        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
