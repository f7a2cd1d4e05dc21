/*
 * Runs a live meet on Android through a MeetSettingsInteractor created at construction.
 * joinSession starts or joins the meet, and optional components (VoIP audio, video, chat, screen
 * share, file presenting, co-browse) are attached one at a time. Each component lives in its own
 * provider field and is also registered in a shared list of Lifecycle objects, so that disconnect,
 * reconnect and timeout events reach all of them. The interactor calls back into this object for
 * roster, presenter, recording, component and connection events, which it relays to the session,
 * state, presenter and end listeners. Many public operations first check the main thread and the
 * sessionValid flag and fail with an error code before touching any provider. Server actions such
 * as recording changes and muting go out as ApiRequest objects through the BinderSdk, keyed by the
 * interactor's board id.
 */
package com.belrazo.meetsdk.session;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.belrazo.audio.AudioRoster;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.InvitationInteractor;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.model.interactor.MeetSettingsInteractorImpl;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.isdk.util.StringUtils;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.FileShareSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.Telephony;
import com.belrazo.meetsdk.audio.MeetEventHandler;
import com.belrazo.meetsdk.audio.VoipProvider;
import com.belrazo.meetsdk.chat.ChatProvider;
import com.belrazo.meetsdk.cobrowse.CoBrowseManager;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.presenting.FilePresentingProvider;
import com.belrazo.meetsdk.presenting.FilePresentingSession;
import com.belrazo.meetsdk.screenshare.ScreenShareProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.meetsdk.video.VideoProvider;
import com.belrazo.meetsdk.video.VideoSession;
import com.belrazo.mxtracer.MXTracer;
import com.belrazo.mxtracer.OnServerLogListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal implementation of the meet session: starts, joins and ends a meet and manages its component providers.
 */
