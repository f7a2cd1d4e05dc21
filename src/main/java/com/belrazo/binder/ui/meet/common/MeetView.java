package com.belrazo.binder.ui.meet.common;

import android.os.Bundle;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.sdk.meet.model.Meet;

/**
 * Results the presenter reports to the join screen. Meets end in onJoinSucceeded, audio calls in
 * onMeetJoined with a call bundle.
 */
public interface MeetView extends BaseView {

    void showJoinError(int errorCode, String errorMessage);
    void showAlert(String alert);
    void onJoinSucceeded(String meetId);
    void onMeetEnded();
    void onMeetJoined(Meet meet, Bundle bundle);
}
