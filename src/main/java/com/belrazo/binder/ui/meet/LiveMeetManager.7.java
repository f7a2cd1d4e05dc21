package com.belrazo.binder.ui.meet;
import android.app.Application;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.os.PowerManager;
import android.text.TextUtils;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.config.MeetConfig;
import com.belrazo.binder.config.MeetSettingsManager;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.ContentUtils;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.core.SessionManager;
import com.belrazo.core.bluetooth.CoreClient;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.FileSharingProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.MeetSessionContract;
import com.belrazo.meetsdk.VideoCapture;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.filepresenting.FilePresentingProvider;
import com.belrazo.meetsdk.recording.RecordingProvider;
import com.belrazo.meetsdk.roster.MeetRoster;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.meetsdk.session.MeetSession;
import com.belrazo.meetsdk.session.MeetSessionImpl2;
import com.belrazo.meetsdk.session.MeetSessionManager;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Holds the state of a single live meet: the session, its file presenting provider, and the local
 * audio and video flags. It registers itself as a Foreground listener only after a join succeeds.
 */
public class LiveMeetManager implements Foreground.Listener, SensorEventListener {
    private static final String TAG = "LiveMeetManager";

    private volatile static LiveMeetManager instance;
    private static final List<String> floatViewClassNames = new ArrayList<>();
    private JoinCallTask meetListener;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private boolean speakerOn;
    private boolean audioMuted;
    private boolean sensorRegistered;
    MeetSessionImpl2 meetSession;
    private MeetProvider chatSession;
    private FilePresentingProvider filePresenter;
    private RecordingProvider recordingProvider;

    private CoreClient audioCall2;

    private ScreenShareSession screenShareSession;
    private AudioProvider coBrowseSession;
    private boolean myVideoOn;
    private boolean floatingShown;
    private VideoCapture.MeetEventSink cameraFacing;
    private MeetConfig.MeetOptions callSettings;
    private boolean cobrowseStarted = false;
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;

    private HashMap<String, MeetRoster> memberMap = new HashMap<>();
    private Object lock = new Object();
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private MXVideoThumbsContainerView.ThumbsMode thumbsMode = MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;

    private Map<String, List<String>> inviteeGroups = new HashMap<>();
    private long joinTimestamp = 0L;
    Application application;

    Foreground foreground;

    public interface AudioJoinCallback {
        void onJoinFailed(MeetError error);

        void onJoined();
    }

    public interface MeetStatusListener {
        void onError(int errorCode, String message);

        void onSessionAvailable(String sessionId);

        void onHostStateChanged(HostStatus status);
    }

    public void setProximityEnabled(boolean enabled) {
        Log.i(TAG, "setProximityEnabled: enabled={}", enabled);
    }

    public void acquireWakeLock() {
        // The lock is only acquired when it is not already held, so repeated calls do not stack
        // acquisitions.
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void releaseWakeLock() {
        if (wakeLock != null) {
            // With reference counting turned off, a single release() drops the lock no matter how
            // many times it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    public void setAudioRouted(boolean floatingShown) {
        this.floatingShown = floatingShown;
    }

    /**
     * Retrieve Meet Binder by id, then join the meet.
     */
    public void retrieveMeetBinder2(final String sessionKey, final String token, final boolean autoJoinAudio,
                                    final MeetStatusListener listener, final AudioJoinCallback audioMuted) {
        // The join goes ahead whether or not the binder lookup succeeds. inSameOrg stays false on
        // error, or when the binder or its host is missing.
        retrieveMeetBinder3(sessionKey, false, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meetBinder) {
                boolean inSameOrg = false;
                if (meetBinder != null && meetBinder.getMeetHost() != null) {
                    inSameOrg = TextUtils.equals(SessionManager.getInstance().getSession().getAccount().getOrgId(),
                            meetBinder.getMeetHost().getOrgId());
                }
                Log.i(TAG, "retrieveMeetBinder: inSameOrg={}", inSameOrg);
                joinMeet(sessionKey, token, autoJoinAudio, listener, inSameOrg, audioMuted);
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", errorCode, error);
                joinMeet(sessionKey, token, autoJoinAudio, listener, false, audioMuted);
            }
        });

    }

