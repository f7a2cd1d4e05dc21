/*
 * Decides how to add an account for a domain that already has an entry, given the status answer
 * from queryAccountStatusByDomain. A LOGGED_OUT entry is deleted first, and DeleteThenAddCallback
 * then does the add. A null answer, any other status or an error adds at once through
 * internalAddAccount. orgId is passed as that call's accountId argument.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class AddAccountStatusCallback implements Callback<AccountEntity> {
    final AccountManager accountManager;
    final String domain;
    final String orgId;
    final Callback<AccountEntity> callback;


    AddAccountStatusCallback(AccountManager accountManager, String domain, String orgId, Callback<AccountEntity> callback) {
        this.accountManager = accountManager;
        this.domain = domain;
        this.orgId = orgId;
        this.callback = callback;
    }

    @Override
    public void onCompleted(AccountEntity account) {
        Log.d(AccountManager.TAG, "queryAccountStatus(), account={}, state={}", account, (account != null) ? account.getStatus() : null);
        if (account != null && account.getStatus() == AccountEntity.LoginStatus.LOGGED_OUT) {
            AccountManager.getInstance().deleteAccount(account, new DeleteThenAddCallback(this));
        } else {
            accountManager.internalAddAccount(domain, orgId, callback);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        accountManager.internalAddAccount(domain, orgId, callback);

    }
}