public class MeetSessionImpl2 extends MeetSession implements MeetSessionCore,
        MeetSettingsInteractor.RosterListener,
        MeetSettingsInteractor.PresenterListener,
        MeetSettingsInteractor.InteractorListener {

    private final static String TAG = "MeetSessionImpl2";
    private Context context;

    /**
     * Receives roster, component, reconnect and session events. It is set by joinSession and
     * cleared by cleanup.
     */
    private MeetSessionListener sessionListener;
    /**
     * Gate checked by the join, mute, recording and query methods. Only setSessionValid turns it
     * on, and cleanup turns it off.
     */
    private boolean sessionValid = false;
    /**
     * Told when the meet ends, is left, times out while reconnecting, or fails to end.
     */
    private EndListener endListener;
    /**
     * Told of presenter changes through onPresenterChanged and of host changes through
     * onPresenterUpdated.
     */
    private SessionEventListener presenterListener;
    /**
     * Receives expiry, elapsed-time and first up-to-date notices.
     */
    private MeetStateListener statusListener;
    /**
     * Created in initSdk and set to null by cleanup. Accessors copy it into a local before the
     * null check and return a default value when it is absent.
     */
    private MeetSettingsInteractor liveSessionInteractor;
    private BinderSdk sdk;
    /**
     * Holds the caller's join callback after start or join succeeds, until onSessionKeyReceived
     * hands it the key and clears it.
     */
    private MeetCallback<String> sessionKeyCallback;

    /**
     * Each provider field is non-null only while that component is joined. The join methods refuse
     * a second provider with a feature-specific error code until the field is reset.
     */
    private ChatProvider chatProvider;
    private VoipProvider audioProvider;
    private VideoProvider videoProvider;
    private ScreenShareProvider screenShareProvider;
    private FilePresentingSession filePresentingProvider;
    private CoBrowseManager coBrowseProvider;

    /**
     * Every provider created by a join or start method is added here. The connection callbacks
     * loop over this list, and the reset methods remove entries again.
     */
    private ArrayList<Lifecycle> providers = new ArrayList<>();
    /**
     * Set once this client ends or leaves the meet. onSessionEnded then stays silent, because the
     * end and leave paths tell the end listener themselves.
     */
    private boolean isEndingMeet = false;
    /**
     * Lets onSessionUpdated notify the state listener only the first time. initSdk resets it to
     * false.
     */
    private boolean meetInfoUpdated;
    /**
     * Record whether audio or video was ever joined in this session. The join methods set them
     * before the join result is known, and cleanup clears them.
     */
    private boolean onceJoinedAudio = false;
    private boolean onceJoinedVideo = false;
    /**
     * True while an end or leave request is waiting for the server. Both result paths set it back
     * to false.
     */
    private boolean isEnding;

    /**
     * Init meet session with the given SDK.
     */
    public MeetSessionImpl2(Context context, BinderSdk sdk, String token) {
        // The token parameter is not stored or passed on. Only the context and sdk take part in
        // setup.
        Log.i(TAG, "MxSessionCoreImpl context=" + context);

        this.context = context;
        // Builds the interactor and registers the listeners, so the session can start or join as
        // soon as the constructor returns.
        initSdk(sdk);
    }

    /**
     * Returns true when the call is off the main thread, after failing the callback (if one is
     * given) with code 5 and logging the message. Callers must return right away on true. Unlike
     * MeetSessionManager.checkMainThread, which the join methods use, this reports the problem
     * instead of throwing.
     */
    private boolean rejectIfNotMainThread(String message, MeetCallback<Void> callback) {
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(5));
            }
            Log.e(TAG, message);
            return true;
        }
        return false;
    }

    /**
     * Releases every provider through its reset method, video first and co-browse last. Each reset
     * also removes its provider from the shared list.
     */
    private void clearComponents() {
        Log.w(TAG, "clearComponentsBeforeFinish");
        postServerLog(TAG, "clearComponentsBeforeFinish ");
        resetVideoProvider();
        resetChatProvider();
        resetVoipProvider();
        resetScreenShareProvider();
        resetFilePresentingProvider();
        resetCoBrowseProvider();
    }

    /**
     * Maps a raw recording state to the public status: STOPPED goes to None, STARTED and RESUMED
     * go to Started, PAUSED goes to Paused. Any value that matches none of these also becomes
     * None, so only STARTED or RESUMED can make isRecording true.
     */
    private MeetSession.MeetStatus toComponentStatus(int state) {
        if (SessionStatus.fromValue(state) == SessionStatus.STOPPED) {
            return MeetStatus.None;
        } else if (SessionStatus.fromValue(state) == SessionStatus.RESUMED ||
                SessionStatus.fromValue(state) == SessionStatus.STARTED) {
            return MeetStatus.Started;
        } else if (SessionStatus.fromValue(state) == SessionStatus.PAUSED) {
            return MeetStatus.Paused;
        }
        return MeetStatus.None;
    }

    private void endSession(MeetCallback<Void> c) {
        // Co-browse is released before anything else, even when no interactor exists to end the
        // meet.
        resetCoBrowseProvider();
        if (liveSessionInteractor != null) {
            postServerLog(TAG, "endSession callback=" + c);
            // Both flags are set before endMeet so that a server-side session-ended event arriving
            // meanwhile, which reaches onSessionEnded, does not notify the listeners a second
            // time.
            isEndingMeet = true;
            isEnding = true;
            Log.i(TAG, "endSession: remove OnSaveMeetFilesListener");
            liveSessionInteractor.removeSaveMeetFilesListener(null);
            Log.i(TAG, "endSession: mIsEnding={}", isEnding);
            // Unlike quitSession, the other providers are kept here. Only the co-browse provider
            // was released above.
            liveSessionInteractor.endMeet(new Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(TAG, "endMeet: completed");
                    isEnding = false;
                    // On success the end listener hears onEnded first, then the caller's callback
                    // completes.
                    finishEnd(c);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    isEnding = false;
                    if (endListener != null) {
                        // The failure info carries true as its first argument, the current
                        // wall-clock time in milliseconds and the session id. quitSession builds
                        // the same object with false.
                        MeetSession.SessionEndInfo info =
                                new MeetSession.SessionEndInfo(true, System.currentTimeMillis(),
                                        liveSessionInteractor.getSessionId());
                        endListener.onEndFailed(info, errorCode, message);
                    }
                    if (c != null) {
                        c.onFailed(MeetErrorCodes.create(errorCode, message));
                    }
                }
            });
        } else {
            // With no interactor there is nothing to end on the server, so the listener and
            // callback are told at once that the meet ended.
            finishEnd(c);
            Log.w(TAG, "endSession, session isn't in progress!");
        }
    }

    private void finishEnd(MeetCallback<Void> callback) {
        // Shared success tail of ending and leaving: the end listener is told before the caller's
        // callback. Either one may be null.
        EndListener listener = endListener;
        if (listener != null) {
            listener.onEnded();
        }
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    private void logUserInfo() {
        // Posts one summary line under the tag "[UserInfo]", called right after start or join
        // succeeds. It does nothing when there is no interactor or no own participant. The own
        // participant must be a MeetRecording.
        MeetSettingsInteractor li = liveSessionInteractor;
        if (li == null) {
            return;
        }
        MeetRecording meetRecord = (MeetRecording) li.getMyself();
        if (meetRecord == null) {
            return;
        }
        String details = "";
        String timeZone = meetRecord.getTimezone();
        boolean isPresenter = meetRecord.isPresenter();
        boolean isHost = meetRecord.isHost();
        boolean isFlexibleSession = liveSessionInteractor.isFlexibleSession();
        String boardId = liveSessionInteractor.getBoardId();
        details = details + "TimeZone:" + timeZone + " boardId=" + boardId + " isFlexible:" + isFlexibleSession;

        // The name is labelled as host or attendee depending only on isHost. A presenter who is
        // not host is labelled as an attendee, with isPresenter:true appended at the end.
        if (isHost) {
            String firstName1 = meetRecord.getFirstName();
            String lastName1 = meetRecord.getLastName();
            details = details + "HostName:" + firstName1 + " " + lastName1;
        } else {
            String firstName2 = meetRecord.getFirstName();
            String lastName2 = meetRecord.getLastName();
            details = details + "AttendeeName:" + firstName2 + " " + lastName2;
        }
        String email = meetRecord.getEmail();
        details = details + "Email:" + email + "isPresenter:" + isPresenter;
        postServerLog("[UserInfo]", details);
    }

    /**
     * Always posts to the server log first, then writes locally at a level chosen by number: 500
     * debug, 400 info, 300 warn, 200 error. Any other number reaches only the server log.
     */
    private void logByLevel(int level, String log) {
        postServerLog(TAG, log);
        switch (level) {
            case 500:
                Log.d(TAG, log);

                break;
            case 400:
                Log.i(TAG, log);

                break;
            case 300:
                Log.w(TAG, log);

                break;
            case 200:
                Log.e(TAG, log);

                break;
        }
    }

    /**
     * Detaches the listeners from chat, audio, video, screen share and file presenting and drops
     * those references without calling release. Co-browse is quit instead. quitSession runs this
     * before leaving the meet.
     */
    private void quitComponents() {
        postServerLog(TAG, "quitComponents");
        if (null != chatProvider) {
            chatProvider.setListener(null);
            chatProvider = null;
        }

        if (null != audioProvider) {
            audioProvider.setListener(null);
            audioProvider = null;
        }

        if (null != videoProvider) {
            videoProvider.setListener(null);
            videoProvider = null;
        }

        if (null != screenShareProvider) {
            screenShareProvider.setListener(null);
            screenShareProvider = null;
        }

        if (null != filePresentingProvider) {
            filePresentingProvider.setListener(null);
            filePresentingProvider = null;
        }

        if (null != coBrowseProvider) {
            coBrowseProvider.quitCoBrowse(null);
            coBrowseProvider = null;
        }

        // The list is emptied together with the fields, so later reconnect or disconnect events no
        // longer reach the detached providers.
        providers.clear();
        chatProvider = null;
        audioProvider = null;
        videoProvider = null;
        filePresentingProvider = null;
    }

    /**
     * Each reset method follows the same steps: unregister from the shared list, release, then
     * null the field so a new join is accepted. When the field is already null the call only logs.
     */
    private void resetChatProvider() {
        if (chatProvider != null) {
            providers.remove(chatProvider);
            chatProvider.release();
            chatProvider = null;
        }
    }

    /**
     * Called from the co-browse error paths, onComponentStopped for CoBrowse, endSession and
     * clearComponents. The co-browse manager is released with releaseInstance rather than release.
     */
    private void resetCoBrowseProvider() {
        Log.d(TAG, "resetCoBrowseProvider mCoBrowseProvider=" + coBrowseProvider);
        if (coBrowseProvider != null) {
            providers.remove(coBrowseProvider);
            coBrowseProvider.releaseInstance();
            coBrowseProvider = null;
        }
    }

    /**
     * Runs when presenting stops, when joining fails, or when onComponentStarted finds that the
     * presenting roster no longer matches.
     */
    private void resetFilePresentingProvider() {
        Log.i(TAG, "resetFileShareProvider mFilePresentingProvider=" + filePresentingProvider);
        if (filePresentingProvider != null) {
            providers.remove(filePresentingProvider);
            filePresentingProvider.release();
            filePresentingProvider = null;
        }
    }

    /**
     * Shared by joinScreenShare and startScreenShare for failure and stop, and by clearComponents.
     */
    private void resetScreenShareProvider() {
        Log.i(TAG, "resetScreenShareProvider mSShareProvider=" + screenShareProvider);
        if (screenShareProvider != null) {
            providers.remove(screenShareProvider);
            screenShareProvider.release();
            screenShareProvider = null;
        }
    }

    /**
     * Triggered by the video left listener, a failed join, or cleanup.
     */
    private void resetVideoProvider() {
        Log.i(TAG, "resetVideoProvider mVideoProvider=" + videoProvider);
        if (videoProvider != null) {
            providers.remove(videoProvider);
            videoProvider.release();
            videoProvider = null;
        }
    }

    /**
     * Also posts to the server log. When this runs after cleanup has dropped the interactor, that
     * post falls back to a local error line.
     */
    private void resetVoipProvider() {
        Log.w(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);
        postServerLog(TAG, "resetVoipProvider mAudioProvider=" + audioProvider);
        if (audioProvider != null) {
            providers.remove(audioProvider);
            audioProvider.release();
            audioProvider = null;
        }
    }

    private void setRecordingState(final SessionStatus status, final MeetCallback<Void> callback) {
        // Sends SET_RECORDING_STATE for the board with a fresh random request id and the numeric
        // state value. The callback may be null.
        ApiRequest request = new ApiRequest("SET_RECORDING_STATE");
        request.setObjectId(liveSessionInteractor.getBoardId());
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("state", status.getValue());
        sdk.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                // A response that is neither successful nor finished is ignored, so the callback
                // fires once the request has a final answer.
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    // After a successful change, a co-browse in progress follows the meet: STARTED
                    // and RESUMED start its recording, PAUSED and STOPPED stop it. This happens
                    // only while the session is ready.
                    if (coBrowseProvider != null && isLiveSessionReady()) {
                        switch (status) {
                            case STARTED:
                            case RESUMED:
                                coBrowseProvider.startRecording(null);
                                break;
                            case PAUSED:
                            case STOPPED:
                                coBrowseProvider.stopRecording(null);
                                break;
                        }
                    }

                } else if (response.isFinished()) {
                    postServerLog("MxSessionCoreImpl", "setRecordingState failed with response=" + response);
                    Log.e(TAG, "Failed to set recording status and error code is " +
                            response.getErrorCode() + ", error message is " +
                            response.getErrorDescription());
                    if (callback != null) {
                        // The caller sees code 1795 with the server's description. The server's
                        // own error code appears only in the log.
                        callback.onFailed(MeetErrorCodes.create(1795, response.getErrorDescription()));
                    } else {
                        Log.e(TAG, "setRecordingState failed. response=" + response);
                    }
                }

            }
        });
    }

    private void initSdk(BinderSdk sdk) {
        Log.w(TAG, "init sdk=" + sdk);

        this.sdk = sdk;
        // This object is passed twice to init and once more as the interactor listener, so every
        // roster, presenter and session event comes back here.
        liveSessionInteractor = new MeetSettingsInteractorImpl();
        liveSessionInteractor.init(sdk, this, this);
        liveSessionInteractor.setInteractorListener(this);

        // Flags used to determine whether information (for example:member status) updated

        meetInfoUpdated = false;
        // Every MXTracer server log is forwarded to the interactor, read from the field at the
        // time of each call. cleanup removes this hook before nulling the interactor.
        MXTracer.setServerLogListener(new OnServerLogListener() {
            @Override
            public void onOutputServerLog(String tag, int level, String log) {
                liveSessionInteractor.postServerLog(tag, log);
            }
        });
    }

    private void updateVoipStatus(MeetRecording roster) {
        Log.d(TAG, "updateVoipStatusFromComponent according to mAudioProvider=" + audioProvider);
        // With VoIP joined, the participant's audio state is read from the provider by participant
        // id. Without VoIP it is cleared to null, so no participant shows an audio state while
        // this client is off VoIP.
        if (audioProvider != null) {
            MeetParticipant.AudioState newStatus = audioProvider.getAudioState(roster.getParticipantId());
            postServerLog(TAG, "updateVoipStatusFromComponent newStatus=" + newStatus);
            roster.setAudioState(newStatus);
        } else {
            roster.setAudioState(null);
        }
    }

    public boolean isLiveSessionReady() {
        // False when there is no interactor, for example after cleanup.
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.isSessionReady();
        }
        return false;
    }

    public boolean isScreenSharing() {
        return isComponentStarted(MeetFeature.ScreenShare);
    }

    public boolean isSharing() {
        // Each check goes through isComponentStarted, so this is false while the session is not
        // valid.
        return isFilePresenting() || isScreenSharing() || isCoBrowsing();
    }

    public void joinAudioWithVoip(boolean muted, final AudioSession.AudioParams listen, final MeetCallback<AudioSession> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip isMuted=" + muted);
        // Throws off the main thread. Null arguments also throw. An invalid session fails with 259
        // and an existing audio provider with 1026, both through the callback.
        MeetSessionManager.checkMainThread();
        if (callback == null || listen == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.e(TAG, "Join audio with voip failed because of invalid session");
            return;
        }

        if (audioProvider != null) {
            callback.onFailed(MeetErrorCodes.create(1026));
            return;
        }
        // Marked before the join result arrives, so the flag stays true even when joining then
        // fails.
        setOnceJoinedAudio(true);
        logByLevel(500, "joinAudioWithVoip start");


        // The provider is registered and initialised before any listener is attached and before
        // join is called.
        audioProvider = new VoipProvider(context);
        providers.add(audioProvider);
        audioProvider.init(sdk, liveSessionInteractor);
        audioProvider.setLeftListener(new MeetEventHandler.OnLeftListener() {
            @Override
            public void onLeft(AudioSession audioSession) {
                // After the provider is released, the own participant is refreshed, so its audio
                // state becomes null. getMyself may return null here, and onRosterUpdate then
                // relays null.
                postServerLog(TAG, "onVoipLeft");
                resetVoipProvider();
                onRosterUpdate(getMyself());
            }
        });


        // Set audio status(mute/unmute) listener
        audioProvider.setRosterListener(new MeetEventHandler.RosterListener() {
            @Override
            public void onRostersUpdated(List<AudioRoster> list) {
                if (liveSessionInteractor == null) return;
                // Each audio roster is matched by roster id, and the match is refreshed through
                // onRosterUpdate, which reads the current state back from the provider.
                for (AudioRoster r : list) {
                    MeetParticipant.AudioState newStatus;
                    if (r.isMuted) {
                        newStatus = MeetParticipant.AudioState.Mute;
                    } else {
                        newStatus = MeetParticipant.AudioState.Unmute;
                    }
                    // Stops if the provider was released while the list was being processed, for
                    // instance by the left listener.
                    if (audioProvider == null) break;
                    MeetRecording roster = (MeetRecording) liveSessionInteractor.getParticipantByRosterId(r.rosterId);
                    if (roster != null) {
                        onRosterUpdate(roster);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated roster=" + roster);
                    } else {
                        postServerLog("MxSessionCoreImpl", "onVoipRostersUpdated: cannot find the user by " + r.ssrc);
                    }

                }
            }

            @Override
            public void onRostersLeft(List<AudioRoster> list) {
                postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=");
                if (liveSessionInteractor == null) return;
                for (AudioRoster r : list) {
                    Log.d(TAG, "mAudioProvider==" + audioProvider);
                    // Returns from the whole callback once the provider is gone, so the remaining
                    // rosters are not processed.
                    if (audioProvider == null) return;
                    MeetRecording roster = null;
                    // A departing stream whose ssrc equals this client's own belongs to the own
                    // participant, whose audio state is cleared. Any other ssrc is looked up among
                    // the participants.
                    if (audioProvider.getSsrc() == r.ssrc) {
                        roster = (MeetRecording) liveSessionInteractor.getMyself();
                        roster.setAudioState(null);
                    } else {
                        roster = (MeetRecording) liveSessionInteractor.getParticipantBySsrc(r.ssrc);
                    }
                    if (roster != null) {
                        onRosterUpdate(roster);
                        postServerLog("MxSessionCoreImpl", "onVoipRostersLeft roster=" + roster);
                    }
                }
            }
        });

        MeetEventHandler.JoinConfig config = new MeetEventHandler.JoinConfig();
        // Only the mute flag is set on the join configuration.
        config.muted = muted;

        audioProvider.join(config, listen, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // The own participant is refreshed before the caller hears success, so its audio
                // state already reflects the new provider.
                if (liveSessionInteractor != null) {
                    MeetRecording roster = (MeetRecording) liveSessionInteractor.getMyself();
                    onRosterUpdate(roster);
                }
                callback.onCompleted(audioProvider);
                logByLevel(500, "Join audio with voip successfully");

            }

            @Override
            public void onFailed(MeetError error) {
                // The provider is released before the callback, so a retry is not refused with
                // 1026.
                resetVoipProvider();
                callback.onFailed(error);
                logByLevel(200, "Join audio failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    public void joinChat(MeetProvider.ChatParams listen, final MeetCallback<MeetProvider> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinChat mSessionValid=" + sessionValid);
        // Same guard order as audio: thread check, null arguments (both throw), session validity
        // (259), then an existing chat provider (1537).
        MeetSessionManager.checkMainThread();
        if (callback == null || listen == null) {
            postServerLog("MxSessionCoreImpl", "joinChat Callback and listen can not be null while join component!");
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.e(TAG, "Join chat failed because of invalid session");
            return;
        }

        if (chatProvider != null) {
            callback.onFailed(MeetErrorCodes.create(1537));
            logByLevel(200, "joinChat chat_already_in_progress");

            return;
        }
        logByLevel(500, "joinChat start");

        chatProvider = new ChatProvider(sdk, liveSessionInteractor);
        providers.add(chatProvider);
        // When chat stops on its own, the provider is released so that a later joinChat is
        // accepted.
        chatProvider.setStopListener(new ChatProvider.ChatStopListener() {
            @Override
            public void onStopped() {
                resetChatProvider();
            }
        });

        chatProvider.join(listen, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(chatProvider);
                logByLevel(500, "joinChat completed");
            }

            @Override
            public void onFailed(MeetError error) {
                logByLevel(200, "joinChat failed");
                // Released before the failure is reported, so the caller may retry at once.
                resetChatProvider();
                callback.onFailed(error);
            }
        });
    }

    public void joinCoBrowse(final AudioProvider.CoBrowseConfig config, final AudioProvider.CoBrowseListener listener, final MeetCallback<AudioProvider> callback) throws Exception {
        postServerLog(TAG, "joinCoBrowse mSessionValid=" + sessionValid);
        // Only session validity (259) and an existing co-browse provider (2050) are checked. The
        // callback is used without a null check.
        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.w(TAG, "Join co-browse failed because of invalid session");
            return;
        }

        if (coBrowseProvider != null) {
            callback.onFailed(MeetErrorCodes.create(2050));
            return;
        }

        postServerLog(TAG, "joinCoBrowse create Provider");
        coBrowseProvider = new CoBrowseManager(context, sdk, liveSessionInteractor);
        providers.add(coBrowseProvider);
        // Errors raised during co-browse release the provider before they reach the caller's
        // listener.
        AudioProvider.CoBrowseListener coBrowseListener = new AudioProvider.CoBrowseListener() {

            @Override
            public void onError(MeetError error) {
                resetCoBrowseProvider();
                listener.onError(error);
            }
        };
        coBrowseProvider.joinCoBrowse(config, coBrowseListener, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // The callback receives the co-browse manager as its result.
                callback.onCompleted(coBrowseProvider);
                postServerLog(TAG, "Join co-browse successfully");
                Log.d(TAG, "joinCoBrowse successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                // Released before the callback, so an immediate retry is not refused with 2050.
                resetCoBrowseProvider();
                callback.onFailed(error);
                String errorMessage = "Failed to join co-browse and error code is " + error.getCode() +
                        ", error message is " + error.getMessage();
                postServerLog(TAG, errorMessage);
                Log.e(TAG, errorMessage);
            }
        });
    }

    public void joinFilePresenting(final FileShareSession.FileShareListener listen, final MeetCallback<FileShareSession> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinFilePresenting mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        Log.i(TAG, "joinFilePresenting listener=" + listen);

        if (callback == null || listen == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.e(TAG, "Join file presenting failed because of invalid session");
            return;
        }

        // A second presenting session is refused with 769 until the current one is released.
        if (filePresentingProvider != null) {
            callback.onFailed(MeetErrorCodes.create(769));
            return;
        }

        // If any sharing is already running, the new presenting session is bound to the
        // interactor's current action roster. Otherwise it is bound to this client's own
        // participant id. onComponentStarted later compares this value and stops presenting when
        // the action roster changes.
        boolean isSharingInProgress = isSharing();
        String actionsRoster;
        if (isSharingInProgress) {
            actionsRoster = liveSessionInteractor.getActionRosterId();
            Log.d(TAG, "joinFilePresenting isSharingInProgress() = true actionRoster={}", actionsRoster);
        } else {
            actionsRoster = liveSessionInteractor.getMyself().getParticipantId();
            Log.d(TAG, "joinFilePresenting isSharingInProgress() = false actionRoster={}", actionsRoster);
        }
        filePresentingProvider = new FilePresentingSession(context, sdk, liveSessionInteractor, actionsRoster);
        providers.add(filePresentingProvider);
        // When presenting stops on its own, the provider is released so that a later join is
        // accepted.
        filePresentingProvider.setStoppedListener(new FilePresentingProvider.StoppedListener() {
            @Override
            public void onStopped() {
                Log.w(TAG, "onFilePresentingStopped");
                resetFilePresentingProvider();
            }
        });
        // init must run before join.
        filePresentingProvider.init();
        filePresentingProvider.join(listen, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(filePresentingProvider);
                Log.i(TAG, "JoinFilePresenting successfully");
                postServerLog(TAG, "JoinFilePresenting successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetFilePresentingProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to join File presenting and error code is " +
                        error.getCode() + ", error message is " +
                        error.getMessage());
                Log.e(TAG, "Failed to join File presenting and error code is " +
                        error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }


    public void joinScreenShare(final ScreenShare.ScreenShareListener listen, final MeetCallback<ScreenShare> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinScreenShare mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        if (callback == null || listen == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.e(TAG, "Join screen share failed because of invalid session");
            return;
        }

        // Code 514 is shared with startScreenShare, since both use the same provider field.
        if (screenShareProvider != null) {
            callback.onFailed(MeetErrorCodes.create(514));
            return;
        }
        postServerLog(TAG, "joinScreenShare create Provider");
        screenShareProvider = new ScreenShareProvider(context, sdk, liveSessionInteractor);
        providers.add(screenShareProvider);
        // When sharing stops, the provider is released so that a later join or start is accepted.
        screenShareProvider.setStopListener(new ScreenShareSession.StopListener() {
            @Override
            public void onStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });
        // prepare runs before join, just as in startScreenShare.
        screenShareProvider.prepare();
        screenShareProvider.join(listen, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(screenShareProvider);
                postServerLog(TAG, "Join screen share successfully");
                Log.i(TAG, "JoinScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to join screen share and error code is " +
                        error.getCode() + ", error message is " +
                        error.getMessage());
                Log.e(TAG, "Failed to join screen share and error code is " +
                        error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Starts a new meet when the config has no session id, otherwise joins the existing session.
     *
     * @param token    {@link MeetSessionCore.JoinParams} with the session id, key, password and passcode
     * @param callback {@link MeetCallback} that receives the session key
     * @param listener {@link MeetSessionListener} used to get session events.
     */
    public void joinSession(final MeetSessionCore.JoinParams token, final MeetCallback<String> callback, MeetSessionListener listener) {
        // The listener is stored before the interactor is called, so events raised during start or
        // join already reach it.
        logByLevel(500, "joinSession config=" + token + " callback=" + callback);
        sessionListener = listener;
        // An empty session id means a new meet is started with the full parameters. Otherwise the
        // existing meet is joined with its id, key, password and passcode.
        if (StringUtils.isEmpty(token.sessionId)) {
            Log.i(TAG, "joinSession(), start Meet");
            postServerLog("MxSessionCoreImpl", "Try to Start Meet");
            liveSessionInteractor.startMeet(token, new Callback<String>() {
                @Override
                public void onCompleted(String key) {
                    postServerLog("MxSessionCoreImpl", "Meet is started.");
                    logUserInfo();
                    // The key given here is only logged. The caller's callback completes later,
                    // when onSessionKeyReceived delivers the key.
                    sessionKeyCallback = callback;
                    logByLevel(500, "Session is started sessionKey=" + key);
                }

                @Override
                public void onError(int errorCode, String desc) {
                    if (callback != null) {
                        // A failure is reported with the interactor's own code and description.
                        callback.onFailed(MeetErrorCodes.create(errorCode, desc));
                    } else {
                        Log.e(TAG, "Session failed to start code" + errorCode + " message=" + desc);
                    }
                }
            });
        } else {
            Log.i(TAG, "joinSession(), an existed session, sessionId=" + token.sessionId);
            postServerLog("MxSessionCoreImpl", "Try to Join Meet");
            liveSessionInteractor.joinMeet(token.sessionId, token.sessionKey, token.password, token.passcode, new Callback<String>() {
                @Override
                public void onCompleted(String key) {
                    postServerLog("MxSessionCoreImpl", "Meet is joined.");
                    logUserInfo();
                    // Same one-shot handoff as the start path.
                    sessionKeyCallback = callback;
                    logByLevel(500, "Session is joined sessionKey=" + key);

                }

                @Override
                public void onError(int errorCode, String desc) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorCodes.create(errorCode, desc));
                    } else {
                        Log.w(TAG, "joinMeet failed code=" + errorCode + " message=" + desc);
                    }
                }
            });
        }
    }

    /**
     * Releases the interactor, all component providers and listeners.
     */
    public void cleanup() {
        // The flags are reset first, so every guarded method fails with 259 from here on.
        logByLevel(500, "cleanup");
        isEnding = false;
        sessionValid = false;
        setOnceJoinedAudio(false);
        setOnceJoinedVideo(false);
        // The log hook is removed before the interactor is cleaned up and nulled, because the hook
        // reads that field.
        MXTracer.setServerLogListener(null);
        if (liveSessionInteractor != null) {
            liveSessionInteractor.cleanup();
            liveSessionInteractor = null;
        }
        // The providers are released only after the interactor is gone, so their server-log posts
        // fall back to local error lines.
        clearComponents();
        providers.clear();

        sessionListener = null;
        endListener = null;
        // The state listener and presenter listener are kept. The session listener, end listener
        // and sdk are dropped.
        sdk = null;
    }

    public void joinVideo(MeetVideo.VideoConfig config, final MeetCallback<MeetVideo> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "joinAudioWithVoip mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        // Unlike the other join methods, the second required argument here is the video
        // configuration.
        if (callback == null || config == null) {
            throw new Exception("Callback and listen can not be null while join component!");
        }

        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.e(TAG, "Join video failed because of invalid session");
            return;
        }

        // A second video provider is refused with 1282.
        if (videoProvider != null) {
            callback.onFailed(MeetErrorCodes.create(1282));
            return;
        }
        // Marked before the result arrives, so the flag stays true after a failed join.
        setOnceJoinedVideo(true);
        logByLevel(500, "joinVideo start");

        videoProvider = new VideoProvider(context);
        providers.add(videoProvider);
        videoProvider.init(sdk, liveSessionInteractor);
        // When video leaves on its own, the provider is released so that joinVideo can be called
        // again.
        videoProvider.setLeftListener(new VideoSession.OnLeftListener() {
            @Override
            public void onLeft(MeetVideo meetVideo) {
                postServerLog(TAG, "onVideoLeft");
                resetVideoProvider();
            }
        });

        videoProvider.join(config, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(videoProvider);
                logByLevel(500, "joinVideo successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                // Released before the failure is reported, so a retry is not refused with 1282.
                resetVideoProvider();
                callback.onFailed(error);
                logByLevel(200, "Failed to joinVideo and error code is " +
                        error.getCode() + ", error message is " +
                        error.getMessage());
            }
        });

    }

    public void setSaveFilesListener(Callback<Void> listener) {
        // Ignored when there is no interactor. The same holds for the other pass-through setters
        // and updaters.
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            interactor.setSaveFilesListener(listener);
        }
    }

    public void muteAllPeers(final MeetCallback<Void> callback) {
        // Never throws: an off-thread call fails with code 5 and an invalid session with 259.
        if (rejectIfNotMainThread("mute all peers failed because of not in main thread", callback)) {
            return;
        }

        Log.i(TAG, "muteOthers()");
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Mute all failed because of invalid session");
            return;
        }

        // With VoIP joined, all peers are muted through the audio provider. Otherwise a
        // MUTE_ALL_V2 request is sent for the board.
        if (audioProvider != null) {
            postServerLog(TAG, "muteAllPeers going through Audio Server ");
            audioProvider.muteAll(new MeetCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(TAG, "muteAllPeers successfully!");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "muteAllPeers, fail to muteAllPeers...");
                    postServerLog(TAG, "muteAllPeers going through Audio Server error=" + error);
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } else {
            postServerLog(TAG, "muteAllPeers going through BIZ Server ");
            ApiRequest request = new ApiRequest("MUTE_ALL_V2");
            request.setObjectId(liveSessionInteractor.getBoardId());
            request.setRequestId(UUID.randomUUID().toString());
            sdk.execute(request, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String id) {
                    // Only a finished failure reaches the callback. A success without a callback
                    // is just logged.
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(TAG, "muteAllPeers successfully");
                        }
                        postServerLog(TAG, "muteAllPeers successfully going through BIZ Server ");
                    } else if (response.isFinished()) {

                        Log.e(TAG, "onResponse, fail to muteAllPeers...");
                        postServerLog(TAG, "muteAllPeers going through BIZ Server error=" + response.getErrorCode());
                        if (callback != null) {
                            callback.onFailed(MeetErrorCodes.create(response.getErrorCode(), response.getErrorDescription()));
                        } else {
                            Log.e(TAG, "Failed to mute all peers and error code is " +
                                    response.getErrorCode() + ", error message is " +
                                    response.getErrorDescription());
                        }
                    }
                }
            });
        }
    }

    public void mutePeers(final List<MeetParticipant> participants, final MeetCallback<Void> callback) {
        if (rejectIfNotMainThread("Mute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Mute peers failed because of invalid session");
            return;
        }

        // A null or empty list fails with code 2 before any request is sent.
        if (participants == null || participants.size() == 0) {
            Log.e(TAG, "Mute peers failed because of participant list is empty");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(2));
            }
            return;
        }

        if (audioProvider != null) {
            Log.d(TAG, "mutePeers going through Audio Server");
            // One mute per participant, by participant id. The callback completes as soon as all
            // are issued, without waiting for the replies, and any reply that fails calls onFailed
            // with a null error.
            for (MeetParticipant p : participants) {
                postServerLog(TAG, "mutePeers going through Audio Server p=" + p);
                audioProvider.mute(p.getParticipantId(), new MeetCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean aBoolean) {

                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (callback != null) {
                            callback.onFailed(null);
                        }
                    }
                });
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            Log.i(TAG, "mutePeers: send mute request to biz.");
            ApiRequest request = new ApiRequest("MUTE_V2");
            request.setObjectId(liveSessionInteractor.getBoardId());
            request.setRequestId(UUID.randomUUID().toString());
            List<String> objects = new ArrayList<>();
            for (MeetParticipant p : participants) {
                // The server path identifies peers by their MeetRecording id rather than by
                // participant id, so every entry must be a MeetRecording.
                objects.add(((MeetRecording) p).getId());
            }
            request.putData("roster_ids", objects);
            sdk.execute(request, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String id) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(TAG, "Mute peers successfully");
                        }
                    } else if (response.isFinished()) {
                        if (callback != null) {
                            callback.onFailed(MeetErrorCodes.create(response.getErrorCode(), response.getErrorDescription()));
                        } else {
                            Log.e(TAG, "Failed to mute peers and error code is" +
                                    response.getErrorCode() + ", error message is " +
                                    response.getErrorDescription());
                        }
                    }
                }
            });
        }
    }

    public void updateRosterStatus(MeetRecording recording, Callback<Void> callback) {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            interactor.updateRosterStatus(recording, callback);
        }
    }

    @Override
    public void onPresenterChanged() {
        // The listener is told first, then an active presenting provider, so presenting can follow
        // the new presenter.
        postServerLog(TAG, "onPresenterChanged ");
        SessionEventListener listener = presenterListener;
        if (listener != null) {
            listener.onPresenterChanged();
        }

        if (filePresentingProvider != null) {
            filePresentingProvider.onPresenterChanged();
        }
    }

    @Override
    public void onPresenterUpdated() {
        postServerLog(TAG, "onPresenterChanged ");
        // The interactor's presenter update is relayed to the listener as a host change.
        SessionEventListener listener = presenterListener;
        if (listener != null) {
            listener.onHostChanged();
        }
    }

    public void pauseRecording(final MeetCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "pauseRecording mSessionValid=" + sessionValid);
        // Unlike startRecording, the current recording state is not checked before pausing.
        if (rejectIfNotMainThread("pauseRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Pause recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "pauseRecording callback=" + callback);

        setRecordingState(SessionStatus.PAUSED, callback);
    }

    @Override
    public void onRosterUpdate(MeetParticipant roster) {
        logByLevel(500, "onRosterUpdate participant=" + roster);
        Log.d(TAG, "onRosterUpdate participant=" + roster);
        // Audio state is refreshed before the event is relayed, so the listener sees a current
        // value. A null participant is still relayed.
        if (roster != null) {
            updateVoipStatus((MeetRecording) roster);
        }

        MeetSessionListener l = sessionListener;
        if (l != null) {
            l.onRosterUpdate(this, roster);
        }
    }

    public void postServerLog(String tag, String logInfo) {
        // After cleanup this only writes a local error line.
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            interactor.postServerLog(tag, logInfo);
        } else {
            Log.e(TAG, "postServerLog fail to post server log because of mLiveSessionInteractor is null!");
        }
    }

    @Override
    public void onRosterLeft(MeetParticipant roster) {
        // Departures are relayed without an audio refresh.
        postServerLog(TAG, "onRosterLeft participant=" + roster);
        MeetSessionListener l = sessionListener;
        if (l != null) {
            l.onRosterLeave(this, roster);
        }
    }

    @Override
    public void onRosterEnter(MeetParticipant roster) {
        logByLevel(500, "onRosterEnter participant=" + roster);
        Log.d(TAG, "onRosterEnter participant=" + roster);
        // Newcomers get the same audio refresh as updated participants before the listener is
        // told.
        if (roster != null) {
            updateVoipStatus((MeetRecording) roster);
        }

        MeetSessionListener l = sessionListener;
        if (l != null) {
            l.onRosterEnter(this, roster);
        }
    }

    public void sendInvitation(InvitationInteractor iteractor) {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            interactor.sendInvitation(iteractor);
        }
    }

    /**
     * Leaves the session and marks it as no longer in progress.
     */
    public void quitSession(final MeetCallback<Void> callback) {
        // Guards match forceEndSession: code 5 off the main thread, 259 for an invalid session.
        if (rejectIfNotMainThread("quitSession failed because of not in main thread", callback)) {
            return;
        }

        postServerLog("MxSessionCoreImpl", "quitSession mSessionValid=" + sessionValid);
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Quit session failed because of invalid session");
            return;
        }


        Log.w(TAG, "quitSession callback=" + callback);
        if (liveSessionInteractor != null) {
            isEnding = true;
        }
        // The providers are detached and dropped before leaving, so their listeners hear nothing
        // from the leave.
        quitComponents();

        if (liveSessionInteractor != null) {
            postServerLog(TAG, "quitSession callback=" + callback);
            isEndingMeet = true;
            Log.i(TAG, "quitSession: remove OnSaveMeetFilesListener");
            liveSessionInteractor.removeSaveMeetFilesListener(null);
            Log.i(TAG, "quitSession: mIsEnding={}", isEnding);
            // Unlike endSession, this leaves the meet through leaveMeet.
            liveSessionInteractor.leaveMeet(new Callback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(TAG, "leaveMeet: completed");
                    isEnding = false;
                    finishEnd(callback);
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "onSessionLeaveFailed, code=" + errorCode + " message=" + message);
                    isEnding = false;
                    if (endListener != null) {
                        // Only error 3000, with the interactor still present, is reported to the
                        // end listener as a failure. Any other error is treated as the meet having
                        // ended.
                        if (liveSessionInteractor != null && errorCode == 3000) {
                            SessionEndInfo info =
                                    new SessionEndInfo(false, System.currentTimeMillis(),
                                            liveSessionInteractor.getSessionId());
                            endListener.onEndFailed(info, errorCode, message);
                        } else {
                            endListener.onEnded();
                        }
                    }
                    if (callback != null) {
                        // The caller's callback completes even when leaving fails. Only the end
                        // listener can see the error.
                        callback.onCompleted(null);
                    }
                }
            });
        } else {
            // Without an interactor the listener and callback are told at once that the meet
            // ended.
            finishEnd(callback);
            Log.w(TAG, "quitSession, session isn't in progress, don't leave session!");
        }
    }

    public void forceEndSession(MeetCallback<Void> callback) {
        if (rejectIfNotMainThread("forceEndSession failed because of not in main thread", callback)) {
            return;
        }

        postServerLog("MxSessionCoreImpl", "forceEndSession mSessionValid=" + sessionValid);
        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Force end session failed because of invalid session");
            return;
        }

        Log.i(TAG, "forceEndSession start");
        // Delegates to endSession, which keeps every provider except co-browse.
        endSession(callback);
    }

    public void reclaimHost(final MeetCallback<Void> c) {
        postServerLog(TAG, "reclaimHost ");
        // There is no thread or session check, and the interactor must be present.
        liveSessionInteractor.reclaimHost(new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {
                // A failure reaches the callback as onFailed. The error only reaches the log when no
                // callback is given.
                if (c != null) {
                    c.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (c != null) {
                    c.onFailed(MeetErrorCodes.create(errorCode, message));
                } else {
                    Log.e(TAG, "reclaimHost onError code=" + errorCode + " message=" + message);
                }
            }
        });
    }

    public List<FileEntity> getAttachments() {
        // Returns null without an interactor. getBoundFiles and getBinder behave the same way.
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getAttachments();
        }
        return null;
    }

    public List<BaseEntity> getBoundFiles() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getBoundFiles();
        }
        return null;
    }

    public Binder getBinder() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getBinder();
        }
        return null;
    }

    public FilePresentingSession getFilePresentingProvider() {
        return filePresentingProvider;
    }

    public MeetParticipant getHostRoster() {
        // Returns null while the session is not valid or has no interactor.
        if (!sessionValid) {
            Log.e(TAG, "Get host roster failed because of invalid session");
            return null;
        }
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getHostRoster();
        }
        return null;
    }

    @Override
    public void onSessionEnded() {
        Log.w(TAG, "onSessionEnded");
        postServerLog(TAG, "onSessionEnded ");
        // When this client is ending or leaving, that path notifies the end listener itself, so
        // the server's event is ignored.
        if (isEndingMeet) {
            return;
        }
        MeetSessionListener l = sessionListener;
        // For a meet ended elsewhere, the session listener hears of it first, then the end
        // listener.
        if (l != null) {
            l.onSessionEnded(this);
        }
        EndListener endListener = this.endListener;
        if (endListener != null) {
            endListener.onEnded();
        }
    }

    public Bitmap getScreenShareBitmap() {
        // Null unless a screen share provider exists.
        if (this.screenShareProvider != null) {
            return screenShareProvider.getBitmap();
        }
        return null;
    }

    /**
     * Called when the session is started; notifies the {@link MeetSessionListener}.
     */
    @Override
    public void onSessionStarted() {
        MeetSessionListener l = sessionListener;
        if (l != null) {
            // The interactor field is read without a null check.
            l.onSessionReady(liveSessionInteractor.isAudioOn());
        }
    }

    public MeetSessionCore.SessionStatus getRecordingState() {
        // Both an invalid session and a missing interactor read as STOPPED.
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return SessionStatus.STOPPED;
        }
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor == null) {
            return SessionStatus.STOPPED;
        }
        return SessionStatus.fromValue(interactor.getRecordingState());
    }

    public void resumeRecording(final MeetCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "resumeRecording mSessionValid=" + sessionValid);
        if (rejectIfNotMainThread("resumeRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Resume recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "resumeRecording callback=" + callback);

        // Like pause, no check of the current state is made before the request.
        setRecordingState(SessionStatus.RESUMED, callback);
    }

    /**
     * Means session is time out
     */
    @Override
    public void onSessionExpired() {
        Log.w(TAG, "onSessionExpired");
        postServerLog(TAG, "onSessionExpired ");
        // Only the state listener is told. No provider is released here.
        MeetStateListener l = statusListener;
        if (l != null) {
            l.onSessionExpired(this);
        }
    }

    public MeetParticipant getMyself() {
        // Returns null while the session is invalid, and isLocked, isAttendee and getTelephony
        // depend on that.
        if (!sessionValid) {
            Log.e(TAG, "Get myself failed because of invalid session");
            return null;
        }

        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getMyself();
        }

        return null;
    }

    public void sendDtmfCode(char code) {
        Log.i(TAG, "sendDtmfCode: code={}", code);
        // The outcome is only logged. Without VoIP the call does nothing.
        if (audioProvider != null) {
            audioProvider.sendDtmf(code, new MeetCallback<Boolean>() {
                @Override
                public void onCompleted(Boolean aBoolean) {
                    Log.i(TAG, "sendDTMF: completed");
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "sendDTMF: error={}", error);
                }
            });
        } else {
            Log.w(TAG, "sendDtmfCode: audio provider is invalid");
        }
    }

    /**
     * Called when reconnecting times out; notifies the listener and all providers, then ends the session.
     */
    @Override
    public void onReconnectingTimeout() {
        postServerLog(TAG, "onSessionReconnectingTimeout ");
        // Order: the session listener, then every registered provider, then the end listener.
        // Providers stay registered and are not released.
        MeetSessionListener l = sessionListener;
        if (l != null) {
            l.onSessionReconnectFailed(this);
        }

        for (Lifecycle mp : providers) {
            mp.onReconnectingTimeout();
        }
        EndListener endListener = this.endListener;
        if (endListener != null) {
            endListener.onEnded();
        }
    }

    /**
     * All participants in this meet.
     */
    public List<MeetParticipant> getParticipants() {
        // Off the main thread this returns null. An invalid session returns an empty list, and a
        // missing interactor returns null.
        if (rejectIfNotMainThread("forceEndSession failed because of not in main thread", null)) {
            return null;
        }

        if (!sessionValid) {
            Log.e(TAG, "Get participants failed because of invalid session");
            return new ArrayList<>();
        }
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getParticipants();
        }
        return null;
    }

    public void setHostTo(MeetParticipant participant) {
        postServerLog(TAG, "setHostTo participant=" + participant);
        // The result is ignored in both directions, so the caller cannot learn whether the change
        // worked. setPresenterTo behaves the same way.
        liveSessionInteractor.setHostTo(participant, new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {

            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Notifies the {@link MeetStateListener} once that the meet info was updated.
     */
    @Override
    public void onSessionUpdated() {
        postServerLog(TAG, "onSessionUpdated mIsMeetInfoUpdated=" + meetInfoUpdated);
        Log.w(TAG, "onSessionUpdated");
        MeetStateListener l = statusListener;
        // If no listener is set at the first update, the flag stays false and a later update can
        // still notify.
        if (l != null && !meetInfoUpdated) {
            l.onSessionUpToDate(this);
            meetInfoUpdated = true;
        }
    }

    /**
     * Get presenter info.
     */
    public MeetRecording getPresenterRoster() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            // The presenter must be a MeetRecording.
            return (MeetRecording) interactor.getPresenterRoster();
        }
        return null;
    }

    public void setStatusListener(MeetStateListener listener) {
        statusListener = listener;
    }

    @Override
    public void onSessionReconnected() {
        postServerLog(TAG, "onSessionReconnected ");
        // The session listener is told first, then each registered provider.
        MeetSessionListener l = sessionListener;
        if (l != null) {
            l.onSessionReconnected(this);
        }

        for (Lifecycle mp : providers) {
            mp.onReconnected();
        }
    }

    public MeetSession.MeetStatus getRecordingStatus() {
        // None while invalid or without an interactor. Otherwise a RESUMED state, for example,
        // reads as Started.
        if (!sessionValid) {
            Log.e(TAG, "Get recording status failed because of invalid session");
            return MeetSession.MeetStatus.None;
        }
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return toComponentStatus(interactor.getRecordingState());
        }
        return MeetStatus.None;
    }

    /**
     * Set a {@link EndListener} object.
     *
     * @param end {@link EndListener} object.
     */
    public void setEndListener(EndListener end) {
        endListener = end;
    }

    @Override
    public void onComponentStopped(MeetFeature feature) {
        // Only co-browse is released here. Other components are released by their own stop or left
        // listeners.
        if (feature == MeetFeature.CoBrowse) {
            resetCoBrowseProvider();
        }
        // The session listener is used without a null check.
        sessionListener.onComponentStopped(this, feature);
    }

    public ScreenShareProvider getScreenShareProvider() {
        Log.i(TAG, "getScreenShareProvider mSShareProvider=" + screenShareProvider);
        return screenShareProvider;
    }

    public void setPresenterListener(SessionEventListener presenterListener) {
        this.presenterListener = presenterListener;
    }

    /**
     * Notifies the {@link MeetStateListener} of the elapsed session time.
     *
     * @param elapsed means the time passed after session is started.
     */
    @Override
    public void onSessionTimeElapsed(long elapsed) {
        postServerLog(TAG, "onSessionTimeElapsed timeInSeconds=" + elapsed);
        MeetStateListener l = statusListener;
        if (l != null) {
            l.onSessionTimeElapsed(this, elapsed);
        }
    }

    public String getSessionId() {
        // An invalid session gives an empty string, but a missing interactor gives null.
        if (!sessionValid) {
            Log.e(TAG, "Get Session Id failed because of invalid session");
            return "";
        }

        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getSessionId();
        }
        return null;
    }

    public void setOnceJoinedAudio(boolean onceJoined) {
        // Called with true by joinAudioWithVoip and with false by cleanup.
        Log.d(TAG, "setOnceJoinedAudio: onceJoined={}", onceJoined);
        if (onceJoinedAudio != onceJoined) {
            onceJoinedAudio = onceJoined;
        }
    }

    @Override
    public void onSessionDisconnected() {
        postServerLog(TAG, "onSessionDisconnected ");
        MeetSessionListener l = sessionListener;
        // The listener is told that reconnecting has started, then every registered provider is
        // told of the disconnect.
        if (l != null) {
            l.onSessionStartReconnecting(this);
        }

        for (Lifecycle mp : providers) {
            mp.onDisconnected();
        }
    }

    /**
     * Get session key after start session.
     */
    public String getSessionKey() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        // An empty string without an interactor.
        if (interactor != null) {
            return interactor.getSessionKey();
        }
        return "";
    }

    public void setOnceJoinedVideo(boolean onceJoined) {
        // Called with true by joinVideo and with false by cleanup.
        Log.d(TAG, "setOnceJoinedVideo: onceJoined={}", onceJoined);
        if (onceJoinedVideo != onceJoined) {
            onceJoinedVideo = onceJoined;
        }
    }

    /**
     * Means recording state changed such as STARTED, STOPPED, PAUSED
     *
     * @param state means recording state.
     */
    @Override
    public void onRecordStateChanged(int state) {
        postServerLog(TAG, "onSessionRecordStateChanged state=" + state);
        // The raw state is converted through toComponentStatus before it is relayed.
        MeetSessionListener l = sessionListener;
        if (l != null) {
            l.onSessionStatusChanged(this, toComponentStatus(state));
        }
    }


    public BinderPage getSessionInfo() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.getCurrentPage();
        }
        return null;
    }

    public void setPresenterTo(MeetParticipant participant) {
        postServerLog(TAG, "setPresenterTo participant=" + participant);
        liveSessionInteractor.setPresenterTo(participant, new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean aBoolean) {

            }

            @Override
            public void onError(int errorCode, String message) {

            }
        });
    }

    /**
     * Means one component is started such as audio or file presenting.
     *
     * @param componentInfo {@link MeetFeature} of the started component.
     */
    @Override
    public void onComponentStarted(MeetFeature componentInfo) {
        // This requires an interactor and an own participant. The isMyself value is only logged.
        MeetParticipant resMem = liveSessionInteractor.getMyself();
        String actionRosterId = liveSessionInteractor.getActionRosterId();
        boolean isMyself = TextUtils.equals(resMem.getParticipantId(), actionRosterId);
        Log.d(TAG, "onComponentStarted actionRosterId = {} isMyself = {}", actionRosterId, isMyself);
        boolean canUpdate = false;
        // An event is forwarded only when this client holds no provider for that feature.
        switch (componentInfo) {
            case Audio:
                if (audioProvider == null) {
                    canUpdate = true;
                }
                break;

            case Video:
                if (videoProvider == null) {
                    canUpdate = true;
                }
                break;

            case ScreenShare:
                if (screenShareProvider == null) {
                    canUpdate = true;
                }
                break;

            case FilePresenting:
                if (filePresentingProvider == null) {
                    canUpdate = true;
                }
                break;

            case Chat:
                if (chatProvider == null) {
                    canUpdate = true;
                }
                break;
            case CoBrowse:
                if (coBrowseProvider == null) {
                    canUpdate = true;
                }
                break;
        }
        // An active presenting session bound to a different action roster is stopped and released,
        // and the event is forwarded even if this client holds the started component. Example:
        // presenting bound to roster a, a screen share starts with action roster b, so presenting
        // stops and the listener hears ScreenShare.
        if (filePresentingProvider != null) {
            Log.d(TAG, "onComponentStarted mFilePresentingProvider.getActionRoster() = {} actionRosterId = {}", filePresentingProvider.getActionRoster(), actionRosterId);
            if (!TextUtils.equals(filePresentingProvider.getActionRoster(), actionRosterId)) {
                filePresentingProvider.stop();
                resetFilePresentingProvider();
                canUpdate = true;
            }
        }
        MeetSessionListener l = sessionListener;
        if (l != null && canUpdate) {
            l.onComponentStarted(this, componentInfo);
        }
    }

    public List<MeetDialInNumber> getTelephonyCallinNumbers() {
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers mSessionValid=" + sessionValid);
        // Returns an empty list when the session is invalid or has no interactor.
        if (!sessionValid) {
            Log.e(TAG, "Get phone number info failed because of invalid session");
            return new ArrayList<>();
        }

        List<MeetDialInNumber> dialInNumberList = new ArrayList<>();
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor == null) {
            Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            return dialInNumberList;
        }

        // Reads the board's telephone_conf string from the sdk store. An empty result yields an
        // empty list.
        String jsonStringPhoneNumbers = sdk.queryString(interactor.getBoardId(), null, "telephone_conf");
        Log.i(TAG, "jsonStringPhoneNumbers = " + jsonStringPhoneNumbers);
        postServerLog("MxSessionCoreImpl", "getTelephonyCallinNumbers jsonStringPhoneNumbers=" + jsonStringPhoneNumbers);
        if (jsonStringPhoneNumbers.length() > 0) {
            try {
                JSONObject jsonObject = new JSONObject(jsonStringPhoneNumbers);
                JSONArray array = (JSONArray) jsonObject.opt("numbers");
                // Each entry of numbers becomes one dial-in record: is_default and location are
                // optional, number is required. If a JSONException occurs, the entries parsed so
                // far are kept.
                for (int i = 0; i < array.length(); ++i) {
                    MeetDialInNumber numberInfo = new MeetDialInNumber();
                    JSONObject objet = array.optJSONObject(i);
                    numberInfo.setDefault(objet.optBoolean("is_default"));
                    numberInfo.setLocation(objet.optString("location"));
                    numberInfo.setNumber(objet.getString("number"));
                    dialInNumberList.add(numberInfo);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "getNumbersInfo: the mLiveSession is invalid!");
            }
        }

        return dialInNumberList;
    }

    @Override
    public MeetSettingsInteractor getLiveSessionInteractor() {
        // Returns null after cleanup.
        return liveSessionInteractor;
    }

    public UserBinder getSessionSettings() {
        // Returns null when there is no interactor.
        if (liveSessionInteractor != null) {
            return liveSessionInteractor.getUserBinder();
        }
        return null;
    }

    /**
     * Marks whether the session is valid.
     *
     * @param valid {@link Boolean} means session value.
     */
    public void setSessionValid(boolean valid) {
        // The only way to open the gate that the guarded methods check.
        sessionValid = valid;
    }

    /**
     * Session key received: passes it to the pending join callback.
     *
     * @param key {@link String} received by session callback
     */
    @Override
    public void onSessionKeyReceived(String key) {
        // One-shot: the first key after start or join completes the caller and clears the handoff.
        // A key that arrives before that completion is dropped.
        if (sessionKeyCallback != null) {
            sessionKeyCallback.onCompleted(key);
            sessionKeyCallback = null;
        }
    }

    public boolean hasOtherParticipants() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            // Decided from the bound files alone. With exactly one, which must be a BinderPage,
            // the result is true unless it is private. With none it is false, and with two or more
            // it is true.
            if (interactor.getBoundFiles().size() == 1) {
                return !((BinderPage) interactor.getBoundFiles().get(0)).isPrivate();
            } else {
                return interactor.getBoundFiles().size() > 0;
            }
        }
        return false;
    }

    public void startCoBrowse(final AudioProvider.CoBrowseConfig config, final AudioProvider.CoBrowseListener listener, final MeetCallback<AudioProvider> callback) throws Exception {
        postServerLog(TAG, "startCoBrowse mSessionValid=" + sessionValid);
        // Mirrors joinCoBrowse but starts co-browse instead. Guards are 259 and 2050, with no
        // thread check.
        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.w(TAG, "Start co-browse failed because of invalid session");
            return;
        }

        if (coBrowseProvider != null) {
            callback.onFailed(MeetErrorCodes.create(2050));
            return;
        }

        postServerLog(TAG, "startCoBrowse create Provider");
        coBrowseProvider = new CoBrowseManager(context, sdk, liveSessionInteractor);
        providers.add(coBrowseProvider);
        // As in joinCoBrowse, errors release the provider before reaching the caller's listener.
        AudioProvider.CoBrowseListener coBrowseListener = new AudioProvider.CoBrowseListener() {
            @Override
            public void onError(MeetError error) {
                resetCoBrowseProvider();
                listener.onError(error);
            }
        };
        coBrowseProvider.startCoBrowse(config, coBrowseListener, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(coBrowseProvider);
                postServerLog(TAG, "Start co-browse successfully");
                Log.d(TAG, "startCoBrowse successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetCoBrowseProvider();
                callback.onFailed(error);
                String errorMessage = "Failed to start co-browse and error code is " + error.getCode() +
                        ", error message is " + error.getMessage();
                postServerLog(TAG, errorMessage);
                Log.e(TAG, errorMessage);
            }
        });
    }

    public void startRecording(final MeetCallback<String> callback) {
        postServerLog("MxSessionCoreImpl", "startRecording mSessionValid=" + sessionValid);
        // Off the main thread this fails with code 5.
        if (!MeetSessionManager.isMainThread()) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(5));
            }
            Log.e(TAG, "startRecording failed not in main thread");
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Start recording failed because of invalid session");
            return;
        }

        Log.w(TAG, "startRecording callback=" + callback);

        // Starting is allowed only from STOPPED. A paused recording, for example, fails with 1793
        // and must be resumed instead.
        if (SessionStatus.fromValue(liveSessionInteractor.getRecordingState()) != SessionStatus.STOPPED) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(1793));
            }
            return;
        }
        setRecordingState(SessionStatus.STARTED, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i(TAG, "Start recording successfully!");
                // After the state change succeeds, the recording url is fetched and becomes the
                // callback's result. If the fetch fails, the caller gets 1794.
                liveSessionInteractor.getRecordingUrl(new Callback<String>() {
                    @Override
                    public void onCompleted(final String res) {
                        Log.i(TAG, "Get recording url successfully and url is " + res);
                        if (callback != null) {
                            callback.onCompleted(res);
                        }

                    }

                    @Override
                    public void onError(int errorCode, String message) {
                        Log.e(TAG, "Fail to get the recording url and error code is " + errorCode + ", error message is " + message);
                        if (callback != null) {
                            callback.onFailed(MeetErrorCodes.create(1794, message));
                        }
                    }
                });
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "Fail to start recording and error code is " + error.getCode() +
                        ", error message is " + error.getMessage());
                if (callback != null) {
                    // A failure from setRecordingState, such as 1795, is passed on unchanged.
                    callback.onFailed(error);
                }
            }
        });
    }

    public void updateSessionParams(List<String> data,
                                    List<String> presentors,
                                    List<String> hosts,
                                    List<String> mutes,
                                    List<String> unMutes,
                                    Map<String, List<String>> removed,
                                    String pageLabel, final MeetCallback<Void> callback) {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            // Adapts the interactor's callback to the caller's. Without an interactor, the
            // caller's callback is never called.
            interactor.updateSessionParams(data, presentors, hosts, mutes, unMutes, removed, pageLabel, new Callback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onError(int errorCode, String message) {
                    if (callback != null) {
                        callback.onFailed(MeetErrorCodes.create(errorCode, message));
                    }
                }
            });
        }
    }

    public void startScreenShare(final Object permissionResultData, final ScreenShare.ScreenShareListener listen, final MeetCallback<ScreenShare> callback) throws Exception {
        postServerLog("MxSessionCoreImpl", "startScreenShare mSessionValid=" + sessionValid);
        MeetSessionManager.checkMainThread();
        if (callback == null || listen == null) {
            // Same guards as joinScreenShare, including the 514 refusal for an existing provider.
            throw new Exception("Callback and listen can not be null while start component!");
        }

        if (!sessionValid) {
            callback.onFailed(MeetErrorCodes.create(259));
            Log.e(TAG, "Start screen share failed because of invalid session");
            return;
        }

        if (screenShareProvider != null) {
            callback.onFailed(MeetErrorCodes.create(514));
            return;
        }

        postServerLog(TAG, "startScreenShare create Provider");

        screenShareProvider = new ScreenShareProvider(context, sdk, liveSessionInteractor);
        providers.add(screenShareProvider);
        screenShareProvider.setStopListener(new ScreenShareSession.StopListener() {
            @Override
            public void onStopped() {
                Log.w(TAG, "onScreenShareStopped");
                postServerLog(TAG, "onScreenShareStopped");
                resetScreenShareProvider();
            }
        });
        screenShareProvider.prepare();
        // The permission result data is handed straight to the provider.
        screenShareProvider.startSharing(permissionResultData, listen, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                callback.onCompleted(screenShareProvider);
                postServerLog(TAG, "Start screen share successfully");
                Log.i(TAG, "StartScreenShare successfully");
            }

            @Override
            public void onFailed(MeetError error) {
                resetScreenShareProvider();
                callback.onFailed(error);
                postServerLog(TAG, "Failed to start screen share and error code is " +
                        error.getCode() + ", error message is " +
                        error.getMessage());
                Log.e(TAG, "Failed to start screen share and error code is " +
                        error.getCode() + ", error message is " + error.getMessage());
            }
        });
    }

    /**
     * Returns the inverse of {@link #isSessionTerminated()}.
     *
     * @return {@link Boolean} true while this session is not terminated.
     */
    public boolean isSessionNotActive() {
        // Also true when there is no interactor, because isSessionTerminated is then false.
        return !isSessionTerminated();
    }

    public void stopRecording(final MeetCallback<Void> callback) {
        postServerLog("MxSessionCoreImpl", "stopRecording mSessionValid=" + sessionValid);
        if (rejectIfNotMainThread("stopRecording failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "Stop recording failed because of invalid session");
            return;
        }
        Log.w(TAG, "stopRecording callback=" + callback);

        // On success, a co-browse in progress also stops its recording.
        setRecordingState(SessionStatus.STOPPED, callback);
    }

    public boolean isCoBrowsing() {
        // Like the other sharing checks, this reads the interactor's state.
        return isComponentStarted(MeetFeature.CoBrowse);
    }

    public void setLoadFilesListener(Callback<Void> listener) {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            interactor.setLoadFilesListener(listener);
        }
    }

    public boolean isComponentStarted(MeetFeature component) {
        // False while invalid or without an interactor. Otherwise the answer comes from the
        // interactor's flags, not from whether this object holds a provider.
        if (!sessionValid) {
            Log.e(TAG, "Get component status because of invalid session");
            return false;
        }

        if (liveSessionInteractor == null) {
            return false;
        }

        boolean isStarted = false;

        switch (component) {
            case Audio:
                isStarted = liveSessionInteractor.isAudioStarted();
                break;
            case Video:
                isStarted = liveSessionInteractor.isVideoStarted();
                break;
            case ScreenShare:
                isStarted = liveSessionInteractor.isScreenShareStarted();
                break;
            case FilePresenting:
                isStarted = liveSessionInteractor.isFilePresentingStarted();
                break;
            case Chat:
                isStarted = liveSessionInteractor.isChatStarted();
                break;
            case CoBrowse:
                isStarted = liveSessionInteractor.isCoBrowseStarted();
                break;
        }
        Log.d(TAG, "isComponentStarted type = {} isStarted = {}", component, isStarted);
        // Every call also posts a server log line.
        postServerLog("MxSessionCoreImpl", "isComponentStarted type=" + component + "\uff0c isStarted=" + isStarted);

        return isStarted;
    }

    public void unmutePeers(final List<MeetParticipant> participants, final MeetCallback<Void> callback) {
        if (rejectIfNotMainThread("unmute peers failed because of not in main thread", callback)) {
            return;
        }

        if (!sessionValid) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            Log.e(TAG, "unmute peers failed because of invalid session");
            return;
        }

        // A null or empty list fails with code 2.
        if (participants == null || participants.size() == 0) {
            Log.e(TAG, "Unmute peers failed because of invalid participant list");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(2));
            }
            return;
        }

        if (audioProvider != null) {
            Log.i(TAG, "unmutePeers: send unmute request to mms.");
            // One unmute per participant. As in mutePeers, the callback completes right after the
            // requests are issued, and a failed reply calls onFailed with a null error.
            for (MeetParticipant p : participants) {
                postServerLog(TAG, "unmutePeer going through Audio Server p=" + p);
                audioProvider.unmute(p.getParticipantId(), new MeetCallback<Boolean>() {
                    @Override
                    public void onCompleted(Boolean aBoolean) {
                        Log.i(TAG, "unmutePeers onCompleted");
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        if (callback != null) {
                            callback.onFailed(null);
                        }
                    }
                });
            }

            if (callback != null) {
                callback.onCompleted(null);
            }
        } else {
            Log.i(TAG, "unmutePeers: send unmute request to biz.");
            ApiRequest request = new ApiRequest("UNMUTE_V2");
            request.setObjectId(liveSessionInteractor.getBoardId());
            request.setRequestId(UUID.randomUUID().toString());
            List<String> objects = new ArrayList<>();
            for (MeetParticipant p : participants) {
                // The server path sends MeetRecording ids as roster_ids, so every entry must be a
                // MeetRecording.
                objects.add(((MeetRecording) p).getId());
            }
            request.putData("roster_ids", objects);
            sdk.execute(request, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String id) {
                    if (response.isSuccess()) {
                        if (callback != null) {
                            callback.onCompleted(null);
                        } else {
                            Log.i(TAG, "unmutePeers successfully");
                        }
                    } else if (response.isFinished()) {
                        if (callback != null) {
                            callback.onFailed(MeetErrorCodes.create(response.getErrorCode(), response.getErrorDescription()));
                        } else {
                            Log.e(TAG, "Failed to unmute peers and error code is " +
                                    response.getErrorCode() + ", error message is " +
                                    response.getErrorDescription());
                        }
                    }
                }
            });
        }
    }

    public boolean isEnding() {
        // True only between the start of an end or leave request and its result.
        Log.i(TAG, "isEnding: {}", isEnding);
        return isEnding;
    }

    public boolean isFilePresenting() {
        return isComponentStarted(MeetFeature.FilePresenting);
    }

    public boolean isFlexibleSession() {
        // False when there is no interactor. isAudioOn and isSharingEnabled behave the same way.
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.isFlexibleSession();
        }
        return false;
    }

    public boolean isSessionTerminated() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        // False without an interactor, which makes isSessionNotActive true in that case.
        if (interactor != null) {
            return interactor.isSessionTerminated();
        }
        return false;
    }

    public boolean isAudioOn() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.isAudioOn();
        }

        return false;
    }

    public boolean isOnceJoinedAudio() {
        return onceJoinedAudio;
    }

    public boolean isOnceJoinedVideo() {
        return onceJoinedVideo;
    }

    public boolean isSharingEnabled() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        if (interactor != null) {
            return interactor.isSharingEnabled();
        }
        return false;
    }

    /**
     * Active while the session is valid and the server has it ready.
     */
    public boolean isActive() {
        return sessionValid && isLiveSessionReady();
    }

    /**
     * Locked to this user: this user hosts the meet.
     */
    public boolean isLocked() {
        MeetParticipant myself = getMyself();
        // False while the session is invalid, because getMyself then returns null.
        return myself != null && ((MeetRecording) myself).isHost();
    }

    public boolean isAttendee() {
        MeetParticipant myself = getMyself();
        // True only for a participant who is neither host nor presenter.
        return myself != null && !((MeetRecording) myself).isHost() && !((MeetRecording) myself).isPresenter();
    }

    public boolean isRecording() {
        // True for both STARTED and RESUMED raw states.
        return getRecordingStatus() == MeetStatus.Started;
    }

    public boolean isVideoOn() {
        // Reflects only whether this client holds a video provider, not isComponentStarted for
        // video.
        return videoProvider != null;
    }

    public boolean isAudioPermissionGranted() {
        // Checks whether this app or its calling process holds the permission. The camera check
        // works the same way.
        return context.checkCallingOrSelfPermission(android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isCameraPermissionGranted() {
        return context.checkCallingOrSelfPermission(android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    public SessionStatus getState() {
        // Only STARTED or STOPPED is ever returned.
        return isLiveSessionReady() ? SessionStatus.STARTED : SessionStatus.STOPPED;
    }

    public String getTopic() {
        MeetSettingsInteractor interactor = this.liveSessionInteractor;
        // An empty string without an interactor.
        return interactor == null ? "" : interactor.getTitle();
    }

    /**
     * The page being shared.
     */
    public BinderPage getSharingPage() {
        return getSessionInfo();
    }

    /**
     * This user's phone connection, as the roster reports it.
     */
    public Telephony getTelephony() {
        // The own participant is looked up once, when this is called. Its telephony state is then
        // read on each getStatus call and mapped by ordinal position, so both enums must list
        // their values in the same order. Without an own participant the status is None.
        final MeetParticipant myself = getMyself();
        return new Telephony() {
            @Override
            public Status getStatus() {
                return myself == null ? Status.None : Status.values()[myself.getTelephonyState().ordinal()];
            }
        };
    }

    public boolean hasFilesToSave() {
        // False when the attachment list is null, which happens without an interactor, or when it
        // is empty.
        List<FileEntity> files = getAttachments();
        return files != null && !files.isEmpty();
    }

    public void saveFiles(final ApiCallback<Void> callback) {
        // Sent without a roster id.
        request("MEET_SAVE_FILES", null, callback);
    }

    /**
     * Sends the meet's recording to a participant.
     */
    public void sendRecording(MeetRecording roster, final Callback<Void> callback) {
        // The participant is identified by its MeetRecording id, sent as roster_id.
        request("MEET_SEND_RECORDING", roster.getId(), new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                if (callback != null) {
                    callback.onError(errorCode, errorMessage);
                }
            }
        });
    }

    /**
     * Leaves the session; the callback hears when it is left.
     */
    public void stop(final Callback<Void> callback) {
        // Adapts quitSession's callback. Any failure, such as 259, reaches the caller as a code
        // and message.
        quitSession(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                if (callback != null) {
                    callback.onError(error.getCode(), error.getMessage());
                }
            }
        });
    }

    /**
     * The public links of the meet's recording reach the invitation: view, picture and download.
     */
    public void fetchRecordingPublicViewUrl(final InvitationInteractor invitation) {
        // Requires an interactor for the board id.
        ApiRequest request = new ApiRequest("MEET_GET_RECORDING_PUBLIC_URL");
        request.setObjectId(liveSessionInteractor.getBoardId());
        request.setRequestId(UUID.randomUUID().toString());
        sdk.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                if (response.isSuccess()) {
                    // On success the view, picture and download urls from the response data go to
                    // the invitation. A finished failure goes to reportError.
                    JsonData data = response.getData();
                    invitation.sendInvitation(data.getString("url"), data.getString("picture_url"), data.getString("download_url"));
                } else if (response.isFinished()) {
                    invitation.reportError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private void request(String type, String rosterId, final ApiCallback<Void> callback) {
        // Shared request helper: board id plus a fresh random request id, with roster_id added
        // only when given.
        ApiRequest request = new ApiRequest(type);
        request.setObjectId(liveSessionInteractor.getBoardId());
        request.setRequestId(UUID.randomUUID().toString());
        if (rosterId != null) {
            request.putData("roster_id", rosterId);
        }
        sdk.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                // A null callback means the result is ignored. A response that is neither
                // successful nor finished is also ignored, so the callback fires only on a final
                // answer.
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else if (response.isFinished()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
