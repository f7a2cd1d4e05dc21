package com.belrazo.binder.ui.meet;

import android.app.Activity;
import android.app.Application;
import android.graphics.RectF;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.sdk.MeetDelegate;
import com.belrazo.binder.ui.annotation.model.AnnotationData;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.CallSession;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.meet.video.main.VideoProvider;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.core.meet.MeetCoreSession;
import com.belrazo.meetsdk.AppShareSession;
import com.belrazo.meetsdk.CoBrowseSession;
import com.belrazo.meetsdk.FileShareSession;
import com.belrazo.meetsdk.LiveSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetConfig;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetEventHandler;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.ScreenShareStream;
import com.belrazo.meetsdk.presenting.FilePresentingProvider;
import com.belrazo.meetsdk.roster.MeetRoster;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.meetsdk.session.MeetSessionController;
import com.belrazo.meetsdk.session.MeetSessionEvents;
import com.belrazo.meetsdk.session.MeetSessionWrapper;
import com.belrazo.meetsdk.telephony.TelephonySession;
import com.belrazo.meetsdk.video.VideoSession;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetSession;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the process-wide meet controller, created once through initialize(). It turns
 * LiveSession and sub-session callbacks into MeetEventBus posts and drives the floating meet view.
 */
public class LiveMeetManager implements Foreground.Listener, SensorEventListener {

    private MeetConfig.Options callSettings;
    private MeetSettingsInteractor.Listener settingsListener;
    private JoinCallTask joinCallTask;
    private static ActionListener<Meet> meetCallback;

    private boolean speakerOn;
    private boolean audioMuted;
    private boolean sensorRegistered;
    private boolean floatingShown;
    private boolean videoMuted;
    private boolean frontCamera;
    /**
     * The field initializer runs before the constructor body, so AppResources must already hold a
     * context when the first instance is created. "audio" is the value of Context.AUDIO_SERVICE.
     */
    private AudioManager audioManager = (AudioManager) AppResources.getAppContext().getSystemService("audio");
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    private Toast toast;
    private List<Tag> tags;

    MeetSessionController meetSession;
    private MeetEventHandler audioProvider;
    private FilePresentingProvider filePresenter;
    private VideoSession videoSession;
    private TelephonySession telephonySession;
    private MeetCoreSession coreSession;
    private ScreenShareSession screenShareSession;
    private CoBrowseSession coBrowseSession;
    private MeetDelegate.Callback meetDelegateCallback;

    private MXVideoThumbsContainerView.DisplayMode thumbsMode = MXVideoThumbsContainerView.DisplayMode.COLLAPSED_MODE;

    private VideoProvider videoMainView;

    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    /**
     * This must be volatile for the double-checked locking in initialize() to publish a fully
     * constructed instance.
     */
    private static volatile LiveMeetManager instance;

    /**
     * This list holds simple class names, not fully qualified ones.
     */
    private static final List<String> floatViewClassNames = new ArrayList<>();

    static {
        floatViewClassNames.add(MeetFloatViewImpl.class.getSimpleName());
    }

    Application application;
    Foreground foreground;

    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;

    private HashMap<String, MeetRoster> memberMap = new HashMap<>();
    private Object lock = new Object();
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private boolean fileSharing = false;
    private boolean willExpireNotified = false;
    private boolean expiredNotified = false;
    private boolean reconnecting = false;
    private Map<String, List<String>> inviteeGroups = new HashMap<>();

    private CallSession audioCall;

    /**
     * Creates the singleton instance for the given application.
     *
     * @param app the application
     * @throws Exception
     */
    public static void initialize(Application app) throws Exception {
        if (app == null) {
            throw new IllegalArgumentException("<app> must not be null!");
        }

        // The check is repeated inside the lock so only one instance is ever built. Later calls
        // with a different Application are ignored.
        if (instance == null) {
            synchronized(LiveMeetManager.class) {
                if (instance == null) {
                    instance = new LiveMeetManager(app);
                }
            }
        }
    }

