/*
 * Receives the result of the group-status check that HandleJoinMeetActivity.verifyAndProceed
 * starts. On a tablet with a logged-in user and a domain account, it looks up a stored account for
 * the link's domain. It then either switches to that account through AccountResolveListener or
 * routes to login or onboarding. Every other success hides the progress indicator and returns to
 * the caller's callback, and a failed check shows the page-not-found dialog.
 */
package com.belrazo.mepwl.meet;

import android.content.Intent;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MeetSdk;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.account.AccountManager;
import com.belrazo.util.Log;

class DomainCheckCallback implements Callback<Void> {
    final HandleJoinMeetActivity activity;
    final boolean isTablet;
    final Callback callback;

    DomainCheckCallback(HandleJoinMeetActivity activity, boolean isTablet, Callback callback) {
        this.activity = activity;
        this.isTablet = isTablet;
        this.callback = callback;
    }

    @Override
    public void onCompleted(Void result) {
        if (isTablet && MeetSdk.isLoggedIn() && activity.presenter.isDomainAccount(activity.domain)) {
            AccountEntity account = AccountManager.getInstance().findAccountByDomain(activity.domain);
            Log.d("HandleJoinMeetActivity", "Query domain[{}], account={}", activity.domain, account);
            // With no stored account for this domain, the join intent is handed to routeToNextTask
            // so the link is opened again after login or onboarding.
            if (account != null) {
                MepClientInternal.switchAccountSafely(activity, account, new AccountResolveListener(this, account));
            } else {
                Intent nextIntent = activity.copyIntentWithoutDialog();
                activity.routeToNextTask(activity, activity.domain, nextIntent);
            }
        } else {
            activity.hideProgress();
            callback.onCompleted(null);
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        activity.hideProgress();
        activity.showPageNotFoundDialog();
    }
}