    public Bitmap getMonitorBitmap() {
        if (getMeetSession() == null) {
            Log.w(TAG, "getMonitorBitmap failed for session provider is null!");
            return null;
        }

        return getMeetSession().getScreenShareBitmap();
    }

    public MeetRecording getMyRoster() {
        // Reads meetSession under lock. A null session gives null rather than an error.
        synchronized (lock) {
            if (meetSession == null) {
                Log.e(TAG, "getMyRoster failed for session provider is null!");
                return null;
            }

            return (MeetRecording) meetSession.getMyself();
        }
    }

    public void joinMeetByMeetId(String meetId, MeetStatusListener listener, AudioJoinCallback audioMuted) {
        retrieveMeetBinder2(meetId, null, true, listener, audioMuted);
    }

    public void updateMeetOptions(boolean isMeScheduler, boolean autoJoinAudio) {
        MeetConfig.MeetOptions options = new MeetConfig.MeetOptions();
        options.withoutParticipant = isMeScheduler;
        // When audio is locked and auto join is not allowed, autoJoinAudio is forced to false
        // whatever the caller passed.
        if (LiveMeetManager.getInstance().isAudioLocked() && !AppConfig.isAutoJoinAllowed()) {
            options.autoJoinAudio = false;
        } else {
            options.autoJoinAudio = autoJoinAudio;
        }
        setMeetFlags2(options);
    }

    public enum HostStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    public String getMeetUrl() {
        if (getMeetSession() == null) {
            Log.e(TAG, "getMeetUrl failed for session provider is null!");
            return null;
        }

        // Builds the settings web URL, a slash, and the session id. It returns null when there is
        // no session.
        return String.format("%s/%s", AppResources.getSettings().getWebUrl(), getMeetSession().getSessionId());
    }

    public void joinMeetWithToken(final String meetId, String token, final MeetStatusListener listener, AudioJoinCallback audioMuted) {
        retrieveMeetBinder2(meetId, token, true, listener, audioMuted);
    }

    public void setStartTime(long startTime) {
        joinTimestamp  = startTime;
    }

