package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrazo.binder.core.MeetDefaults;
import com.belrazo.binder.core.MeetSettings;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetStarter;
import com.belrazo.binder.sdk.SdkProvider;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.MeetConfig;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.audio.MeetEventHandler;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.meetsdk.session.MeetSessionManager;
import com.belrazo.meetsdk.session.SessionConfig;
import com.belrazo.meetsdk.share.FilePresentingProvider;
import com.belrazo.meetsdk.video.VideoSession;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import com.belrazo.util.MessageFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * State is reached through the static instance, which may be null, so static helpers check it
 * first. The class listens for foreground changes and sensor events.
 */
public class LiveMeetManager implements Foreground.Listener, SensorEventListener {
    private final static String TAG = "LiveMeetManager";

    public interface MeetStartCallback {
        void onCompleted2(String content);
        void onFailed2(int errorCode, String errorMsg);
    }

    public interface MeetStatusListener {
        void onError3(int errorCode, String reason);
        void onHostStateChanged(HostStatus state);
        void onHostAvailable(String hostName);
    }

    public interface AudioJoinCallback {
        void onCompleted3();
        void onError4(MeetError error);
    }

    public enum HostStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    /**
     * volatile so the instance written by one thread is seen by static readers on others.
     */
    private static volatile LiveMeetManager instance;
    private static ActionListener<Meet> meetCallback;

    Foreground foreground;
    Application application;

    private boolean sensorRegistered;
    private boolean audioMuted;
    private boolean speakerOn;
    private boolean audioMuted2;
    private boolean audioMuted3;

    private PowerManager           powerManager;

    private boolean isPresenter = false;
    private AtomicInteger pendingCount = new AtomicInteger(0);

    private boolean joinInProgress = false;
    private boolean endingMeet = false;

    private Toast toast;
    private Map<String, List<String>> inviteeGroups = new HashMap<>();
    private String currentMeetId = null;
    private long lastEventTime = 0;

    private AudioCall audioCall;
    com.belrazo.meetsdk.session.MeetSessionImpl2 meetSession;

    private MeetProvider chatSession;
    private FilePresentingProvider filePresenter;
    private VideoSession callManager;
    private MeetEventHandler audioProvider;
    private ScreenShareSession screenShareSession;

    private MeetConfig.MeetEventSink cameraFacing;

    private MeetSettings.MeetOptions callSettings;

    private void showToast(String content) {
        // getView() may be null for text toasts on newer Android, and then this check does not
        // block a new toast.
        if (toast != null && toast.getView() != null && toast.getView().isShown()) {
            Log.w(TAG, "showToast: already showing!");
            return;
        }
        // A repeat is suppressed only when e_2.c holds for the new text and the last shown text,
        // and less than 10 s (10 * 1000 ms) has passed. Despite its name, currentMeetId holds the
        // last toast text here.
        if(content != null && c.a.a.a.a.e_2.c(content, currentMeetId)) {
            if(System.currentTimeMillis() - lastEventTime < 10 * 1000) {
                Log.w(TAG, "showToast: too short!");
                return;
            }
        }
        lastEventTime = System.currentTimeMillis();
        currentMeetId = content;
        toast = Toast.makeText(AppResources.getAppContext(), content, Toast.LENGTH_SHORT);
        toast.show();
    }

