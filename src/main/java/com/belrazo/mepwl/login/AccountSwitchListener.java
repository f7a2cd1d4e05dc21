/*
 * Receives the result of a forced logout and switch, started from the fragment's already-logged-in
 * dialog. Every outcome, including an error, resumes the fragment's domain check through
 * superCheckDomainSuccess. Only a completed switch first sets the fragment's mIsAccountSwitched
 * flag, which the activity reads when it finishes.
 */
package com.belrazo.mepwl.login;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.mepsdk.account.AccountManager;

class AccountSwitchListener implements AccountManager.AccountActionCallback {
    final AddAccountFragment fragment;

    AccountSwitchListener(AddAccountFragment _fragment) {
        this.fragment = _fragment;
    }

    @Override
    public void onSwitched(AccountEntity oldAccount, AccountEntity newAccount) {
        // Set before resuming, so the flag is already true if the resumed flow ends the activity.
        fragment.mIsAccountSwitched = true;
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onNoAccountLeft(AccountEntity oldAccount) {
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onOtherAccountActive(AccountEntity account) {
        fragment.superCheckDomainSuccess();
    }

    @Override
    public void onError(int errorCode, String errorMsg) {
        fragment.superCheckDomainSuccess();
    }
}
