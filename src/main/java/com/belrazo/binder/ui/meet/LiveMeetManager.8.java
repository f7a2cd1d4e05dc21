package com.belrazo.binder.ui.meet;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.PowerManager;

import com.belrazo.binder.connection.ConnectionManager;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.core.event.BinderEvent;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.model.entity.BinderObject;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderProperty;
import com.belrazo.binder.model.entity.DialInNumber;
import com.belrazo.binder.model.interactor.AnonymousJoinInteractor;
import com.belrazo.binder.model.interactor.ApiCallback;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.model.interactor.PageInteractor;
import com.belrazo.binder.model.interactor.PageInteractorImpl;
import com.belrazo.binder.sdk.MeetSdkConfig;
import com.belrazo.binder.sdk.MeetSdkHooks;
import com.belrazo.binder.sdk.meet.MeetOptions;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.meet.video.main.VideoMainView;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.core.audio.AudioCall;
import com.belrazo.isdk.connection.ConnectionState;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.Telephony;
import com.belrazo.meetsdk.audio.MeetAudioProvider;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.presenting.FilePresentingProvider;
import com.belrazo.meetsdk.session.MeetRecording;
import com.belrazo.meetsdk.session.MeetSessionImpl2;
import com.belrazo.meetsdk.video.MeetVideoProvider;
import com.belrazo.mepsdk.R;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LiveMeetManager implements Foreground.Listener, SensorEventListener {
    private static final String TAG = "LiveMeetManager";
    /**
     * volatile so every thread sees the fully built singleton.
     */
    private static volatile LiveMeetManager instance;
    private PowerManager p_m;
    private boolean registered;
    private boolean audioMuted;
    private boolean audioMuted2;
    MeetSessionImpl2 meetSession;
    private FilePresentingProvider filePresenter;
    private MeetVideoProvider callManager;
    private MeetAudioProvider audioProvider;
    private AudioCall audioCall2;
    private boolean videoActive;
    private boolean floatingShown;
    private MeetOptions meetOptions;
    private VideoMainView videoMainView;
    private List<BinderProperty> participants;
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    private HashMap<String, MeetAudio.Roster> memberMap = new HashMap<>();
    private AtomicInteger counter = new AtomicInteger(0);
    private boolean screenShareHidden = false;
    private long lastEventTime = 0L;
    Foreground foreground;

    public void joinScreenShare2(final MeetCallback<Void> completion) {
        logWithTag(TAG, "joinScreenShare()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Failed to join screen share for has not joined session yet!");
            if (completion != null) {
                completion.onFailed(MeetErrorCodes.fromCode(274));
            }
            return;
        }

        // Joining twice is treated as success, not as an error.
        if (getScreenShareProvider() != null) {
            Log.w(TAG, "Join screen share failed for we has joined screen share already!");
            if (completion != null) {
                completion.onCompleted(null);
            }
            return;
        }

        // An exception while starting the join is only printed. completion is not called on that
        // path.
        try {
            Log.i(TAG, "join screen share begin!");
            getMeetSession().joinScreenShare(new ScreenShare.StateListener() {
                @Override
                public void onStopped(ScreenShare screenShare) {
                    Log.i(TAG, "join screen share=>screen share stopped!");
                    onScreenShareStopped(null);
                }

                @Override
                public void onDisconnected(ScreenShare screenShare, MeetError error) {
                    Log.e(TAG, "join screen share=>screen share disconnected and error is " + error);
                    onScreenShareStopped(error);
                }
            }, new MeetCallback<ScreenShare>() {
                @Override
                public void onCompleted(ScreenShare screenShare) {
                    Log.i(TAG, "Join screen share successfully!");
                    logWithTag(TAG, "joinScreenShare() onCompleted");
                    if (completion != null) {
                        completion.onCompleted(null);
                    }
                    onScreenShareStarted(screenShare);

                    // The hidden flag can be set by setScreenShareHidden while this join is still
                    // pending. Checking it after the join finishes leaves the share again, so the
                    // hidden state is honored. The caller's completion has already reported
                    // success by then.
                    if (screenShareHidden) {
                        Log.i(TAG, "Screen share was blocked while joining; exiting to avoid race condition.");
                        quitScreenShare2(null);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e(TAG, "Join screen failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                    logFormatted(TAG, "joinScreenShare() onFailed, error={}", error);
                    if (completion != null) {
                        completion.onFailed(error);
                    }
                }
            });
            // The listener is added only when a sharing controller exists. The join call above has
            // already been made by then.
            if (getMeetSession().getSharingController() != null) {
                getMeetSession().getSharingController().addScreenShareListener(screenShareListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRecordingStatus2(MeetRecording.SessionStatus newStatus) {
        Log.i(TAG, "setRecordingStatus(), newStatus=" + newStatus);
        if (getMeetSession() == null) {
            Log.w(TAG, "setRecordingStatus(), session provider cannot be null!");
            return;
        }

        // Any other status, including null, is ignored. None of the recording calls takes a result
        // callback.
        if (newStatus == MeetRecording.SessionStatus.STARTED) {
            getMeetSession().startRecording(null);
        } else if (newStatus == MeetRecording.SessionStatus.RESUMED) {
            getMeetSession().resumeRecording(null);
        } else if (newStatus == MeetRecording.SessionStatus.PAUSED) {
            getMeetSession().pauseRecording(null);
        } else if (newStatus == MeetRecording.SessionStatus.STOPPED) {
            getMeetSession().stopRecording(null);
        }
    }

    public void updateWebNote(BinderPage page, String path) {
        // Both a non-null page and a path that passes this check are required; otherwise only a
        // warning is logged.
        if (page != null && !c.a.a.a.a.e_2.d(path)) {
            PageInteractor interactor = new PageInteractorImpl();
            interactor.setup(page, null);
            interactor.updateVector(path, true, new ApiCallback<Void>() {
                @Override
                public void onCompleted(Void result) {
                    Log.i(TAG, "updateVector(), completed!");
                }

                @Override
                public void onError(int errorCode, String message) {
                    Log.e(TAG, "updateVector(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
                }
            });
            return;
        }
        Log.w(TAG, "updateWebNote(), <page> or <path> cannot be null!");
    }

    @Deprecated
    public void joinSessionAnonymous(String meetId, String userName, MeetStatusListener listener) {
        joinSessionAsAnonymousForApp2(meetId, userName, null, null, listener);
    }

    public boolean isSharingAllowed() {
        // Per-meet options override the SDK-wide setting. The config is read only when no options
        // were given.
        if (meetOptions != null) {
            return meetOptions.sharingEnabled;
        }
        return MeetSdkConfig.isSharingEnabled();
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] its = event.values;
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_PROXIMITY) {
            // A proximity reading of exactly 0 takes the wake lock. Any other reading releases it.
            if (its[0] == 0) {
                acquireWakeLock();
            } else {
                releaseWakeLock();
            }
        }
    }

    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        if (event.getType() == 167) {
            resetSession();
        }
    }

    public boolean isInCall2() {
        // An active call always yields true. Otherwise the answer comes from meetOptions and then
        // from the SDK-wide config.
        if (CallSessionHolder.getInstance().getActiveCall() != null) {
            return true;
        }
        if (meetOptions != null) {
            return meetOptions.callEnabled;
        }
        return MeetSdkConfig.isCallEnabled();
    }

    public BinderPage getSharingPage() {
        if (getMeetSession() == null) {
            Log.w(TAG, "getSharingPage failed for session provider is null!");
            return null;
        }
        return getMeetSession().getSharingPage();
    }

    public void joinSessionAsAnonymousForApp2(String meetId, String userName, String emailAddress, String note, MeetStatusListener listener) {
        logFormatted(TAG, "joinSessionAsAnonymousForApp(), meetId={}, userName={}, email={}",
                meetId, userName, emailAddress);

        // Only one meet may run at a time. A second join fails at once and the listener is not
        // called again.
        if (isMeetInProgress()) {
            if (listener != null) {
                listener.onFailed(258, "Another meet is in progress");
            }
            return;
        }

        // The join is asynchronous. Its result reaches the listener through the step object.
        AnonymousJoinInteractor.getInstance().join(meetId, false, new AnonymousJoinStep(this, meetId, userName, emailAddress, note, listener));
    }

    public String getEntityValueByName(String entityName, String defaultValue) {
        if (getMeetSession() != null && getBinderObject() != null) {
            // The property list is read on first lookup and kept. It is not refreshed here on
            // later calls.
            if (participants == null) {
                participants = getBinderObject().getProperties();
            }
            if (participants != null) {
                // The first property whose name matches wins. With no session, no binder object or
                // no match, defaultValue is returned.
                for (BinderProperty entity : participants) {
                    if (entity.getName().equals(entityName)) {
                        return entity.getValue();
                    }
                }
            }
        }
        return defaultValue;
    }

    public void joinVideo2(final MeetCallback<Void> completion) {
        logWithTag(TAG, "joinVideo()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Session not joined, join video failed!");
            if (completion != null) {
                completion.onFailed(MeetErrorCodes.fromCode(274));
            }
            return;
        }

        // When video is already on, the caller gets success at once and the session is not asked
        // to join again.
        if (!isVideoOn()) {
            try {
                Log.d(TAG, "joinVideo...");
                // The status is set before the async join starts. Failure and thrown exceptions
                // both reset it to Unspecified, so a failed attempt never leaves it stuck at
                // Joining.
                videoStatus = VideoStatus.VideoStatusJoining;
                if (videoMainView == null) {
                    // The view is created once and reused by later joins. quitVideo detaches and
                    // drops it.
                    videoMainView = new VideoMainView(AppResources.getAppContext());
                }
                getMeetSession().joinVideo(videoMainView, new MeetCallback<MeetVideo>() {
                    @Override
                    public void onCompleted(MeetVideo video) {
                        Log.d(TAG, "joinVideo successfully!");
                        logWithTag(TAG, "joinVideo() onCompleted");
                        videoStatus = VideoStatus.VideoStatusJoined;
                        if (MeetSdkHooks.getVideoListener() != null) {
                            MeetSdkHooks.getVideoListener().onVideoJoined();
                        }
                        callManager = (MeetVideoProvider) video;
                        MeetEventBus.PayloadEvent event = new MeetEventBus.PayloadEvent(1033);
                        event.payload = Boolean.TRUE;
                        MeetEventBus.post(event);
                        if (completion != null) {
                            completion.onCompleted(null);
                        }
                        // Runs after the caller's completion, so the caller sees success before
                        // any follow-up join or leave happens.
                        checkToJoinOrLeaveVideo();
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.i(TAG, "joinVideo failed!");
                        logFormatted(TAG, "joinVideo() onFailed, error={}", error);
                        videoStatus = VideoStatus.VideoStatusUnspecified;
                        if (completion != null) {
                            completion.onFailed(error);
                        }
                    }
                });
            } catch (Exception e) {
                videoStatus = VideoStatus.VideoStatusUnspecified;
                e.printStackTrace();
            }
        } else if (completion != null) {
            completion.onCompleted(null);
        }
    }

    public void cancelReconnect() {
        // Callback when user click Cancel button in the "Reconnect" dialog
        Log.i(TAG, "cancelReconnect: user click Cancel button");
        // The state event is posted before the leave starts.
        MeetEventBus.post(new MeetEventBus.StateEvent(263));
        leaveMeet3(null);
    }

    public List<DialInNumber> getTelephoneNumbers() {
        if (getMeetSession() == null) {
            // Returns a new empty list rather than null when no session exists.
            return new ArrayList<>();
        }
        return getMeetSession().getTelephoneNumbers();
    }

    public void leaveAudio(MeetCallback<Void> callback) {
        Log.i(TAG, "leaveAudio");
        logMessage("leaveAudio callback=" + callback);
        // The audio call is released whether or not an audio provider exists.
        if (audioCall2 != null) {
            audioCall2.release();
            audioCall2 = null;
        }
        MeetAudio audio = getAudioProvider();
        if (audio != null) {
            audio.leave(callback);
            // The provider is cleared as soon as leave is started, not when it finishes. The event
            // below is posted only when there was a provider to leave.
            audioProvider = null;
            MeetEventBus.post(new MeetEventBus.BaseEvent(1795));
        } else if (callback != null) {
            callback.onCompleted(null);
        }
    }

    public MeetError checkMeetPreconditions(MXAlertDialog.AlertCallback callback) {
        // The in-progress check comes before the online check, so a busy user sees that alert even
        // when offline. Each failure shows an alert and returns an error. null means both checks
        // passed.
        if (isMeetInProgress()) {
            Log.w(TAG, "checkMeetPreconditions: in-progress meet id: {}", getInstance().getMeetId());
            MXAlertDialog.showAlert(AppResources.getAppContext(),
                    AppResources.getString(R.string.Unable_to_make_the_call_Another_meet_is_in_progress), callback);
            return MeetErrorCodes.fromCode(258);
        }
        if (ConnectionManager.getInstance().getState() != ConnectionState.ONLINE) {
            Log.w(TAG, "checkMeetPreconditions: offline");
            MXAlertDialog.showAlert(AppResources.getAppContext(),
                    AppResources.getString(R.string.Err_User_Not_Online), callback);
            return MeetErrorCodes.fromCode(4);
        }
        return null;
    }

    public int getCounter() {
        return counter.get();
    }

    public void checkToJoinCoBrowse() {
        Log.d(TAG, "checkToJoinCoBrowse");
        joinCoBrowse2(null);
    }

    public MeetVideoProvider getVideoProvider2() {
        return callManager;
    }

    public void leaveOrEndMeet(MeetCallback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    public void checkToJoinFileShare(final MeetCallback<Void> callback) {
        Log.d(TAG, "checkToJoinFileShare");
        // A presenter is refused with onFailed(null), so callbacks must accept a null error.
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join fileSharing");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }
        // An active screen share is quit before file sharing starts. The quit gets no callback,
        // and startFileShare does not wait for it.
        if (getScreenShareProvider() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit screenshare firstly");
            quitScreenShare2(null);
        }
        startFileShare(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "joinFileShare completed");
                if (callback != null) {
                    callback.onCompleted(result);
                }
                // The helper is updated only after the caller's callback has run, and only on
                // success.
                updateFileShareHelper();
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "joinScreenShare onFailed error=" + error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public VideoMainView getVideoMainView() {
        return videoMainView;
    }

    public void leaveOrEndMeet(boolean forceEnd, MeetCallback<Void> callback) {
        Log.i(TAG, "leaveOrEndMeet: forceEnd={}", Boolean.valueOf(forceEnd));
        if (isMeetInProgress()) {
            // A call session is always ended, whatever forceEnd says. Otherwise forceEnd chooses
            // between ending the meet for everyone and only leaving it.
            if (instance.isCallSession()) {
                endCallSession(callback);
            } else if (forceEnd) {
                endMeet(callback);
            } else {
                leaveMeet3(callback);
            }
        } else {
            // With no meet in progress the callback still reports success, so callers get a result
            // on every path.
            if (callback != null) {
                callback.onCompleted(null);
            }
            Log.w(TAG, "leaveOrEndMeet failed for no meet in progress");
        }
    }

    public MeetAudio getAudioProvider() {
        return audioProvider;
    }

    public void quitVideo() {
        logWithTag(TAG, "quitVideo()");
        if (videoMainView != null) {
            // The view is detached and dropped first, even when there is no session or provider,
            // so a later join always builds a new view.
            videoMainView.setOwnerView(null);
            videoMainView = null;
        }
        if (getMeetSession() == null) {
            Log.e(TAG, "leaveVideo,  mSessionProvider is null");
            return;
        }
        if (getVideoProvider2() == null) {
            Log.e(TAG, "leaveVideo failed for video provider is already null!");
            return;
        }
        // The status moves from Leaving to Left in the same call. leave gets no callback, so
        // nothing here waits for it to finish.
        videoStatus = VideoStatus.VideoStatusLeaving;
        MeetVideo video = getVideoProvider2();
        if (video != null) {
            video.leave(null);
        }
        callManager = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (MeetSdkHooks.getVideoListener() != null) {
            MeetSdkHooks.getVideoListener().onVideoLeft();
        }
        videoActive = false;
        MeetEventBus.PayloadEvent event = new MeetEventBus.PayloadEvent(1033);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
    }

    public void checkToJoinScreenShare() {
        Log.d(TAG, "checkToJoinScreenShare");
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join screenshare");
            return;
        }
        // While hidden, this never joins. setScreenShareHidden(false) joins again if a share is
        // running.
        if (screenShareHidden) {
            Log.w(TAG, "checkToJoinFileShare screenshare is currently being hidden");
            return;
        }
        if (getFilePresenter() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit filepresenting firstly");
            quitFilePresenting(null);
        }
        joinScreenShare2(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "joinScreenShare completed");
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "joinScreenShare Failed error=" + error.toString());
            }
        });
    }

    public boolean hasFilesToSave() {
        if (getMeetSession() == null) {
            Log.w(TAG, "hasFilesToSave return false for session provider is null!");
            return false;
        }
        return getMeetSession().hasFilesToSave();
    }

    public void saveFiles(ApiCallback<Void> callback) {
        if (getMeetSession() != null) {
            getMeetSession().saveFiles(callback);
        }
    }

    public boolean hasTelephony() {
        MeetSessionImpl2 session = getMeetSession();
        if (session == null) {
            Log.e(TAG, "Session not joined, hasTelephony failed!");
            return false;
        }
        boolean telephonyEnabled = FeatureConfig.getInstance().isTelephonyEnabled();
        Log.i(TAG, "telephony feature is enabled? " + telephonyEnabled);
        if (!telephonyEnabled) {
            return false;
        }
        // Returns true only when the feature is on, at least one number exists, and the telephony
        // status is None.
        if (getMeetSession().getTelephoneNumbers().size() <= 0) {
            Log.w(TAG, "No telephone numbers!");
            return false;
        }
        Log.i(TAG, "telephony status:" + getMeetSession().getTelephony().getStatus());
        return getMeetSession().getTelephony().getStatus() == Telephony.Status.None;
    }

    public void lockWebEditor(BinderPage page, boolean lock) {
        // true requests the page editor and false removes it. Both default callbacks only log the
        // result.
        lockWebEditor(page, lock, lock ? new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "requestPageEditor(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "requestPageEditor(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
            }
        } : new ApiCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.i(TAG, "removePageEditor(), completed!");
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(TAG, "removePageEditor(), errorCode={}, message={}", Integer.valueOf(errorCode), message);
            }
        });
    }

    public void setScreenShareHidden(boolean hidden) {
        // The flag is stored even for a presenter, but a presenter is never made to quit or join
        // here.
        screenShareHidden = hidden;
        if (isPresenter()) {
            return;
        }
        if (hidden) {
            if (isScreenSharingStarted()) {
                quitScreenShare2(null);
            }
        } else if (isScreenSharingStarted()) {
            joinScreenShare2(null);
        }
    }

    public void lockWebEditor(BinderPage page, boolean lock, ApiCallback<Void> callback) {
        if (page == null) {
            Log.w(TAG, "lockWebEditor(), <page> cannot be null!");
            return;
        }
        PageInteractor interactor = new PageInteractorImpl();
        interactor.setup(page, null);
        if (lock) {
            interactor.requestEditor(callback);
        } else {
            interactor.removeEditor(callback);
        }
    }

    public void muteAll(MeetCallback<Void> callback) {
        logWithTag(TAG, "muteAll()");
        if (getMeetSession() == null) {
            Log.w(TAG, "muteAll failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.fromCode(259));
            }
            return;
        }
        getMeetSession().muteAll(callback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(BinderEvent event1) {
        // The repost below is created with handled=true, so this check stops the method from
        // acting on its own repost. The floatingShown and in-progress checks keep the floating
        // view from being shown twice or without a meet.
        if (event1.type == 5001 && !floatingShown && isMeetInProgress() && !event1.handled) {
            FloatingMeetManager.getInstance().show();
            BinderEvent event = BinderEvent.create(5001);
            event.handled = true;
            // Reposts a fresh copy of the event marked handled, rather than changing the incoming
            // one.
            EventBus.getDefault().post(event);
        }
    }

    @Deprecated
    public void setFloatingEnabled(boolean enabled) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    private class JoinCallTask {
        private MeetSessionImpl2 sessionProvider;
        private AudioJoinCallback joinCallback;

        public JoinCallTask(MeetSessionImpl2 sessionProvider, MeetStatusListener listener, boolean needToJoinAudio, AudioJoinCallback joinCallback) {
            this.sessionProvider = sessionProvider;
            this.joinCallback = joinCallback;
        }

        public void invokeJoin() {
            // Chat is joined first, whether or not VoIP is allowed.
            joinChat2();
            MeetSettingsInteractor meetSettings = sessionProvider == null ? null : sessionProvider.getMeetSettings();
            boolean hasCallFlag = meetSettings != null && meetSettings.isUCMeet();
            Log.i(TAG, "invoke: hasCallFlag={}", Boolean.valueOf(hasCallFlag));

            // When joinCallback is set, each invoke calls exactly one of its two methods, chosen
            // only by the VoIP setting.
            if (!MeetSdkConfig.isVoipEnabled()) {
                Log.w(TAG, "invoke: VoIP disabled!");
                if (joinCallback != null) {
                    joinCallback.onJoinFailed(MeetErrorCodes.withMessage(1025, "no VoIP privilege."));
                }
            } else if (joinCallback != null) {
                joinCallback.onJoinSucceeded();
            }
        }
    }

    /**
     * Receives one result per invokeJoin: failure when VoIP is disabled, success otherwise.
     */
    public interface AudioJoinCallback {
        void onJoinFailed(MeetError error);

        void onJoinSucceeded();
    }

    public interface MeetStatusListener {
        void onFailed(int code, String message);

        void onUniqueIdReceived(String uniqueId);

        void onHostStatusChanged(HostStatus hostStatus);
    }

    public enum HostStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    public interface MeetStartCallback {
        void onStarted(String str);

        void onFailed(int code, String message);
    }

    /**
     * A join moves Unspecified to Joining to Joined. A leave moves Leaving to Left. A failed join
     * falls back to Unspecified.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }
}
