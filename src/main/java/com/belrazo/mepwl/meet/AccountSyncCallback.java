/*
 * Finishes the account switch started by AccountResolveListener. On success it closes the join
 * activity and queues a NextTaskRunner that carries the activity's intent, with the detection
 * prompt turned off, so the link is handled again under the new account. On error it hides the
 * progress indicator and the snackbar. It then either shows a dialog whose dismissal retries the
 * switch or ends the flow with a null result.
 */
package com.belrazo.mepwl.meet;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.Snackbar;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.ActivityQueue;
import com.belrazo.mepsdk.MepClientInternal;

class AccountSyncCallback implements Callback<Void> {
    final AccountResolveListener resolveListener;
    final Snackbar snackbar;

    AccountSyncCallback(AccountResolveListener resolveListener, Snackbar snackbar) {
        this.resolveListener = resolveListener;
        this.snackbar = snackbar;
    }

    @Override
    public void onCompleted(Void result) {
        HandleJoinMeetActivity activity = resolveListener.domainCallback.activity;
        activity.hideProgress();
        // The intent is taken before finish() so that the queued task can replay it later.
        Intent nextIntent = activity.copyIntentWithoutDialog();
        activity.finish();
        ActivityQueue.getInstance().enqueue(new NextTaskRunner(this, nextIntent));
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        HandleJoinMeetActivity activity = resolveListener.domainCallback.activity;
        activity.hideProgress();
        if (snackbar != null && snackbar.isShown()) {
            snackbar.dismiss();
        }
        // Codes 408 and 2085 each show a dialog whose dismissal calls onSwitched again with the
        // same account, which repeats the switch. Any other code reports null to the caller.
        if (errorCode == 408) {
            Intent intent = activity.copyIntentWithoutDialog();
            MepClientInternal.showSessionExpiredActivityDialog(activity, resolveListener.account, intent, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resolveListener.onSwitched(resolveListener.account);
                }
            });
        } else if (errorCode == 2085) {
            Intent intent = activity.copyIntentWithoutDialog();
            MepClientInternal.showAccountChoiceDialog(activity, resolveListener.account, intent, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    resolveListener.onSwitched(resolveListener.account);
                }
            });
        } else {
            resolveListener.domainCallback.callback.onCompleted(null);
        }
    }
}
