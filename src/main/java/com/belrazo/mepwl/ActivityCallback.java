/*
 * Deferred task that, once given an Activity, asks the owning application to show its
 * session-expired dialog on that Activity.
 */
package com.belrazo.mepwl;

import android.app.Activity;

import com.belrazo.binder.ui.util.ActivityTask;

class ActivityCallback extends ActivityTask {

    final MepApplication target;

    ActivityCallback(MepApplication target) {
        this.target = target;
    }

    @Override
    public void execute(Activity activity) {
        target.showSessionExpiredDialog(activity);
    }
}
