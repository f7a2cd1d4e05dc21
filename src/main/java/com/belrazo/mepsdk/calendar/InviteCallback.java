/*
 * Ends the invite step after a meet is created. Success and failure both hide the view's progress
 * when a view is attached, and a failure also logs the error and passes its code to
 * CurrentSession.handleMeetError.
 */
package com.belrazo.mepsdk.calendar;

import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.util.Log;

class InviteCallback implements MeetCallback<Void> {
    final MeetCreationCallback creationCallback;

    InviteCallback(MeetCreationCallback callback) {
        this.creationCallback = callback;
    }

    @Override
    public void onCompleted(Void result) {
        // The view is read through the presenter at callback time, so a detached view is skipped.
        if (creationCallback.presenter.view != null) {
            creationCallback.presenter.view.hideProgress();
        }
    }

    @Override
    public void onFailed(MeetError error) {
        if (creationCallback.presenter.view != null) {
            creationCallback.presenter.view.hideProgress();
        }
        Log.e(CallNowPresenterImpl.TAG, "onError called with: errorCode = {}, message = {}", error.getCode(), error.getMessage());
        CurrentSession.handleMeetError(error.getCode());
    }
}
