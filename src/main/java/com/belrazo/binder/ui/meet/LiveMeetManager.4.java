package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.SensorEventListener;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.InvitationInteractor;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.model.interactor.MeetStarter;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.call.voip.CallSessionHolder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.CoreManager;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetEvents;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetProvider.MeetFeature;
import com.belrazo.meetsdk.MeetProvider.MeetStatus;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.fileshare.FilePresentingProvider;
import com.belrazo.meetsdk.media.MediaSession;
import com.belrazo.meetsdk.session.MeetSession.JoinParams;
import com.belrazo.meetsdk.session.MeetSessionImpl2;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Front for the current meet session: most queries return a neutral value, such as false, empty or
 * null, when no session exists, and most actions fail with the same not-in-session error.
 */
public class LiveMeetManager implements Foreground.Listener, SensorEventListener {

    private final static List<String> emptyList = new ArrayList<>();

    private PowerManager powerManager;
    private boolean sensorRegistered;
    private boolean proximityNear;
    private boolean inBackground;
    MeetSessionImpl2 meetSession;
    private FilePresentingProvider filePresenter;
    private MediaSession mediaSession;
    private AudioProvider coBrowseSession;
    private boolean meetJoined;
    private boolean floatingShown;
    private MeetEvents.Listener meetEventListener;
    private boolean cobrowseStarted = false;

    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;

    private boolean endingMeet = false;

    /**
     * When co-browse stops on its own, file presenting is stopped with the same error, or null.
     */
    private final AudioProvider.Listener coBrowseListener = new AudioProvider.Listener() {
        @Override
        public void onStopped(MeetError error) {
            stopFilePresenting(error);
        }
    };

    private long lastEventTime = 0L;


    public boolean isInCallSession() {
        // If the holder has a call session, its state decides even when it is not in a call; the
        // UC manager is checked only when the holder has none.
        CallSession callSession = CallSessionHolder.getInstance().getCallSession();
        if (callSession != null) {
            return callSession.isInCall();
        } else {
            callSession = UcCallManager.getInstance().getCallSession();
            if (callSession != null) {
                return callSession.isInCall();
            }
        }
        return false;
    }


    public interface MeetStartCallback {
        void onCompleted2(String meetKey);

        void onFailed2(int errorCode, String errorMessage);
    }


    public void startMeetWithConfig(JoinParams config, List<String> inviteeEmails,
                                    MeetStartCallback callback) {
        // Every public start path goes through here with enabled set to true.
        startMeetInternal(config, inviteeEmails, true, callback);
    }