    public void joinFileShare(final MeetCallback<Void> callback) {
        Log.d(TAG, "joinFileShare start");
        logWithTag(TAG, "joinFileShare()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Join file presenting failed for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.fromCode(274));
            }
            return;
        }
        // If file presenting is already joined, the call reports success without joining again.
        if (getFilePresenter() != null) {
            Log.w(TAG, "Join file presenting failed for has joined file presenting already!");
            getMeetSession().reportLog(TAG, "joinFileShare start, filePresentingProvider isn't null");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        // If joinFilePresenting throws, the exception is only printed and the callback is never
        // invoked.
        try {
            getMeetSession().joinFilePresenting(new FileSharingProvider.Listener() {
                @Override
                public void onSessionStopped(FileSharingProvider provider) {
                    // The provider is cleared when the session stops, so the next joinFileShare
                    // creates a new one.
                    filePresenter = null;
                    MeetEventBus.post(new MeetEventBus.MeetStatusEvent(518));
                }

                @Override
                public void onSessionChanged() {
                    MeetEventBus.post(new MeetEventBus.MeetStatusEvent(530));
                }
            }, new MeetCallback<FileSharingProvider>() {
                @Override
                public void onCompleted(FileSharingProvider provider) {
                    Log.i(TAG, "Join file presenting successfully!");
                    FilePresentingProvider presenter = (FilePresentingProvider) provider;
                    filePresenter = presenter;
                    presenter.setListener(filePresentingListener);
                    provider.getChatSession().addListener(chatEventListener);
                    filePresenter.setChatContentFilteredListener(new OnChatContentFilteredListener() {
                        @Override
                        public void onChatContentFiltered(ChatContent content, ChatContentFilter filter) {
                            // A file type that is not allowed is rejected with handle(false) and
                            // an alert. The alert is shown even when the filter is null.
                            if (!ContentUtils.isFileTypeAllowed(content)) {
                                if (filter != null) {
                                    filter.handle(false);
                                }
                                MXAlertDialog.showAlert(AppResources.getAppContext(),
                                        AppResources.getString(R.string.file_type_not_allowed),
                                        new MXAlertDialog.AlertCallback() {
                                            @Override
                                            public void onPositiveClick() {
                                            }
                                        });
                                return;
                            }
                            if (filter != null) {
                                filter.handle(true);
                            }
                        }
                    });
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "Join file presenting failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void saveMeetSettings(Callback<Void> callback) {
        // When the session has no settings interactor, the callback is never called.
        MeetSettingsInteractor interactor = getMeetSession().getSettingsInteractor();
        if (interactor != null) {
            interactor.save(callback);
        }
    }

    /**
     * With no session this returns an empty string rather than null.
     */
    public String getMeetTopic() {
        if (getMeetSession() == null) {
            return "";
        }
        return getMeetSession().getTopic();
    }

    public void turnOffMyVideo(MeetCallback<Void> callback) {
        Log.i(TAG, "turnOffMyVideo begin");
        logWithTag(TAG, "turnOffMyVideo()");
        if (getMeetSession() == null) {
            Log.e(TAG, "turnOffMyVideo, mSessionProvider is null");
            // myVideoOn is cleared on every path, including the early failures.
            myVideoOn = false;
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.fromCode(274));
            }
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "turnOffMyVideo, Has not joined video yet!");
            myVideoOn = false;
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.fromCode(1296));
            }
            return;
        }
        getVideoProvider().getLocalVideo().stopVideo(callback);
        myVideoOn = false;
        // The video-off event is posted right away. It does not wait for stopVideo to complete.
        MeetEventBus.VideoEvent event = new MeetEventBus.VideoEvent(1032);
        event.data = Boolean.FALSE;
        MeetEventBus.post(event);
        Log.i(TAG, "turnOffMyVideo successfully!");
    }

    public void turnOnMyVideo(VideoCapture.MeetEventSink captureSource, final MeetCallback<Void> callback) {
        Log.i(TAG, "turnOnMyVideo begin");
        logFormatted(TAG, "turnOnMyVideo(), videoCaptureSource={}", captureSource);
        if (getMeetSession() == null) {
            Log.e(TAG, "turnOnMyVideo,  mSessionProvider is null");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.fromCode(274));
            }
            return;
        }
        // Error 1296 is reported when the session exists but video has not been joined. Error 274
        // is reported when there is no session at all.
        if (getVideoProvider() == null) {
            Log.e(TAG, "Has not joined video yet!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.fromCode(1296));
            }
            return;
        }
        VideoProvider videoProvider = getVideoProvider();
        if (videoProvider != null) {
            videoProvider.getLocalVideo().startVideo(captureSource, new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "turnOnMyVideo successfully!");
                    logWithTag(TAG, "turnOnMyVideo() onCompleted");
                    MeetEventBus.VideoEvent event = new MeetEventBus.VideoEvent(1032);
                    event.data = Boolean.TRUE;
                    MeetEventBus.post(event);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "turnOnMyVideo failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                    logFormatted(TAG, "turnOnMyVideo() onFailed, error={}", error);
                    myVideoOn = false;
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
            // The flag is set as soon as start is requested, before the result arrives. The
            // onFailed branch sets it back to false.
            myVideoOn = true;
        }
    }

    public MeetSession.State getMeetState() {
        // With no session the state reads as STOPPED.
        if (getMeetSession() == null) {
            return MeetSession.State.STOPPED;
        }
        return getMeetSession().getState();
    }

    /**
     * Join the meet with the session id.
     *
     * @param meetId The session id of meet.
     */
    public void joinMeetWithAccount2(final String meetId, final String token, final boolean autoJoinAudio,
                                     final MeetStatusListener listener, final AudioJoinCallback audioMuted) {
        logFormatted(TAG, "joinMeetWithAccount(), meetId={}, speakOn={}", meetId, autoJoinAudio);
        // Requires instance to be set and getMeetId() to be non-null.
        if (instance.getMeetId().equals(meetId)) {
            FloatingMeetManager.getInstance().showFullScreen();
        } else {

            // The preconditions are only checked when joining a different meet than the current
            // one.
            final MeetError error = checkMeetPreconditions(null);
            if (error != null) {
                if (listener != null) {
                    listener.onError(error.getCode(), error.getMessage());
                }
                return;
            }
        }
        MeetSession.JoinParams joinParams = new MeetSession.JoinParams();
        joinParams.meetId = meetId;
        joinParams.password = token;
        try {
            Log.i(TAG, "joinMeetWithAccount begin!");
            MeetSessionManager.getInstance().joinSession(application,
                    "https://www.meetserver.example", AccountProvider.getInstance(),
                    joinParams, sessionEventsListener, new MeetCallback<MeetSessionImpl2>() {
                        @Override
                        public void onCompleted(final MeetSessionImpl2 session) {
                            Log.i(TAG, "joinMeetWithAccount successfully!");
                            logWithTag(TAG, "joinMeetWithAccount() onCompleted");
                            foreground.addListener(LiveMeetManager.this);
                            // meetSession must be assigned before the participant scan and the
                            // JoinCallTask below, because both read it.
                            meetSession = session;
                            session.setPresenterListener(roleChangeListener);
                            session.setStatusListener(expirationListener);
                            setProximityEnabled(true);
                            if (listener != null) {
                                listener.onSessionAvailable(session.getSessionId());
                            }
                            meetListener = LiveMeetManager.this.new JoinCallTask(session, listener, autoJoinAudio, audioMuted);
                            // clear the notifications if it is opened
                            NotificationManager2.getInstance().cancelNotification(meetId);
                            List<MeetParticipant> participants = meetSession.getParticipants();
                            boolean hasAnyOnlineRoster = false;
                            if (participants != null) {
                                for (MeetParticipant r : participants) {
                                    // Null entries are skipped. Every other participant is cast to
                                    // MeetRecording.
                                    if (r == null) continue;
                                    if (((MeetRecording) r).isOnline()) {
                                        hasAnyOnlineRoster = true;
                                        break;
                                    }
                                }
                            }
                            Binder binder = session.getBinder();
                            // A personal room with nobody online gets no join yet. The task stays
                            // in meetListener and the listener is told WAITING. invokePendingJoin
                            // runs the task later.
                            if (binder != null && binder.isPersonalRoom()
                                    && !hasAnyOnlineRoster) {
                                Log.i(TAG, "joinMeetWithAccount: completed, it is personal room.");
                                if (listener != null) {
                                    listener.onHostStateChanged(HostStatus.WAITING);
                                }
                                return;
                            }

                            // The task is cleared after it runs, so a later invokePendingJoin
                            // cannot join a second time.
                            meetListener.invokeJoin();
                            meetListener = null;
                        }

                        @Override
                        public void onFailed(final MeetError error) {
                            Log.e(TAG, "JoinSessionWithAccountForApp failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                            logFormatted(TAG, "joinMeetWithAccount() onFailed, error={}", error);
                            // A failed join clears the audio and video flags so the next attempt
                            // starts from a clean state.
                            resetAudioFlag();
                            resetVideoOnFlag();
                            // When the error marks this meet's session as invalid, only the
                            // progress UI is dismissed and the listener is not notified.
                            if (CurrentSession.isSessionError(meetId, error.getCode())) { //Session is not valid
                                ProgressHelper.dismiss();
                            } else {
                                if (listener != null) {
                                    listener.onError(error.getCode(), error.getMessage());
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void joinMeetWithAutoAudio(String meetId, boolean speakOn, MeetStatusListener listener, AudioJoinCallback audioMuted) {
        retrieveMeetBinder2(meetId, null, speakOn, listener, audioMuted);
    }

    public void invokePendingJoin() {
        // Copies the field before the null check, then clears it so the pending task runs at most
        // once per assignment.
        JoinCallTask task = meetListener;
        if (task != null) {
            task.invokeJoin();
            meetListener = null;
        }
    }

    public void joinScheduledMeet2(final UserBinder meetBinder, final MeetStatusListener listener) {
        // A null binder is ignored and the listener is not called.
        if (meetBinder == null) {
            Log.w(TAG, "joinScheduledMeet(), <meet> cannot be null!");
            return;
        }
        // Joining a meet that has already started switches the UI to full screen instead of
        // joining.
        if (meetBinder.isMeetStarted() && c.a.a.a.a.e_2.c(meetBinder.getMeetSessionKey(), this.getMeetId())) {
            Log.i(TAG, "joinScheduledMeet(), the meet has already started, swith to fullscreen.");
            FloatingMeetManager.getInstance().showFullScreen();
            return;
        }
        // Joins with auto join audio on and no audio join callback.
        joinMeetByMeetId(meetBinder.getMeetSessionKey(), listener, null);
    }

    public void setAudioEnabled(boolean on) {
        if (getMeetSession() != null) {
            getMeetSession().setOnceJoinedAudio(on);
        }
    }

    public void setCameraEnabled(boolean on) {
        if (getMeetSession() != null) {
            getMeetSession().setOnceJoinedVideo(on);
        }
    }

    public void stopSession(Callback<Void> callback) {
        if (getMeetSession() != null) {
            getMeetSession().stop(callback);
        }
    }

    public void unmuteParticipants(List<MeetParticipant> peers, MeetCallback<Void> callback) {
        logWithTag(TAG, "unmutePeers()");
        // This path reports error 259 when there is no session, unlike the join methods, which
        // report 274.
        if (getMeetSession() == null) {
            Log.w(TAG, "unmutePeers failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.fromCode(259));
            }
            return;
        }

        getMeetSession().unmutePeers(peers, callback);
    }


    public MeetSessionContract.MeetStatus getRecordingStatus() {
        // With no session the status reads as None.
        if (getMeetSession() == null) {
            Log.w(TAG, "Get recording status failed for session provider is null!");
            return MeetSessionContract.MeetStatus.None;
        }

        return getMeetSession().getRecordingStatus();
    }

    public MeetRecording getPresenterRoster() {
        if (getMeetSession() == null) {
            return null;
        }

        return getMeetSession().getPresenterRoster();
    }

    public void setPresenter(final MeetRecording roster) {
        logFormatted(TAG, "setPresenterTo(), roster={}", roster);
        if (getMeetSession() == null) {
            Log.w(TAG, "setPresenterTo failed for session provider is null!");
            return;
        }
        Log.i(TAG, "set presenter to " + roster);
        getMeetSession().setPresenterTo(roster);
    }

    public void joinPhoneCall(Call call, ApiCallback<CallSession> listener) {
        Log.i(TAG, "joinPBXCall, call={}", call);
        // A null call is ignored and the listener is never called.
        if (call != null) {
            ChatClientImpl.getInstance().joinCall(call, listener);
        }
    }

    /**
     * Pushes the locally stored meet settings to the current meet's binder as tags. It does
     * nothing when there is no session.
     */
    public void applyMeetSettings() {
        if (getMeetSession() == null) {
            return;
        }
        Binder binder = getMeetSession().getBinder();
        BinderInteractorContract interactor = new BinderInteractor3(binder);
        MeetSettingsManager.MeetSettings settings = MeetSettingsManager.getInstance().getMeetSettings();
        HashMap<String, String> flags = new HashMap<>();
        // a value of 2 leaves the flag unchanged
        int withoutShareFile = settings.withoutShareFile;
        // Each setting is three-valued: 2 leaves the flag out of the update, 1 writes "1", and any
        // other value writes "0". For example, withoutShareFile = 1 gives MEET_WITHOUT_SHARE_FILE
        // = "1", and withoutShareFile = 0 gives "0".
        if (withoutShareFile != 2) {
            flags.put("MEET_WITHOUT_SHARE_FILE", withoutShareFile == 1 ? "1" : "0");
        }
        int withoutSharing = settings.withoutSharing;
        if (withoutSharing != 2) {
            flags.put("MEET_WITHOUT_SHARING", withoutSharing == 1 ? "1" : "0");
        }
        int attendeeWithoutAnnotate = settings.attendeeWithoutAnnotate;
        if (attendeeWithoutAnnotate != 2) {
            flags.put("MEET_ATTENDEE_WITHOUT_ANNOTATE", attendeeWithoutAnnotate == 1 ? "1" : "0");
        }
        int withoutInvite = settings.withoutInvite;
        if (withoutInvite != 2) {
            flags.put("MEET_WITHOUT_INVITE", withoutInvite == 1 ? "1" : "0");
        }
        int withoutVideo = settings.withoutVideo;
        if (withoutVideo != 2) {
            flags.put("MEET_WITHOUT_VIDEO", withoutVideo == 1 ? "1" : "0");
        }
        int withoutAudio = settings.withoutAudio;
        if (withoutAudio != 2) {
            flags.put("MEET_WITHOUT_AUDIO", withoutAudio == 1 ? "1" : "0");
        }
        int attendeeWithoutInvite = settings.attendeeWithoutInvite;
        if (attendeeWithoutInvite != 2) {
            flags.put("MEET_ATTENDEE_WITHOUT_INVITE", attendeeWithoutInvite == 1 ? "1" : "0");
        }
        int participantListEnabled = settings.participantListEnabled;
        // This mapping is inverted because the setting says "enabled" while the flag says
        // "without". participantListEnabled = 0 writes MEET_WITHOUT_PARTICIPANT = "1". Any value
        // other than 0 or 2 writes "0".
        if (participantListEnabled != 2) {
            flags.put("MEET_WITHOUT_PARTICIPANT", participantListEnabled == 0 ? "1" : "0");
        }
        int manualJoinAudio = settings.manualJoinAudio;
        // This mapping is inverted: manualJoinAudio = 0 means auto join, so it writes
        // MEET_AUTO_JOIN_AUDIO = "1".
        if (manualJoinAudio != 2) {
            flags.put("MEET_AUTO_JOIN_AUDIO", manualJoinAudio == 0 ? "1" : "0");
        }
        int attendeeAudioWithoutUnmute = settings.attendeeAudioWithoutUnmute;
        if (attendeeAudioWithoutUnmute != 2) {
            flags.put("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE", attendeeAudioWithoutUnmute == 1 ? "1" : "0");
        }
        int attendeeAudioUnmuteOnEntry = settings.attendeeAudioUnmuteOnEntry;
        // This mapping is inverted: attendeeAudioUnmuteOnEntry = 0 writes
        // MEET_ATTENDEE_AUDIO_MUTEONENTRY = "1".
        if (attendeeAudioUnmuteOnEntry != 2) {
            flags.put("MEET_ATTENDEE_AUDIO_MUTEONENTRY", attendeeAudioUnmuteOnEntry == 0 ? "1" : "0");
        }
        int attendeeWithoutVideo = settings.attendeeWithoutVideo;
        if (attendeeWithoutVideo != 2) {
            flags.put("MEET_ATTENDEE_WITHOUT_VIDEO", attendeeWithoutVideo == 1 ? "1" : "0");
        }
        int hostUnmuteAllDisabled = settings.hostUnmuteAllDisabled;
        // These two mappings are inverted from "disabled" to "enable". hostUnmuteAllDisabled = 0
        // writes MEET_HOST_ENABLE_UNMUTE_ALL = "1", and the presenter setting below maps the same
        // way.
        if (hostUnmuteAllDisabled != 2) {
            flags.put("MEET_HOST_ENABLE_UNMUTE_ALL", hostUnmuteAllDisabled == 0 ? "1" : "0");
        }
        int presenterUnmuteAllDisabled = settings.presenterUnmuteAllDisabled;
        if (presenterUnmuteAllDisabled != 2) {
            flags.put("MEET_PRESENTER_ENABLE_UNMUTE_ALL", presenterUnmuteAllDisabled == 0 ? "1" : "0");
        }
        // When every setting is 2, no tag update is sent. The result of the update is not passed
        // back to the caller.
        if (flags.size() > 0) {
            interactor.updateBinderTags(flags, new Callback<Void>() {
                @Override
                public void onCompleted(Void result) {
                }

                @Override
                public void onError(int errorCode, String message) {
                }
            });
        }
    }

    public ScreenShareSession getScreenShareSession() {
        return screenShareSession;
    }

}
