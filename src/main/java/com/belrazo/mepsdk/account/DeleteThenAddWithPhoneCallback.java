/*
 * Phone-or-email version of DeleteThenAddCallback. After the delete of a LOGGED_OUT entry, whether
 * it succeeded or not, it calls internalAddAccountWithPhone with all the arguments kept by parent.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.interactor.Callback;

class DeleteThenAddWithPhoneCallback implements Callback<Void> {
    final AddAccountWithPhoneCallback parent;

    DeleteThenAddWithPhoneCallback(AddAccountWithPhoneCallback parent) {
        this.parent = parent;
    }
    @Override
    public void onCompleted(Void v) {
        parent.accountManager.internalAddAccountWithPhone(parent.domain, parent.accountId, parent.userId, parent.isPhoneNumber, parent.callback);
    }

    @Override
    public void onError(int errorCode, String message) {
        parent.accountManager.internalAddAccountWithPhone(parent.domain, parent.accountId, parent.userId, parent.isPhoneNumber, parent.callback);
    }
}
