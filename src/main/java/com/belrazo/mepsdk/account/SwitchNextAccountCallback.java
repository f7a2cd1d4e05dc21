package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

/**
 * Receives the first eligible account from queryLoggedInAccount. A non-null result is switched to
 * in offline mode. Null means no other logged-in account exists, reported as onNoAccountLeft for
 * the account being left.
 */
class SwitchNextAccountCallback implements Callback<AccountEntity> {
    final AccountManager accountManager;
    final AccountManager.AccountActionCallback callback;
    final AccountEntity account;


    SwitchNextAccountCallback(AccountManager accountManager, AccountManager.AccountActionCallback callback, AccountEntity account) {
        this.accountManager = accountManager;
        this.callback = callback;
        this.account = account;
    }

    public void onCompleted(AccountEntity nextAccount) {
        Log.d(AccountManager.TAG, "switchToNextAccount() nextAccount={}", nextAccount);

        if (nextAccount != null) {
            accountManager.switchAccount(nextAccount, new SwitchNextAccountResultCallback(this, nextAccount));
        } else {
            if (callback != null) {
                callback.onNoAccountLeft(account);
            }
        }
    }

    public void onError(int errorCode, String errorMsg) {
        Log.e(AccountManager.TAG, "switchToNextAccount: errorCode={}, message={}", errorCode, errorMsg);
        if (callback != null) {
            callback.onError(errorCode, errorMsg);
        }
    }
}