    private void sendMeetEvent() {
        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(517));
    }

    public static void logDebug(String content) {
        // Before the instance exists, log calls are dropped.
        if(instance == null) {
            return;
        }

        com.belrazo.meetsdk.session.MeetSessionImpl2 meetSession = instance.getMeetSession();
        if (meetSession != null) {
            meetSession.postServerLog(TAG, content);
        }
    }

    private void endMeet(final com.belrazo.meetsdk.MeetCallback<Void> callback) {
        // Only proceeds when isMeetLocked() holds. Otherwise it logs and returns without calling
        // the callback.
        if(!isMeetLocked()) {
            Log.e(TAG, "end meet failed for no meet in progress or is not host");
            return;
        }

        Log.i(TAG, "End meet begin");
        forceEndMeet(callback);
    }

    public static void logWithTag(String tag, String content) {
        if(instance == null) {
            return;
        }

        com.belrazo.meetsdk.session.MeetSessionImpl2 meetSession = instance.getMeetSession();
        if (meetSession != null) {
            meetSession.postServerLog(tag, content);
        }
    }

    public static void logFormatted(String tag, String contentFormat, Object... ps) {
        if(instance == null) {
            return;
        }

        // The message is formatted only when there is a session to post it to.
        com.belrazo.meetsdk.session.MeetSessionImpl2 meetSession = instance.getMeetSession();
        if (meetSession != null) {
            String content = MessageFormatter.arrayFormat(contentFormat, ps).getMessage();
            meetSession.postServerLog(tag, content);
        }
    }

    private void joinMeet(
            final String meetId,
            final String agentName,
            final boolean audio,
            final com.belrazo.binder.ui.meet.LiveMeetManager.MeetStatusListener meetStatusListener,
            boolean joinAsHost,
            final com.belrazo.binder.ui.meet.LiveMeetManager.AudioJoinCallback callback) {
        // If preparation fails, only the status listener hears of it. The AudioJoinCallback is not
        // called on that path.
        MeetStarter.getInstance().prepareMeet(meetId, joinAsHost, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                joinMeetWithAccount2(meetId, agentName, audio, meetStatusListener, callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if(meetStatusListener != null) {
                    meetStatusListener.onError3(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Without a session in progress this returns without calling the callback, so callers of
     * endMeet also get no result in that case.
     */
    private void forceEndMeet(final com.belrazo.meetsdk.MeetCallback<Void> b) {
        if(!isMeetInProgress()) {
            Log.w(TAG, "forceEndMeet: the meet is not in progress.");
            return;
        }

        Log.i(TAG, "forceEndMeet");
        logWithTag(TAG, "forceEndMeet()");
        final LiveMeetManager liveMeetManager = getInstance();
        com.belrazo.meetsdk.session.MeetSessionImpl2 meetProviderSession = liveMeetManager.getMeetSession();
        // The meet id is read before the async call because cleanup() runs in the callbacks and
        // the event posted there still needs the id.
        final String meetId = meetProviderSession.getSessionId();
        meetProviderSession.forceEndSession(new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void c) {
                Log.i(TAG, "End meet successfully!");
                logWithTag(TAG, "forceEndMeet() onCompleted");
                // Order on success: mark the current UC call ENDED, post the 257 event, notify the
                // caller, then clean up last.
                final CallSession session = UcCallManager.getInstance().getCurrentSession();
                if (session instanceof CallSessionImpl) {
                    CallSessionImpl.updateCallStatus(((CallSessionImpl) session).getCall(), CallState.ENDED, null);
                }

                MeetEventBus.MeetEvent meetEvent = new MeetEventBus.MeetEvent(257);
                meetEvent.meetId = meetId;
                MeetEventBus.post(meetEvent);
                if(b != null) {
                    b.onCompleted(null);
                }
                cleanup();
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "End meet failed and error code is " + error.getCode() + ", error message is " + error
                        .getMessage());
                logFormatted(TAG, "forceEndMeet() onFailed, error={}", error);
                // Error code 403 is handled as if the meet had ended: the same 257 event is posted
                // and local state is cleaned up, but the caller still gets onFailed. Other errors
                // leave the session in place.
                if(error.getCode() == 403) {
                    MeetEventBus.MeetEvent meetEvent = new MeetEventBus.MeetEvent(257);
                    meetEvent.meetId = meetId;
                    MeetEventBus.post(meetEvent);
                    cleanup();
                }

                if(b != null) {
                    b.onFailed(error);
                }
            }
        });
    }

    private boolean isMeetAvailable() {
        if (this.meetSession != null) {
            Binder binder = this.meetSession.getBinder();
            List<MeetParticipant> participants = this.meetSession.getParticipants();
            if (binder != null && participants != null && binder.isMeet()) {
                for (MeetParticipant mp : participants) {
                    // An empty participant list yields true. One muted participant makes the meet
                    // unavailable.
                    if (((MeetRecording) mp).isMuted()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    public static String[] getLastCallInInfo(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("last_user", 0);

        if (sharedPreferences != null){
            // Both keys must exist. Otherwise an empty array is returned, never null, so callers
            // check the length.
            if (sharedPreferences.contains("last_call_in_location")
                    && sharedPreferences.contains("last_call_in_num")) {
                return new String[]{
                        sharedPreferences.getString("last_call_in_location", null),
                        sharedPreferences.getString("last_call_in_num", null)
                };
            }
        }
        return new String[0];
    }


    /**
     * whether the live meet is in progress.
     *
     * @return whether the live meet is in progress.
     */
    public static boolean isMeetInProgress() {
        if(instance == null) {
            return false;
        }
        Log.d(TAG, "isMeetInProgress: {}", instance.getMeetSession());
        // A session that is ending counts as not in progress.
        return (instance.getMeetSession() != null && !instance.getMeetSession().isEnding());
    }

    public static boolean isMeetOfBinder(String meetId) {
        if(TextUtils.isEmpty(meetId))
            return false;

        // Returns false for an empty id, a missing instance or no current meet id.
        if(instance != null && instance.getMeetId() != null) {
            return TextUtils.equals(instance.getMeetId(), meetId);
        }
        return false;
    }

    private void resetAudioFlag() {
        if (callSettings != null) {
            Log.i(TAG, "reset 'audio on' flag.");
            callSettings.audioOn = false;
        }
    }

    private void startSession2(SessionConfig.JoinParams mxSessionConfig, boolean speakerOn, final MeetStartCallback callback) {
        logFormatted(TAG, "startSession(), mxSessionConfig={}, speakerOn={}", mxSessionConfig, speakerOn);
        final MeetError error = checkMeetPreconditions(null);
        if (error != null) {
            if (callback != null)
                callback.onFailed2(error.getCode(), error.getMessage());
            return;
        }

        // The default can only turn the speaker on. A true value in the config is never cleared,
        // and the speakerOn argument is only logged.
        mxSessionConfig.speakerOn = mxSessionConfig.speakerOn || MeetDefaults.isSpeakerOnByDefault();
        Log.i(TAG, "startSession begin");

        try {
            MeetSessionManager.getInstance().join(application, "https://www.meet.example", SdkProvider.getSdk(),
                    mxSessionConfig, sessionEventListener,
                    new com.belrazo.meetsdk.MeetCallback<com.belrazo.meetsdk.session.MeetSessionImpl2>() {
                @Override
                public void onCompleted(com.belrazo.meetsdk.session.MeetSessionImpl2 session) {
                    Log.i(TAG, "startSession successfully!");
                    logWithTag(TAG, "startSession(), onCompleted");
                    foreground.addListener(LiveMeetManager.this);
                    // The session is stored before the calls below, so logWithTag and
                    // isMeetInProgress see it from here on.
                    meetSession = session;
                    session.setStatusListener(expirationListener);

                    session.setPresenterListener(roleChangeListener);

                    setProximityEnabled(true);

                    // The meet policy is applied only when isMeetLocked() holds for the new
                    // session.
                    boolean isLocked = isMeetLocked();
                    if (isLocked) {
                        applyMeetPolicy();
                    }

                    joinChat2();
                    final String meetId = session.getSessionId();
                    if (callback != null) {
                        callback.onCompleted2(meetId);
                    }
                    // Results of notifyStarted are ignored, so a failure here does not undo a
                    // started session.
                    MeetStarter.getInstance().notifyStarted(meetId, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {

                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }
                    });

                    NotificationManager2.getInstance().cancelMeetNotification(meetId);
                }

                @Override
                public void onFailed(MeetError error) {
                    logFormatted(TAG, "startSession(), onFailed, error={}", error);
                    CurrentSession.handleMeetError(error.getCode());
                    Log.e(TAG, "Start session failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                    if (callback != null) {
                        callback.onFailed2(error.getCode(), error.getMessage());
                    }
                    // Both flags are cleared on failure so a later start does not reuse the audio
                    // or screen-share choice from this attempt.
                    resetAudioFlag();
                    resetScreenShareFlag();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void resetSession() {
        Log.i(TAG, "resetSessionWithNewProxy");

        // Without a session nothing is reset. Otherwise screen share and video are each left first
        // and then re-evaluated, in that order.
        if(meetSession == null) {
            return;
        }
        quitScreenShare2(null);
        checkToJoinScreenShare();
        quitVideo2();
        checkToJoinOrLeaveVideo();
    }

    /**
     * May return null until the instance has been set.
     */
    public static LiveMeetManager getInstance() {
        return instance;
    }

    private void retrieveMeetBinder3(final String sessionKey, boolean syncLast, boolean query_local, final Callback<UserBinder> callback) {
        // An empty key and a missing SDK both return without calling the callback.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }
        final BinderSdk sdk = SdkProvider.getSdk();
        if (sdk != null) {
            ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            // Each request gets a fresh random id. fetch_latest is always sent, while query_local
            // is sent only when true.
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(sdk.getDeviceId());
            req.putData("meet_key", sessionKey);
            req.putData("fetch_latest", syncLast);
            if (query_local) {
                req.putData("query_local", Boolean.TRUE);
            }
            Log.i(TAG, "retrieveMeetBinder(), req={}", req);
            sdk.execute(req, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse resp, String requestId) {
                    if (resp.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                        UserBinder binder = null;
                        JsonData data = resp.getData();
                        // A successful response without data gives the callback a null binder.
                        if (data != null) {
                            binder = new UserBinder();
                            binder.setId(data.getString("id"));
                            binder.setDeviceId(sdk.getDeviceId());
                        }
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.e(TAG, "retrieveMeetBinder: invalid sdk");
        }
    }

    public static ActionListener<Meet> getMeetListener() {
        return meetCallback;
    }

    private MeetConfig.MeetEventSink getMeetSettings() {
        return cameraFacing;
    }

    public static boolean isAnnotationActivity(Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(AnnotationActivity.class);
    }

    private void onScreenShareStarted(final ScreenShare screenShare) {
        // A second start while one share is held is ignored and posts no 519 event.
        if (screenShareSession != null) {
            Log.w(TAG, "screenshareStarted but mScreenShareProvider is not null!");
            return;
        }
        screenShareSession = (ScreenShareSession) screenShare;
        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(519));
    }

    private void onScreenShareStopped(final MeetError error) {
        // Repeated stops are no-ops, so the 520 event is posted once per share.
        if (screenShareSession == null) {
            return;
        }
        screenShareSession = null;
        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(520));
        Log.i(TAG, "screenshareStopped: mIsPresenter={}", isPresenter);
        // The full-screen check runs before isPresenter is cleared below, because it only runs
        // while the flag is still set.
        if (isPresenter) {
            Log.i(TAG, "screenshareStopped: meet ended? " + !isMeetInProgress());
            {
                switchToFullScreenIfNeeded();
            }
        }
        // Only error code 522 shows the network message. Other errors and a null error stop
        // silently.
        if (error != null && 522 == error.getCode()) {
            UiUtils.showMessage(AppResources.getAppContext(), R.string.Unable_To_Screen_Share_Please_Check_Your_Network_Connectivity);
        }
        isPresenter = false;
    }

    public static void acceptToJoinCall(final Context context, final UserBinder binder, final Callback<Void> callback) {
        Log.i(TAG, "acceptToJoinCall: ");
        MeetError error = getInstance().checkMeetPreconditions(null);
        // On a precondition error, or when binder is null, the callback is never called.
        if (error != null) {
            return;
        }
        if(binder != null) {
            final Meet meet = new MeetImpl(binder);
            getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession session) {
                    Log.i(TAG, "joinAudioCall: completed");
                    // The call session is stored in the holder before the activity is launched.
                    // The peer passed in args is the meet host.
                    CallSessionHolder.getInstance().setSession(session);
                    Bundle args = new Bundle();
                    args.putParcelable("call_peer_user", new UserImpl(binder.getMeetHost()));
                    ActivityRegistry.launch(context, meet, args);
                    if (callback != null)
                        callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMsg) {
                    Log.e(TAG, "joinAudioCall: errorCode={}, errorMsg={}", errorCode, errorMsg);
                    if (callback != null)
                        callback.onError(errorCode, errorMsg);
                }
            });
        }
    }

    private void setMeetSettings(final MeetConfig.MeetEventSink settings) {
        cameraFacing = settings;
    }

    private void setMeetFlags2(MeetSettings.MeetOptions flags) {
        Log.i(TAG, "setMeetFlags(), flags={}", flags);
        callSettings = flags;
    }

    private void setScreenShareFlag(boolean muted) {
        audioMuted3 = muted;
    }

    /**
     * The screen-share flag is kept in audioMuted3.
     */
    private boolean isScreenShareFlag() {
        return audioMuted3;
    }

    private com.belrazo.meetsdk.session.MeetSessionImpl2 getMeetSession() {
        return meetSession;
    }

    private void shareAgentFiles2(final AgentFile agentFile, final AgentFolder parent, final com.belrazo.meetsdk.MeetCallback<Void> callback) {
        logWithTag(TAG, "shareAgentFiles()");
        getFileShareProvider().shareAgentFiles(agentFile, parent, new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareAgentFiles() onCompleted");
                // The caller is notified before the 517 status event is posted. The event is
                // posted only on success, and the same applies to the other share methods below.
                if (callback != null)
                    callback.onCompleted(null);
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareAgentFiles() onFailed, error={}", error);
                if (callback != null)
                    callback.onFailed(error);
            }
        });
    }

    private void shareBinderFiles2(final String boardId, final List<FileEntity> files, final com.belrazo.meetsdk.MeetCallback<Void> callback) {
        logFormatted(TAG, "shareBinderFiles(), binderId={}", boardId);
        getFileShareProvider().shareBinderFiles(boardId, files, new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareBinderFiles() onCompleted");
                if (callback != null)
                    callback.onCompleted(null);
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareBinderFiles() onFailed, error={}", error);
                if (callback != null)
                    callback.onFailed(error);
            }
        });
    }

    public static void saveLastCallIn(Context context, String callInLocation,
                                      String callInNumber) {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", 0).edit();
        // A value is written only when e_2.d is false for it. Because getLastCallInInfo needs both
        // keys, a skipped value means nothing is read back until both have been saved.
        if (!c.a.a.a.a.e_2.d(callInLocation))
            editor.putString("last_call_in_location", callInLocation);
        if (!c.a.a.a.a.e_2.d(callInNumber))
            editor.putString("last_call_in_num", callInNumber);
        // commit() writes synchronously, so the values are on disk when this returns.
        editor.commit();
    }


    private void switchToFullScreenIfNeeded() {
        // Switching happens when the meet is floating or overlays cannot be drawn, and only while
        // the meet is still in progress.
        if (FloatingMeetManager.getInstance().isFloating()
                || !CommonHelper.canDrawOverlays(AppResources.getAppContext())) {
            if(isMeetInProgress()) {
                getMeetSession().postServerLog(TAG, "onScreenShareStopped need switch to FullScreen ");
                FloatingMeetManager.getInstance().switchToFullScreen();
            }
        }
    }

    private void shareExistedFile2(final com.belrazo.meetsdk.MeetCallback<Void> callback) {
        logWithTag(TAG, "shareExistedFile()");
        getFileShareProvider().shareExistedFile(new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareExistedFile() onCompleted");
                if (callback != null)
                    callback.onCompleted(null);
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareExistedFile() onFailed, error={}", error);
                if (callback != null)
                    callback.onFailed(error);
            }
        });
    }

    private void shareGeoLocation2(final String path, final String mime, final long width, final long height,
                                  final String name, final Map<String, String> data,
                                  final com.belrazo.meetsdk.MeetCallback<Void> callback) {
        logFormatted(TAG, "shareGeoLocation(), path={}, fileName={}, width={}, height={}, thumbnailPath={}",
                path, mime, width, height, name);
        getFileShareProvider().shareGeoLocation(path, mime, width, height, name, data,
                new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareGeoLocation() onCompleted");
                if (callback != null)
                    callback.onCompleted(null);
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareGeoLocation() onFailed, error={}", error);
                if (callback != null)
                    callback.onFailed(error);
            }
        });
    }
}