    protected LiveMeetManager(Application app) {
        application = app;
        // An exception in any step skips the steps after it and is only printed, so the instance
        // still exists even when, for example, it was never registered on the EventBus.
        try {
            MeetSessionWrapper.getInstance().setApplication(application);
            MeetSessionWrapper.getInstance().setGlobalListener(new MeetSessionWrapper.ActivityListener() {
                @Override
                public void onActivityChanged(boolean isBackground, Activity activity) {
                    Log.d("LiveMeetManager", "onActivityChanged isBackground=" + isBackground);
                    // This acts only when an activity comes to the foreground, a meet is in
                    // progress, and isMeetAvailable() is false. Annotation activities hide the
                    // float view; any other activity shows it only if FloatingMeetManager agrees.
                    if (!isBackground && activity != null && isMeetInProgress() && !isMeetAvailable()) {
                        if (isAnnotationActivity(activity)) {
                            Log.d("LiveMeetManager", "onActivityChanged hideFloatView=");
                            FloatingMeetManager.getInstance().hideFloatView();
                        } else if (FloatingMeetManager.getInstance().shouldShowFloatView()) {
                            Log.d("LiveMeetManager", "onActivityChanged showFloatView=");
                            // Show float view
                            FloatingMeetManager.getInstance().showFloatView();
                        }
                    }
                }

                @Override
                public void onActivityClosed(boolean isBackground, Activity activity) {

                }
            });
            foreground = Foreground.ensureInstance();
            LiveSession.initialize(application);
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These callbacks translate LiveSession events into MeetEventBus events and keep the
     * reconnecting flag and the floating view's reconnecting state in step.
     */
    LiveSession.MeetSessionListener sessionEventsListener =
            new LiveSession.MeetSessionListener() {
                @Override
                public void onSessionEnded(LiveSession session) {
                    Log.d("LiveMeetManager", "onSessionEnded");
                    reconnecting = false;
                    FloatingMeetManager.getInstance().hideReconnecting();
                    // The payload is read before cleanup() runs, so subscribers receive the id of
                    // the session that just ended.
                    MeetEventBus.SessionEvent event = new MeetEventBus.SessionEvent(257);
                    event.payload = getMeetId();
                    MeetEventBus.post(event);
                    cleanup();
                }

                @Override
                public void onSessionStartReconnecting(LiveSession session) {
                    reconnecting = true;
                    MeetEventBus.SessionEvent event = new MeetEventBus.SessionEvent(265);
                    MeetEventBus.post(event);
                    Log.w("LiveMeetManager", "onSessionStartReconnecting");
                    FloatingMeetManager.getInstance().showReconnecting();
                }

                @Override
                public void onSessionReconnected(LiveSession session) {
                    Log.i("LiveMeetManager", "onSessionReconnected");
                    reconnecting = false;
                    MeetEventBus.post(new MeetEventBus.SessionEvent(264));
                    FloatingMeetManager.getInstance().hideReconnecting();
                    // After a reconnect, rejoin a screen share or co-browse that is still running
                    // but has no local session object.
                    if (isScreenSharingStarted() && getScreenShareSession() == null) {
                        checkToJoinScreenShare();
                    }
                    if (isCoBrowsing() && coBrowseSession == null) {
                        checkToJoinCoBrowse();
                    }
                    // Host is reclaimed only when all of these hold: this user is the original
                    // host, no one currently holds the host role, and the binder owner is this
                    // user. No callback is passed.
                    MeetRecording dude = getMyRoster();
                    if (dude != null && dude.isOriginalHost()) {
                        if (getHostRoster() == null) {
                            Binder binder = getBinderObject();
                            if (binder != null) {
                                UserEntity2 user = binder.getOwner();
                                if (user != null && user.isMyself()) {
                                    reclaimHost(null);
                                }
                            }
                        }
                    }
                }

                @Override
                public void onSessionReconnectFailed(LiveSession session) {
                    // The reconnecting flag is cleared and the failure event is posted before
                    // leaving the meet.
                    reconnecting = false;
                    MeetEventBus.post(new MeetEventBus.SessionEvent(266));
                    leaveMeet(null);
                }

                @Override
                public void onTelephonyChanged(boolean isInMeet) {
                    MeetEventBus.SessionEvent event = new MeetEventBus.SessionEvent(267);
                    event.payload = isInMeet;
                    MeetEventBus.post(event);
                }

                @Override
                public void onRosterEnter(LiveSession session, MeetParticipant roster) {
                    Log.d("mSessionEventsListener", "onRosterEnter RosterID=" + roster.getParticipantId());
                    MeetEventBus.VideoStatusEvent event =
                            new MeetEventBus.VideoStatusEvent(1025);

                    // Every participant delivered here is assumed to be a MeetRecording; any other
                    // type throws ClassCastException.
                    MeetRecording additionaInfo = (MeetRecording) roster;
                    event.payload = additionaInfo;
                    MeetEventBus.post(event);

                    // Whether to join or leave video is re-evaluated on every roster enter, leave
                    // and update.
                    checkToJoinOrLeaveVideo();
                    showJoinedToast(additionaInfo);

                    if (getVideoProvider() != null) {
                        getVideoProvider().addParticipant(additionaInfo);
                    }

                    if (roster == null) {
                        return;
                    }

                    if (TextUtils.isEmpty(additionaInfo.getUniqueId())) {
                        return;
                    }

                    // An empty or null inviteeGroups means no filtering. Otherwise the
                    // users-invited listener fires only for a participant whose unique id is
                    // listed under their org id, or under "key_no_org" when the org id is empty.
                    // The stored list must be an ArrayList or the cast throws.
                    if (inviteeGroups != null && !inviteeGroups.isEmpty()) {
                        String key = TextUtils.isEmpty(additionaInfo.getOrgId()) ? "key_no_org" : additionaInfo.getOrgId();
                        ArrayList<String> items = (ArrayList<String>) inviteeGroups.get(key);
                        if (items == null || !items.contains(additionaInfo.getUniqueId())) {
                            return;
                        }
                    }

                    // The SDK-facing MeetSession is looked up by the current meet id. The listener
                    // receives a one-element list built from the entering participant.
                    MeetSession meetSession = (MeetSession) ActionListenerManager.getInstance().getObject(
                            getMeetId(), "MeetSession");
                    if (meetSession != null) {
                        MeetSessionImpl meetSessionImpl = (MeetSessionImpl) meetSession;
                        if (meetSessionImpl.getOnUsersInvitedEventListener() != null) {
                            User user = new UserImpl(additionaInfo);
                            List<User> users = Arrays.asList(user);
                            meetSessionImpl.getOnUsersInvitedEventListener().onEvent(users);
                        }
                    }
                }

                @Override
                public void onRosterLeave(LiveSession session, MeetParticipant roster) {
                    MeetEventBus.VideoStatusEvent event =
                            new MeetEventBus.VideoStatusEvent(1027);

                    MeetRecording additionaInfo = (MeetRecording) roster;
                    event.payload = additionaInfo;
                    MeetEventBus.post(event);

                    checkToJoinOrLeaveVideo();
                    showLeftToast(additionaInfo);
                    if (getVideoProvider() != null) {
                        getVideoProvider().removeParticipant(additionaInfo);
                    }
                }

                @Override
                public void onRosterUpdate(LiveSession session, MeetParticipant roster) {
                    Log.d("mSessionEventsListener", "onRosterUpdate RosterID=" + roster.getParticipantId()
                            + ", the audio status is " + roster.getAudioState());
                    MeetEventBus.VideoStatusEvent event =
                            new MeetEventBus.VideoStatusEvent(1026);

                    MeetRecording additionaInfo = (MeetRecording) roster;
                    event.payload = additionaInfo;
                    MeetEventBus.post(event);

                    checkToJoinOrLeaveVideo();

                    if (getVideoProvider() != null) {
                        getVideoProvider().updateParticipant(additionaInfo);
                        getVideoProvider().updateParticipantVideo(additionaInfo);
                    }

                    // When this user is connected by telephony and VoIP audio is also on, VoIP
                    // audio is dropped so the user is not joined to audio twice.
                    if (roster.isMyself() && roster.getAudioState() != MeetParticipant.AudioState.None
                            && roster.getTelephonyState() != MeetParticipant.TelephonyState.None) {
                        logDebug("Quit audio because of telephony joined");
                        // leave audio if already on
                        LiveMeetManager.getInstance().leaveAudio(null);
                    }

                    announceAudioStatus(additionaInfo);
                }

                @Override
                public void onSessionStatusChanged(LiveSession session, LiveSession.MeetStatus status) {
                    MeetEventBus.ParticipantsEvent statusEvent = new MeetEventBus.ParticipantsEvent(1281);
                    statusEvent.setStatus(status);
                    MeetEventBus.post(statusEvent);
                }

                @Override
                public void onComponentStarted(LiveSession session, LiveSession.MeetFeature type) {
                    Log.d("LiveMeetManager", "onComponentStarted type = " + type);
                    MeetEventBus.post(new MeetEventBus.MeetStatusEvent(531));
                    // Only screen share, file presenting and co-browse trigger a join; other
                    // features only post the status event.
                    if (type == LiveSession.MeetFeature.ScreenShare) {
                        checkToJoinScreenShare();
                    } else if (type == LiveSession.MeetFeature.FilePresenting) {
                        checkToJoinFileShare(null);
                    } else if (type == LiveSession.MeetFeature.CoBrowse) {
                        checkToJoinCoBrowse();
                    }
                }

                @Override
                public void onComponentStopped(LiveSession session, LiveSession.MeetFeature type) {
                    Log.d("LiveMeetManager", "onComponentStopped type = " + type);
                    // File presenting has no stop handling here; screen share only posts an event,
                    // while co-browse is torn down.
                    if (type == LiveSession.MeetFeature.ScreenShare) {
                        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(520));
                    } else if (type == LiveSession.MeetFeature.CoBrowse) {
                        stopCoBrowse(null);
                    }
                }
            };

    MeetSessionEvents.MeetStateListener expirationListener = new MeetSessionEvents.MeetStateListener() {
        @Override
        public void onSessionUpToDate(LiveSession session) {
            Log.d("LiveMeetManager", "onSessionUpToDate");
        }

        @Override
        public void onSessionExpired(LiveSession session) {

            // The expiration listeners are told at most once while expiredNotified stays true, but
            // the endMeet attempt below runs on every expiry callback while this user is host.
            if (isHost() && expiredNotified == false) {
                long time = CurrentSession.getHostMeetDurationLimit();
                MeetSessionImpl meetSessionImpl = (MeetSessionImpl) ActionListenerManager.getInstance()
                        .getObject(getMeetId(), "MeetSession");

                if (meetSessionImpl != null) {
                    if (meetSessionImpl.getOnMeetExpiredEventListener() != null) {
                        // The cast to int applies to time before the division, so the listener
                        // gets whole minutes. For example, a limit of 3,600,000 ms reports 60.
                        meetSessionImpl.getOnMeetExpiredEventListener().onEvent((int) time / 60000);
                    }
                }

                if (ChatManager.getMeetListener() != null) {
                    ChatManager.getMeetListener().onMeetExpired(getMeetId(), time);
                }
                expiredNotified = true;
            }

            if (isHost()) {
                // End meet
                final String meetId = getMeetId();
                endMeet(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i("LiveMeetManager", "End meet because of expiration successfully!");
                        MeetEventBus.SessionEvent event = new MeetEventBus.SessionEvent(257);
                        event.payload = meetId;
                        MeetEventBus.post(event);
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.e("LiveMeetManager", "End meet because of expiration failed and error code is " + error.getCode()
                                + ", error message is " + error.getMessage());
                    }
                });
            }
        }

