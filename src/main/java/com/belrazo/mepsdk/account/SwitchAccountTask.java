/*
 * Runs the online part of an account switch under a ProgressTask. It calls
 * AccountManager.completeAccountSwitch for the account and base domain, then closes the progress
 * and passes the result on, unless the user cancelled.
 */
package com.belrazo.mepsdk.account;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.util.ProgressTask;

/**
 * The online end of an account switch, run behind the progress dialog: the terms of the new org
 * are fetched before the caller is told.
 */
class SwitchAccountTask implements ProgressTask.Task {
    private final AccountManager manager;
    private final AccountEntity account;
    private final String baseDomain;
    private final Callback<Void> callback;

    /**
     * The callback may be null; run then only closes the progress.
     */
    SwitchAccountTask(AccountManager manager, AccountEntity account, String baseDomain, Callback<Void> callback) {
        this.manager = manager;
        this.account = account;
        this.baseDomain = baseDomain;
        this.callback = callback;
    }

    @Override
    public void run(final ProgressTask progress) {
        manager.completeAccountSwitch(account, baseDomain, false, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                // The progress is closed on both outcomes before the cancel check. A cancelled
                // switch therefore still clears the dialog while its result is dropped.
                progress.finish();
                if (!progress.isCancelled() && callback != null) {
                    callback.onCompleted(result);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                progress.finish();
                if (!progress.isCancelled() && callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }
}
