package com.belrazo.mepwl;

import android.app.Activity;

import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.ui.util.ActivityTask;

/**
 * Task that, once an Activity is supplied, shows the account session-expired dialog for meet
 * through the application that owns the timeout dialogs. The last argument is always null.
 */
class MeetStartCallback extends ActivityTask {

    final MepApplication owner;
    final AccountEntity meet;

    MeetStartCallback(MepApplication owner, AccountEntity accountEntity) {
        this.owner = owner;
        this.meet = accountEntity;
    }

    @Override
    public void execute(Activity activity) {
        owner.showAccountSessionExpiredDialog(activity, meet, null);
    }

}
