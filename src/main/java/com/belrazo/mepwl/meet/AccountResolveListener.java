/*
 * Handles the user's answer when asked to switch to the account that matches a meeting link's
 * domain. On switch, it hides the progress indicator, shows a switching snackbar on the top
 * activity and starts the switch. On cancel, it ends the flow by passing null to the original
 * callback.
 */
package com.belrazo.mepwl.meet;

import android.app.Activity;
import android.support.design.widget.Snackbar;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.util.ActivityTracker;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;

class AccountResolveListener implements MepClientInternal.AccountSwitchListener {
    final DomainCheckCallback domainCallback;
    final AccountEntity account;

    AccountResolveListener(DomainCheckCallback domainCallback, AccountEntity account) {
        this.domainCallback = domainCallback;
        this.account = account;
    }

    @Override
    public void onSwitched(AccountEntity account) {
        Activity activity = ActivityTracker.getInstance().getTopActivity();
        domainCallback.activity.hideProgress();
        Snackbar snackbar = AccountManager.getInstance().showSwitchingSnackbar(activity);
        // Passing this listener lets AccountSyncCallback reach the activity and call onSwitched
        // again after an error dialog is dismissed.
        AccountManager.getInstance().switchAccountWithMode(account, false,
                new AccountSyncCallback(this, snackbar));
    }

    @Override
    public void onCancel() {
        domainCallback.activity.hideProgress();
        domainCallback.callback.onCompleted(null);
    }
}
