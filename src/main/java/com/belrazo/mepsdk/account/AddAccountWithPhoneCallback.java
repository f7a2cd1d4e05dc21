/*
 * Phone-or-email counterpart of AddAccountStatusCallback, working from the status of the domain's
 * existing entry. A LOGGED_OUT entry is deleted before adding, through
 * DeleteThenAddWithPhoneCallback; any other case adds at once with internalAddAccountWithPhone.
 * The fields keep every argument of that call so the deferred add gets them unchanged.
 * isPhoneNumber decides whether accountId is stored as the phone number or as the email.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class AddAccountWithPhoneCallback implements Callback<AccountEntity> {
    final AccountManager accountManager;
    final String domain;
    final String accountId;
    final String userId;
    final boolean isPhoneNumber;
    final Callback<AccountEntity> callback;


    AddAccountWithPhoneCallback(AccountManager accountManager, String domain, String accountId, String userId, boolean isPhoneNumber, Callback<AccountEntity> callback) {
        this.accountManager = accountManager;
        this.domain = domain;
        this.accountId = accountId;
        this.userId = userId;
        this.isPhoneNumber = isPhoneNumber;
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d(AccountManager.TAG, "queryAccountStatus(), account={}, state={}", account, (account != null) ? account.getStatus() : null);
        if (account != null && account.getStatus() == AccountEntity.LoginStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(account, new DeleteThenAddWithPhoneCallback(this));
        } else {
            accountManager.internalAddAccountWithPhone(domain, accountId, userId, isPhoneNumber, callback);
        }
    }

    /**
     * An error from the status query still leads to the add.
     */
    @Override
    public void onError(int errorCode, String message) {
        accountManager.internalAddAccountWithPhone(domain, accountId, userId, isPhoneNumber, callback);
    }
}
