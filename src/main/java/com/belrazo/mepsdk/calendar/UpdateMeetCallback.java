/*
 * Second step of setting a meet topic: once the meet's binder comes back from the query, it
 * updates that meet with the topic held by MeetCreationCallback and leaves the other fields null,
 * zero or false.
 */
package com.belrazo.mepsdk.calendar;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;

class UpdateMeetCallback implements Callback<UserBinder> {
    final MeetCreationCallback creationCallback;

    UpdateMeetCallback(MeetCreationCallback callback) {
        this.creationCallback = callback;
    }

    @Override
    public void onCompleted(UserBinder b) {
        // Skipped after cleanup has nulled meetInteractor, or when the topic is empty. Query
        // errors are ignored.
        if (creationCallback.presenter.meetInteractor != null && !TextUtils.isEmpty(creationCallback.topic)) {
            creationCallback.presenter.meetInteractor.updateMeet(b, null, creationCallback.topic, 0L, 0L, null, null, false, null, null, false, false, false, false, new UpdateMeetResultCallback(this));
        }
    }

    @Override
    public void onError(int errorCode, String message) {

    }
}
