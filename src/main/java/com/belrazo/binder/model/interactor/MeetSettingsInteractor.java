/*
 * Declares the operations on a meet's live session and the listeners through which the session
 * reports back. init fixes the roster and presenter listeners; session events go to the
 * InteractorListener and view requests to the Listener, each set by its own setter. The remaining
 * calls either act on the session, with a Callback for the outcome, or read its current state
 * synchronously.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.meetsdk.LiveSession;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.session.MeetSessionCore;

import java.util.List;
import java.util.Map;

/**
 * The live session of a meet as the server keeps it: starting, joining, leaving and ending it, its
 * rosters and roles, its features, recording and settings.
 */
public interface MeetSettingsInteractor {

    /**
     * Called as participants enter, change and leave, each time with the participant concerned.
     */
    interface RosterListener {
        void onRosterEnter(MeetParticipant roster);

        void onRosterUpdate(MeetParticipant roster);

        void onRosterLeft(MeetParticipant roster);
    }

    interface PresenterListener {
        void onPresenterChanged();

        void onPresenterUpdated();
    }

    /**
     * Events of the session itself.
     */
    interface InteractorListener {
        void onSessionKeyReceived(String key);

        void onSessionStarted();

        void onSessionUpdated();

        void onSessionEnded();

        void onSessionExpired();

        void onSessionTimeElapsed(long elapsed);

        void onSessionDisconnected();

        void onSessionReconnected();

        void onReconnectingTimeout();

        void onRecordStateChanged(int state);

        void onComponentStarted(LiveSession.MeetFeature feature);

        void onComponentStopped(LiveSession.MeetFeature feature);
    }

    /**
     * Asked before a participant acts on a shared view; the responder gives the answer.
     */
    interface Listener {
        void onRequest(String viewId, Responder responder);
    }

    /**
     * handle(true) accepts the request and handle(false) refuses it.
     */
    interface Responder {
        void handle(boolean accepted);
    }

    /**
     * Only the roster and presenter listeners are given here; the other two listeners have their
     * own setters.
     */
    void init(BinderSdk sdk, RosterListener rosterListener, PresenterListener presenterListener);

    void setInteractorListener(InteractorListener listener);

    void setListener(Listener listener);

    /**
     * The outcome arrives as a String through the callback rather than as a return value.
     */
    void startMeet(MeetSessionCore.JoinParams params, Callback<String> callback);

    /**
     * A password and a passcode are passed as two separate values.
     */
    void joinMeet(String sessionId, String sessionKey, String password, String passcode, Callback<String> callback);

    /** The name and e-mail a guest joins under (none for a signed-in user, whose account has them). */
    void setGuest(String name, String email);

    /**
     * Leaving, ending, reclaiming the host role and handing over the host or presenter role each
     * report a Boolean through the callback.
     */
    void leaveMeet(Callback<Boolean> callback);

    void endMeet(Callback<Boolean> callback);

    void reclaimHost(Callback<Boolean> callback);

    void setHostTo(MeetParticipant participant, Callback<Boolean> callback);

    void setPresenterTo(MeetParticipant participant, Callback<Boolean> callback);

    /**
     * The getters from here on read state synchronously; only getRecordingUrl below answers
     * through a callback.
     */
    MeetParticipant getMyself();

    List<MeetParticipant> getParticipants();

    MeetParticipant getParticipantByRosterId(String rosterId);

    MeetParticipant getParticipantBySsrc(long ssrc);

    MeetParticipant getHostRoster();

    MeetParticipant getPresenterRoster();

    String getActionRosterId();

    String getSessionId();

    String getSessionKey();

    String getBoardId();

    String getBinderId();

    String getTitle();

    Binder getBinder();

    UserBinder getUserBinder();

    BinderPage getCurrentPage();

    List<FileEntity> getAttachments();

    List<BaseEntity> getBoundFiles();

    /**
     * The recording state is a plain int, the same type onRecordStateChanged delivers.
     */
    int getRecordingState();

    void getRecordingUrl(Callback<String> callback);

    boolean isSessionReady();

    boolean isSessionTerminated();

    boolean isFlexibleSession();

    boolean isAudioOn();

    boolean isAudioEnabled();

    boolean isSharingEnabled();

    boolean isUCMeet();

    boolean isAudioStarted();

    boolean isVideoStarted();

    boolean isScreenShareStarted();

    boolean isFilePresentingStarted();

    boolean isChatStarted();

    boolean isCoBrowseStarted();

    void updateRosterStatus(MeetRecording roster, Callback<Void> callback);

    /**
     * Invitees are grouped by kind in separate lists, with groups keyed by name, and a message
     * goes with them.
     */
    void updateSessionParams(List<String> userIds, List<String> contactIds, List<String> emails,
                             List<String> nonOrgEmails, List<String> externalIds,
                             Map<String, List<String>> groups, String message, Callback<Void> callback);

    void sendInvitation(InvitationInteractor invitation);

    /**
     * The save-files listener can be set and removed; the load-files listener below can only be
     * set.
     */
    void setSaveFilesListener(Callback<Void> listener);

    void removeSaveMeetFilesListener(Callback<Void> listener);

    void setLoadFilesListener(Callback<Void> listener);

    /**
     * Reports the outcome of saving files as a single boolean.
     */
    void notifySaveFilesResult(boolean success);

    /**
     * The callback reports completion of the save, with no value.
     */
    void save(Callback<Void> callback);

    void postServerLog(String tag, String log);

    void cleanup();
}
