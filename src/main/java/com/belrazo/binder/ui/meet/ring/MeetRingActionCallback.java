/*
 * Completes an accept or decline action from the ring screen: success and failure are handled the
 * same way, hiding the shared progress indicator and telling the activity the action on the tapped
 * view is done.
 */
package com.belrazo.binder.ui.meet.ring;

import android.view.View;

import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;

class MeetRingActionCallback implements MeetCallback<Void> {

    final MeetRingActivity activity;
    final View view;

    MeetRingActionCallback(MeetRingActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public void onCompleted(Void result) {
        ProgressHelper.hide();
        activity.onActionDone(view);
    }

    @Override
    public void onFailed(MeetError error) {
        ProgressHelper.hide();
        activity.onActionDone(view);
    }
}
