/*
 * Runs the add after a LOGGED_OUT entry has been deleted, reading domain, orgId and callback from
 * parent. A failed delete does not stop the add.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.interactor.Callback;

class DeleteThenAddCallback implements Callback<Void> {
    final AddAccountStatusCallback parent;

    DeleteThenAddCallback(AddAccountStatusCallback parent) {
        this.parent = parent;
    }
    @Override
    public void onCompleted(Void v) {
        parent.accountManager.internalAddAccount(parent.domain, parent.orgId, parent.callback);
    }

    @Override
    public void onError(int errorCode, String message) {
        parent.accountManager.internalAddAccount(parent.domain, parent.orgId, parent.callback);
    }
}
