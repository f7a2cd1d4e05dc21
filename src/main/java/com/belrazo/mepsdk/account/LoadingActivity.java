/*
 * Passes an account to a progress screen through a static field, switches to it with
 * AccountManager, then opens the home window through MepClientInternal. When the switch fails, the
 * screen just closes.
 */
package com.belrazo.mepsdk.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.belrazo.binder.core.base.BaseActivity;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;

/**
 * Shows progress while the app switches to an account, then opens that account's home window.
 */
public class LoadingActivity extends BaseActivity {

    /**
     * Set by start and read once in onCreate, which clears it. A screen recreated later finds null
     * here and finishes at once.
     */
    private static AccountEntity pending;

    public static void start(Context context, AccountEntity account) {
        pending = account;
        Intent intent = new Intent(context, LoadingActivity.class);
        // A context that is not an activity, such as an application context, needs a new task to
        // start an activity from.
        if (!(context instanceof android.app.Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mep_activity_loading);
        AccountEntity account = pending;
        pending = null;
        if (account == null) {
            finish();
            return;
        }
        if (account.isMyself()) {
            // the app is on this account already (it has just switched to it)
            MepClientInternal.showHome(this);
            finish();
            return;
        }
        AccountManager.getInstance().switchAccount(account, new Callback<Void>() {
            @Override
            public void onCompleted(Void result) {
                MepClientInternal.showHome(LoadingActivity.this);
                finish();
            }

            @Override
            public void onError(int errorCode, String message) {
                // No error is shown here; closing returns to whatever screen started this one.
                finish();
            }
        });
    }
}
