/*
 * Last step of an add: once the new account's org query finishes, it hands the account to the
 * original callback through parent.callback, on success and on failure alike. A failed org query
 * therefore never fails the add.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;

class AddAccountActiveCallback implements Callback<Void> {
    final AddAccountCallback parent;
    final AccountEntity account;


    AddAccountActiveCallback(AddAccountCallback parent, AccountEntity account) {
        this.parent = parent;
        this.account = account;
    }
    @Override
    public void onCompleted(Void v) {
        if (parent.callback != null) {
            parent.callback.onCompleted(account);
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        if (parent.callback != null) {
            parent.callback.onCompleted(account);
        }
    }
}
