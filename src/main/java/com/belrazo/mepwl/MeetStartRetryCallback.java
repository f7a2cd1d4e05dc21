package com.belrazo.mepwl;

import android.app.Activity;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.util.ActivityTask;

/**
 * Runs against a supplied Activity and shows the account session-expired dialog for meet through
 * the owning application, always passing null as the third argument.
 */
class MeetStartRetryCallback extends ActivityTask {

    final MepApplication owner;
    final AccountEntity meet;

    MeetStartRetryCallback(MepApplication owner, AccountEntity accountEntity) {
        this.owner = owner;
        this.meet = accountEntity;
    }

    @Override
    public void execute(Activity activity) {
        owner.showAccountSessionExpiredDialog(activity, meet, null);
    }
}
