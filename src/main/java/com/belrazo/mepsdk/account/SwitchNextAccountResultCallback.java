/*
 * Turns the result of switchAccount to the next account into the AccountActionCallback outcome.
 * Success becomes onSwitched with the account left, taken from parent, and the new one. Any error
 * code, such as 408 or 2085 from switchAccountWithMode, passes through unchanged.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;

class SwitchNextAccountResultCallback implements Callback<Void> {
    final SwitchNextAccountCallback parent;
    final AccountEntity nextAccount;

    SwitchNextAccountResultCallback(SwitchNextAccountCallback parent, AccountEntity nextAccount) {
        this.parent = parent;
        this.nextAccount = nextAccount;
    }

    public void onCompleted(Void v) {
        if (parent.callback != null) {
            parent.callback.onSwitched(parent.account, nextAccount);
        }
    }

    public void onError(int errorCode, String errorMsg) {
        if (parent.callback != null) {
            parent.callback.onError(errorCode, errorMsg);
        }
    }
}
