/*
 * Callbacks through which a presenter drives the meet control screen: state setters, panel and
 * dialog toggles, and meet, participant, recording and error events. It extends MvpView and
 * ViewEvents.Listener, so one object serves both. Only setChatBadge declares a checked exception,
 * MeetControlException.
 */
package com.belrazo.binder.ui.meet;

import android.graphics.RectF;

import com.belrazo.binder.base.mvp.MvpView;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.annotation.model.AnnotationElement;
import com.belrazo.binder.ui.util.ViewEvents;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.sdk2.meet.model.CallState;

public interface MeetControlView extends MvpView, ViewEvents.Listener {

    void showErrorDialog(int errCode, String errMsg);

    void showSwitchCamera();

    void setVideoVisible(boolean visible);

    void hideLoading();

    void showLoading();

    void hideControlsPanel();

    void showJoinMessage(String sessionKey, String joinUrl);

    void showSettingsPanel();

    void clearAnnotations();

    void showTitle(String title);

    void setRecording(boolean recording);

    void hideWaitingRoom();

    void showCount(String title, int participants);

    void onError(int errCode, String errMsg);

    void setStatus(String status);

    void setScreenShareEnabled(boolean enabled);

    void drawAnnotation(RectF ratioRect, AnnotationElement annotation, boolean eraserMode);

    void onEndWithError(int errCode, String errMsg);

    void showWaitingRoom();

    void onSessionEnd();

    void updateControls(boolean isAudioOn, boolean isVideoOn);

    void setRecordingTime(int seconds);

    void setShareEnabled(boolean enabled);

    /**
     * In MeetControlFragment this and refresh run the same code.
     */
    void refreshView();

    void refreshParticipants();

    void onFinish();

    void hideChat();

    void onSessionError(int errCode, String errMsg);

    void onBinderLoaded(UserBinder binder, Folder folder);

    void showPermissionPrompt();

    void onViewportChanged(boolean visible, RectF rectF);

    void onJoinFailed(MeetError meetError);

    void setParticipantsVisible(boolean visible);

    void onParticipantLeft(MeetRecording message);

    void onEvent(Object event);

    void onPermissionDenied();

    void setToolbarState(boolean isAudioOn, boolean isVideoOn, boolean isMyShared);

    void showAudioPanel();

    void showOrgName(String orgName);

    void showShareMenu();

    void showLoadingDialog();

    void onBackPressed();

    void onCallStateChanged(CallState state);

    void onMeetResumed();

    void setAudioMuted(boolean muted);

    void onMeetClosed();

    void onMeetCleared();

    /**
     * In MeetControlFragment this closes the screen when the meet has not started; otherwise it
     * updates the controls and the participant list.
     */
    void refresh();

    void setChatEnabled(boolean enabled);

    void onMeetJoined();

    /**
     * MeetControlFragment finishes its activity here, and several end and error callbacks route to
     * it.
     */
    void onMeetEnded();

    /**
     * Callers must catch MeetControlException; an implementation may declare none, as
     * MeetControlFragment does.
     */
    void setChatBadge(int numberOfContents) throws MeetControlException;

    void setOrgId(String orgId);

    void setRecordingState(MeetSession.SessionStatus state);

    void onParticipantJoined(MeetRecording message);

    void onUserJoinFailed(MeetError meetError);

    void onCustomEvent(Object event);

    void onCallEnded();

    void onRecordingStarted();

    void onLeaveFailed(MeetError meetError);

    void onCameraSwitched();

    void setParticipantCount(int count);

    void onPermissionGranted();

    void showChat();

    void onRecordingStopped();

    void showParticipants();

    void onWarning(int errCode, String errMsg);

    void onScreenShareStopped();

    /**
     * Checked exception carrying only a message; it is the one thrown by setChatBadge.
     */
    class MeetControlException extends Exception {
        public MeetControlException(String message) {
            super(message);
        }
    }

}