    public void startMeetInternal(final JoinParams config, List<String> inviteeEmails, final boolean enabled,
                                  final MeetStartCallback callback) {
        // Overwrites any featureDisabled value the caller set, so the global settings always
        // decide it.
        config.featureDisabled = !CoreManager.getInstance().getSettings().isFeatureEnabled();
        Log.d("LiveMeetManager", "startMeet: config={}", config);
        // The session is started whether the preparation succeeds or not.
        MeetStarter.getInstance().prepare(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                startSession2(config, enabled, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                startSession2(config, enabled, callback);
            }
        });
    }

    public List<String> collectRequiredPermissions() {
        Log.d("LiveMeetManager", "requestPermissions: ");
        List<String> requiredPermissions = new ArrayList<>(2);


        MeetSessionImpl2 session = getMeetSession();

        // With no session nothing is added, so an empty list may mean either "all granted" or "no
        // session".
        if (isInCall2()) {
            if (session != null && !session.isAudioPermissionGranted()) {
                Log.d("LiveMeetManager", "requestPermissions: require RECORD_AUDIO permission");
                requiredPermissions.add(Manifest.permission.RECORD_AUDIO);

                // Phone state is asked for only together with audio, so it is never requested
                // while audio is already granted.
                requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        if (isSharingAllowed()) {
            if (session != null && !session.isCameraPermissionGranted()) {
                Log.d("LiveMeetManager", "requestPermissions: require CAMERA permission");
                requiredPermissions.add(Manifest.permission.CAMERA);
            }
        }
        return requiredPermissions;
    }


    public Binder getBinderObject() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getBinderObject failed for session provider is null!");
            return null;
        }
        return getMeetSession().getBinderObject();
    }

    public boolean isMeetActive() {
        if (getMeetSession() != null) {
            return getMeetSession().isActive();
        }
        return false;
    }


    /**
     * Returns a fresh empty list without a session, whereas the file and page getters return null.
     */
    public List<MeetParticipant> getParticipants() {
        if (getMeetSession() == null) {
            return new ArrayList<>();
        }
        return getMeetSession().getParticipants();
    }

    public boolean isMeetLocked() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isLocked();
    }

    /**
     * Ready means the floating view has been shown, not that the session is joined.
     */
    public boolean isMeetReady() {
        return floatingShown;
    }


    public boolean isRecording() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isRecording();
    }


    public boolean isCoBrowsing() {
        // Reads the field once into a local so the null check and the feature query use the same
        // reference.
        MeetSessionImpl2 session = meetSession;
        return session != null && session.isFeatureActive(MeetFeature.CoBrowse);
    }

    public boolean isFilePresenting() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isFeatureActive(MeetFeature.FilePresenting);
    }

    public List<BaseEntity> getAllBinderFiles() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getAllBinderFiles();
    }

    public List<FileEntity> getAllPages() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getAllPages();
    }


    public String genFolderNameForMeetFiles() {
        // Example: topic "Weekly sync" gives "Weekly sync " followed by the start time formatted
        // with the app's time flags; a missing meet object returns null.
        UserBinder meet = getMeetSession().getMeetObject();
        if (meet == null) {
            Log.w("LiveMeetManager", "genFolderNameForMeetFiles: invalid meet object!");
            return null;
        }
        Context context = ApplicationDelegate.getAppContext();
        String date = DateUtils.formatDateTime(context, meet.getStartTime(),
                UiUtils.getTimeFormatFlags(context) | 0x15);
        return String.format("%s %s", meet.getTopic(), date);
    }


    public void startCoBrowse2(AudioProvider.CoBrowseConfig config, final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "startCoBrowse(" + config.url + ")");

        MeetSessionImpl2 session = getMeetSession();
        if (session == null) {
            Log.i("LiveMeetManager", "start co-browse failed, not in session!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        // Only one co-browse session at a time; a second start fails without touching the session.
        if (coBrowseSession != null) {
            Log.i("LiveMeetManager", "start co-browse failed, already in co-browse!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(2050));
            }
            return;
        }

        try {
            Log.i("LiveMeetManager", "start co-browse...");
            session.startCoBrowse(config, coBrowseListener, new MeetCallback<AudioProvider>() {
                @Override
                public void onCompleted(AudioProvider audioProvider) {
                    Log.d("LiveMeetManager", "start co-browse successfully!");
                    logWithTag("LiveMeetManager", "startCoBrowse() onCompleted");
                    cobrowseStarted = true;
                    // The caller hears of success before the provider is stored as presenter, so
                    // code run from this callback cannot yet see it through setFilePresenter's
                    // state.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    // Set as active provider.
                    setFilePresenter(audioProvider);

                    // If the recording is started, then start to record co-browsing content.
                    if (getRecordingStatus() == MeetStatus.Started) {
                        audioProvider.startRecording(null);
                    }
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.i("LiveMeetManager", "start co-browse failed, error=" + meetError);
                    logFormatted("LiveMeetManager", "startCoBrowse() onFailed, error={}", meetError);
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void quitCoBrowse2(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "quitCoBrowse()");

        // Checks the field directly rather than getMeetSession(), unlike the other quit paths.
        if (meetSession == null) {
            Log.i("LiveMeetManager", "quit co-browse failed: not in session!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        // Nothing to leave counts as success, so quitting twice is harmless.
        if (coBrowseSession == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        Log.d("LiveMeetManager", "quit co-browse...");
        coBrowseSession.leave(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i("LiveMeetManager", "quit co-browse successfully!");
                logWithTag("LiveMeetManager", "quitCoBrowse() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e("LiveMeetManager", "quit co-browse failed, error=" + meetError);
                logFormatted("LiveMeetManager", "quitCoBrowse() onFailed, error={}", meetError);
                // Error code 260 is treated as a successful quit.
                if (meetError.getCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                }
            }
        });
    }


    public void quitFileShare2(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "quitFileShare()");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        // With no file share provider the quit completes at once.
        if (getFileShareProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        getFileShareProvider().leave(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag("LiveMeetManager", "quitFileShare() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                logFormatted("LiveMeetManager", "quitFileShare() onFailed, error={}", meetError);
                // Same rule as quitting co-browse: this error code counts as a completed leave.
                if (meetError.getCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                }
            }
        });
        // The presenter reference is dropped right away, before leave reports back, so a failed
        // leave still leaves this manager with no file share provider.
        filePresenter = null;
    }


    public void startScreenShare2(final Object mediaProjection, final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "startScreenShare()");

        MeetSessionImpl2 session = getMeetSession();
        if (session == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        // An existing video provider blocks a second screen share, and the request fails.
        if (getVideoProvider() != null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(514));
            }
            return;
        }

        try {
            Log.i("LiveMeetManager", "start screen share begin.");
            session.startScreenShare(mediaProjection, new ScreenShare.ScreenShareListener() {
                @Override
                public void onStopped(ScreenShare screenShare) {
                    Log.i("LiveMeetManager", "startScreenShare->onScreenShareStopped ");
                    onScreenShareStopped(null);
                }

                @Override
                public void onDisconnected(ScreenShare screenShare, MeetError meetError) {
                    Log.e("LiveMeetManager", "startScreenShare=>onScreenShareDisconnected and error is " + meetError);
                    onScreenShareStopped(meetError);
                }
            }, new MeetCallback<ScreenShare>() {
                @Override
                public void onCompleted(ScreenShare screenShare) {
                    Log.i("LiveMeetManager", "startScreenShare successfully!");
                    logWithTag("LiveMeetManager", "startScreenShare() onCompleted");
                    if (callback != null) {
                        callback.onCompleted(null);
                    }

                    cobrowseStarted = true;
                    onScreenShareStarted(screenShare);
                }

                @Override
                public void onFailed(MeetError meetError) {
                    Log.i("LiveMeetManager", "startScreenShare failed error=" + meetError);
                    logFormatted("LiveMeetManager", "startScreenShare() onFailed, error={}", meetError);
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                    // Rejoin the started screen share unless video is on or the meet is ending.
                    if (isScreenSharingStarted() && !isVideoOn() && !endingMeet) {
                        joinScreenShare2(null);
                    }
                }
            });

            // Runs right after the start request, not in its completion, so it only takes effect
            // if a screen share object already exists at this point; it gets the shared empty
            // filter list and this manager's listener.
            if (getMeetSession().getScreenShare() != null) {
                getMeetSession().getScreenShare().setFilters(emptyList);
                getMeetSession().getScreenShare().setListener(screenShareListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void quitScreenShare2(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "quitScreenShare()");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            Log.e("LiveMeetManager", "Not in session, stop screen share failed!");
            return;
        }

        // With no video provider the quit completes at once.
        if (getVideoProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        getVideoProvider().leave(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                Log.i("LiveMeetManager", "Stop screen share successfully!");
                logWithTag("LiveMeetManager", "quitScreenShare() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e("LiveMeetManager", "Stop screen share failed and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
                logFormatted("LiveMeetManager", "quitScreenShare() onFailed, error={}", meetError);
                // This error code counts as a completed leave, as in the other quit paths.
                if (meetError.getCode() == 260) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                }
            }
        });
        // Local screen share state is torn down immediately, whatever leave later reports; the
        // callback alone carries the real outcome.
        onScreenShareStopped(null);
    }


    public void startMeetService2(Context context) {
        Log.i("LiveMeetManager", "startMeetService()");
        Intent actionIntent = new Intent(context, MeetService.class);
        actionIntent.setAction("belrazo.intent.action.START_MEET");
        context.startService(actionIntent);
    }


    public void forceEndShareByHost2(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "forceEndShareByHost()");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            Log.e("LiveMeetManager", "Not in session, force end screen share failed!");
            return;
        }

        // With no video provider there is nothing to force end, and the call succeeds.
        if (getVideoProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        getVideoProvider().forceEnd(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag("LiveMeetManager", "forceEndShareByHost() onCompleted");
                // Unlike quitScreenShare2, local state is cleared only once the host's force end
                // is confirmed, or on the same error code that counts as success.
                onScreenShareStopped(null);
                Log.i("LiveMeetManager", "Force end screen share successfully!");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError meetError) {
                Log.e("LiveMeetManager", "Force end screen share failed and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
                logFormatted("LiveMeetManager", "forceEndShareByHost() onFailed, error={}", meetError);
                // This code is treated as a finished force end, so the local stop still runs.
                if (meetError.getCode() == 260) {
                    onScreenShareStopped(null);
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                }
            }
        });
    }


    public void reclaimHost2(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "reclaimHost()");

        if (getMeetSession() == null) {
            Log.e("LiveMeetManager", "reclaimHost failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        getMeetSession().reclaimHost(callback);
    }


    /**
     * Starts the scheduled meet from the meet's binder.
     */
    public void startScheduledMeet2(UserBinder meetBinder, JoinParams joinParams, MeetStartCallback callback) {
        // A null binder or one that is not a meet fails at once with code 0.
        if (meetBinder == null || !meetBinder.isMeet()) {
            Log.w("LiveMeetManager", "startScheduledMeet(), the parameter is invalid!");
            if (callback != null) {
                callback.onFailed2(0, "Meet Binder is invalid!");
            }
            return;
        }
        // A new interactor per call; the listener is set before subscribing so it is in place when
        // loading begins.
        BinderInteractorContract binderInteractor = new BinderInteractor3();
        binderInteractor.setListener(new ScheduledMeetLoadListener(binderInteractor,
                joinParams, meetBinder, callback));
        binderInteractor.setBoardAndSubscribe(meetBinder, null);
    }

    public void startMeetNamed(String meetKey, List<String> invitees, MeetStartCallback callback) {
        JoinParams config = new JoinParams();
        config.meetKey = meetKey;
        startMeetWithConfig(config, invitees, callback);
    }

    public void startMeetWithSettings(String meetKey, List<String> invitees, boolean withAudio,
                                      MeetStartCallback callback) {
        JoinParams config = new JoinParams();
        config.meetKey = meetKey;
        config.withAudio = withAudio;
        startMeetWithConfig(config, invitees, callback);
    }

    public void startMeetWithOptions(String meetKey, List<String> invitees, String password,
                                     boolean isPMR, boolean withAudio, boolean withVideo,
                                     MeetStartCallback callback) {
        JoinParams config = new JoinParams();
        config.meetKey = meetKey;
        config.password = password;
        config.withAudio = withAudio;
        // The personal room is set only for a PMR start; otherwise it stays as JoinParams leaves
        // it.
        if (isPMR) {
            config.personalRoom = MyProfileInteractorImpl.getInstance().getPersonalRoom();
        }
        config.videoEnabled = withVideo;
        startMeetWithConfig(config, invitees, callback);
    }


    public void startMeetBySessionKey(String sessionKey, String password, boolean joinWithAudioOn,
                                      MeetStartCallback callback) {
        JoinParams config = new JoinParams();
        config.meetKey = sessionKey;
        config.withAudio = joinWithAudioOn;
        config.password = password;
        // No invitees are passed when joining by session key.
        startMeetWithConfig(config, null, callback);
    }


    /**
     * Reads the status of the meet with the given session key.
     *
     * @param sessionKey
     */
    public void fetchMeetInfo(String sessionKey, final Callback<Integer> callback) {
        // An empty key returns without calling the callback.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w("LiveMeetManager", "getMeetInfo(), <sessionKey> cannot be empty!");
            return;
        }

        BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk != null) {
            final String Cmd_ReadMeetInfo = "READ_MEET_INFO";
            ApiRequest request = new ApiRequest(Cmd_ReadMeetInfo);
            // Each request carries a fresh random id, so two reads for the same key are never
            // confused.
            request.setRequestId(UUID.randomUUID().toString());
            request.addParam("session_key", sessionKey);
            Log.i("LiveMeetManager", "getMeetInfo(), req={}", request);
            sdk.sendRequest(request, new BinderSdk.ResultCallback() {
                @Override
                public void onResponse(JsonResponse result, String errorHint) {
                    Log.i("LiveMeetManager", "getMeetInfo, response={}", result);
                    // On success with no data body, the callback is not called either.
                    if (result.getCode() == JsonResponse.ResponseCode.SUCCESS) {
                        JsonData body = result.getData();
                        if (body != null) {
                            int status = body.getInt("meet_status");
                            if (callback != null) {
                                callback.onCompleted(status);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(result.getErrorCode(), result.getErrorMessage());
                        }
                    }
                }
            });
        } else {
            Log.e("LiveMeetManager", "Binder SDK is not ");
        }

    }


    public void fetchMeetRecordingPublicViewUrl(InvitationInteractor invitationInteractor) {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "fetchMeetRecordingPublicViewUrl failed for session provider is null!");
            return;
        }

        getMeetSession().fetchRecordingPublicViewUrl(invitationInteractor);
    }


    public void sendMeetRecording(MeetRecording meetRecording, Callback<Void> callback) {
        // Without a session this does nothing and the callback is never called.
        if (getMeetSession() != null) {
            getMeetSession().sendRecording(meetRecording, callback);
        }
    }


    public boolean isAudioEnabled() {
        if (getMeetSession() != null) {
            MeetSettingsInteractor settingsInteractor = getMeetSession().getSettingsInteractor();
            if (settingsInteractor != null) {
                return settingsInteractor.isAudioEnabled();
            }
        }
        return false;
    }


    public void startShareAgentFiles(final AgentFile file, final AgentFolder folder, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareAgentFiles");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        // With no file share provider yet, file share is joined first and the files are shared
        // only after that succeeds; a failed join shares nothing.
        if (getFileShareProvider() == null) {
            startFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i("LiveMeetManager", "Start share agent files, join file share successfully!");
                    shareAgentFiles2(file, folder, callback);
                }

                @Override
                public void onFailed(MeetError meetError) {
                    if (callback != null) {
                        callback.onFailed(meetError);
                    }
                    Log.e("LiveMeetManager", "start share agent files failded, join file share failed and error code is " + meetError.getCode() + ", error message is " + meetError.getMessage());
                }
            });
        } else {
            shareAgentFiles2(file, folder, callback);
        }
    }

}