        @Override
        public void onSessionTimeElapsed(LiveSession session, long elapsedTimeInMills) {

            // The limit depends on the current role, and a limit of 0 means no limit, so no
            // warning is computed.
            long endTime = 0;
            if (isHost())
                endTime = CurrentSession.getHostMeetDurationLimit();
            else
                endTime = CurrentSession.getMeetDurationLimit();

            if (endTime == 0)
                return;

            long time = endTime - elapsedTimeInMills;
            // The warning fires only while the remaining time is strictly between 0 and 5 minutes
            // (300,000 ms), and only once while willExpireNotified stays true. For example, a
            // 3,600,000 ms limit with 3,400,000 ms elapsed leaves 200,000 ms, so listeners get 60
            // and 3 whole minutes (integer division drops the remainder).
            if (isHost() && willExpireNotified == false && time > 0 && time < 5 * 60 * 1000) {
                MeetSessionImpl meetSessionImpl = (MeetSessionImpl) ActionListenerManager.getInstance()
                        .getObject(getMeetId(), "MeetSession");

                if (meetSessionImpl != null) {
                    if (meetSessionImpl.getOnMeetWillExpiredEventListener() != null) {
                        meetSessionImpl.getOnMeetWillExpiredEventListener().onEvent(
                                new MeetExpiredData(endTime / 60000, time / 60000));
                    }
                }

                if (ChatManager.getMeetListener() != null) {
                    ChatManager.getMeetListener().onMeetWillExpire(getMeetId(), time, endTime);
                }
                willExpireNotified = true;
            }
        }
    };

    private boolean endingMeet = false;
    /**
     * Role changes only post events; any state update is left to subscribers.
     */
    MeetSessionEvents.SessionEventListener roleChangeListener = new MeetSessionEvents.SessionEventListener() {
        @Override
        public void onHostChanged() {
            Log.d("LiveMeetManager", "onHostChanged isHost=" + isHost());
            MeetEventBus.post(new MeetEventBus.VideoStatusEvent(1034));
        }

        @Override
        public void onPresenterChanged() {
            Log.d("LiveMeetManager", "onPresenterChanged isPresenter=" + isPresenter());
            MeetEventBus.post(new MeetEventBus.VideoStatusEvent(1028));
        }
    };

    private final ScreenShareSession.StateListener screenShareListener = new ScreenShareSession.StateListener() {
        @Override
        public void onStarted(ScreenShareStream session) {

        }

        @Override
        public void onResumed(ScreenShareStream session) {
            UiUtils.showToast(AppResources.getAppContext(),
                    AppResources.getString(R.string.Screen_sharing_resumed));
        }

        @Override
        public void onPaused(ScreenShareStream session) {
            UiUtils.showToast(AppResources.getAppContext(),
                    AppResources.getString(R.string.Screen_sharing_paused));
        }

        @Override
        public void onReconnecting(ScreenShareStream screenShare) {
            // The connecting toast is suppressed once screen sharing is no longer marked as
            // started.
            if (isScreenSharingStarted()) {
                UiUtils.showToast(AppResources.getAppContext(),
                    AppResources.getString(R.string.Connecting));
            }
        }
    };

    private final CoBrowseSession.CoBrowseListener coBrowseListener = new CoBrowseSession.CoBrowseListener() {
        @Override
        public void onStopped(MeetError meetError) {
            stopCoBrowse(meetError);
        }
    };

    private String currentMeetId = null;
    private long lastEventTime = 0;

    /**
     * Each file-presenting callback is forwarded with the session as payload. What the data and
     * extra fields carry depends on the callback.
     */
    private FilePresentingProvider.FilePresentingListener annotationListener = new FilePresentingProvider.FilePresentingListener() {
        @Override
        public void onAnnotationEnded(FileShareSession session) {
            MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(524);
            event.payload = session;
            MeetEventBus.post(event);
        }

        @Override
        public void onAnnotationChanged(FileShareSession session, RectF rc, AnnotationData events, boolean changeByMe) {

            MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(523);
            event.payload = session;
            event.data = rc;
            event.extra = events;
            event.flag = changeByMe;
            MeetEventBus.post(event);
        }

        @Override
        public void onFileShared() {
            MeetEventBus.post(new MeetEventBus.MeetStatusEvent(514));
        }

        @Override
        public void onFileUnshared(FileShareSession session) {
            MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(522);
            event.payload = session;
            MeetEventBus.post(event);
        }

        @Override
        public void onAnnotationStarted(FileShareSession session) {
            MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(521);
            event.payload = session;
            MeetEventBus.post(event);
        }

        @Override
        public void onPageEnd(FileShareSession session, Object info) {
            MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(526);
            event.payload = session;
            event.data = info;
            MeetEventBus.post(event);
        }

        @Override
        public void onPageStart(FileShareSession session, Object info) {
            MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(525);
            event.payload = session;
            event.data = info;
            MeetEventBus.post(event);
        }

        @Override
        public void onPageInSync(FileShareSession session, boolean useSyncPdf, RectF rc) {
            MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(527);
            event.payload = session;
            event.data = useSyncPdf;
            event.extra = rc;
            MeetEventBus.post(event);
        }

    };

    private AppShareSession.ContentListener appShareListener = new AppShareSession.ContentListener() {
        @Override
        public void onShareStopped(AppShareSession session, boolean enabled) {
            MeetEventBus.AppShareEvent event = new MeetEventBus.AppShareEvent(2306);
            event.payload = session;
            MeetEventBus.post(event);
        }

        @Override
        public void onShareStarted(AppShareSession session, boolean enabled) {
            // Start and stop post the same event code, so subscribers cannot tell them apart by
            // code alone.
            MeetEventBus.AppShareEvent event = new MeetEventBus.AppShareEvent(2306);
            event.payload = session;
            MeetEventBus.post(event);
        }

        @Override
        public void onShareFailed(AppShareSession session, AppShareSession.ShareError error) {
            MeetEventBus.AppShareEvent event = new MeetEventBus.AppShareEvent(2305);
            event.payload = session;
            MeetEventBus.post(event);
        }
    };

    private long lastToastTime = 0;

    /**
     * show the joined broadcast
     * @param rosterInfo the state of participant
     */
    private void showJoinedToast(final MeetRecording rosterInfo) {
        if (rosterInfo == null) {
            return;
        }

        if (!isMeetReady()) {
            return;
        }

        // Only participants whose state is JOINED are announced, and only after the meet is ready.
        if (rosterInfo.getState() != MeetRecording.State.JOINED) {
            return;
        }

        String name = ShareUtils.getDisplayName(rosterInfo);
        // Self, silent participants and those not flagged for join notification get no toast.
        if (!rosterInfo.isMyself() && rosterInfo.shouldNotifyJoin() && !rosterInfo.isSilent()) {
            UiUtils.showMeetToast(AppResources.getAppContext(), AppResources.getFormattedString(R.string._joined_Meet, name), false);
        }
    }

    /**
     * show the left broadcast
     * @param rosterInfo the state of participant
     */
    private void showLeftToast(final MeetRecording rosterInfo) {
        if (rosterInfo == null) {
            return;
        }

        if (!isMeetReady()) {
            return;
        }

        if (rosterInfo.getState() != MeetRecording.State.JOINED) {
            return;
        }

        String name = ShareUtils.getDisplayName(rosterInfo);
        // Unlike the join toast, this does not check shouldNotifyJoin.
        if (!rosterInfo.isMyself() && !rosterInfo.isSilent()) {
            UiUtils.showMeetToast(AppResources.getAppContext(), AppResources.getFormattedString(R.string._left_Meet, name), false);
        }
    }

    /**
     * Show speaking toast
     * 
     * @param speakers the list contain the speaker
     */
    private void showSpeakingToast(List<MeetParticipant> speakers) {
        if (speakers == null || speakers.size() == 0) {
            return;
        }

        boolean isOverlap = false;
        StringBuffer speakerNames = new StringBuffer();
        List<String> namesList = new ArrayList<String>(2);
        for (MeetParticipant speaker : speakers) {
            if (speaker != null && !speaker.isMyself()) {
                // isOverlap is set only when a third speaker other than this user exists; with
                // exactly two, no ellipsis is added.
                if (namesList.size() == 2) {
                    isOverlap = true;
                    break;
                }
                namesList.add(((MeetRecording) speaker).getName());
            }
        }
        if (namesList.size() == 0) {
            return;
        }
        String names = c.a.a.a.a.e_2.f(namesList, ", ");
        speakerNames.append(names);
        if (isOverlap) {
            speakerNames.append("...");
        }

        String message = null;
        if (namesList.size() == 1) {
            message = AppResources.getFormattedString(R.string._is_speaking, speakerNames.toString());
        } else {
            message = AppResources.getFormattedString(R.string._are_speaking, speakerNames.toString());
        }
        if (!c.a.a.a.a.e_2.d(message)) {
            showToast(message); // show the toast
        }
    }

    /**
     * A UC ringing call is checked before a meet ring call; either one counts as already ringing.
     */
    public static boolean isAlreadyRinging()
    {
        if (UcCallManager.getInstance().getRingingCall() != null) {
            Log.w("LiveMeetManager", "isAlreadyRinging: uc ringing");
            return true;
        }
        if (RingCallManager.getInstance().getLastRingCall() != null) {
            Log.w("LiveMeetManager", "isAlreadyRinging: meet ringing");
            return true;
        }
        return false;
    }
}
