/*
 * Keeps one live meet at a time for the whole process, on top of the meet SDK's session.
 * startSession or joinMeetWithAccount stores the joined MeetSessionImpl2, attaches the session,
 * expiration and role listeners, and registers for foreground changes. Roster, component, file
 * presenting, screen share, co-browse, audio and chat callbacks are turned into MeetEventBus
 * posts, and the matching sub-session is joined or dropped as the meet changes. Each sub-session
 * handle stays null until its join completes, and most share methods join file presenting first
 * when it is missing. cleanup() resets every per-meet field after the meet is left or ended, or
 * ends for everyone, so initialize must run before getInstance returns anything.
 */
package com.belrazo.binder.ui.meet;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.belrazo.binder.common.video.VideoFiles;
import com.belrazo.binder.config.AppConfig;
import com.belrazo.binder.config.MeetConfig;
import com.belrazo.binder.config.MeetOptions;
import com.belrazo.binder.config.MeetSettingsManager;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.MeetDefaults;
import com.belrazo.binder.core.PolicyManager;
import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.core.event.BinderEvent;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderProperty;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.AnonymousJoinInteractor;
import com.belrazo.binder.model.interactor.AccountInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorImpl;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.InvitationInteractor;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.model.interactor.MeetStarter;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.PageInteractor;
import com.belrazo.binder.model.interactor.PageInteractorImpl;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.sdk.MeetSdkConfig;
import com.belrazo.binder.sdk.MeetSdkHooks;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.ui.annotation.model.AnnotationData;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.binder.ui.call.AudioCallHandler;
import com.belrazo.binder.ui.call.impl.AudioCallHandlerImpl;
import com.belrazo.binder.ui.call.impl.AudioCallImpl;
import com.belrazo.binder.ui.call.session.CallSessionHolder;
import com.belrazo.binder.ui.call.uc.UcCallManager;
import com.belrazo.binder.ui.common.ActivityRegistry;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.ProgressHelper;
import com.belrazo.binder.ui.common.SharedPrefs;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.meet.floating.MeetFloatViewImpl;
import com.belrazo.binder.ui.meet.ring.RingCallManager;
import com.belrazo.binder.ui.meet.video.main.VideoMainView;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.binder.ui.notification.NotificationManager2;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.ContentUtils;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.binder.ui.util.MXAlertDialog;
import com.belrazo.binder.ui.util.PathUtil;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.core.CoreManager;
import com.belrazo.core.bluetooth.CoreClient;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.BinderSdk.ConnectionState;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.AppShareSession;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.AudioSession;
import com.belrazo.meetsdk.ChatMember;
import com.belrazo.meetsdk.FileShareSession;
import com.belrazo.meetsdk.LiveSession;
import com.belrazo.meetsdk.MeetAudio;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.LiveSession.MeetFeature;
import com.belrazo.meetsdk.LiveSession.MeetStatus;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.MeetRosterManager;
import com.belrazo.meetsdk.MeetSession;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.ScreenShare;
import com.belrazo.meetsdk.ScreenShareStream;
import com.belrazo.meetsdk.Telephony;
import com.belrazo.meetsdk.VideoCapture;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.presenting.FilePresentingProvider;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.meetsdk.session.MeetSessionCore.JoinParams;
import com.belrazo.meetsdk.session.MeetSessionEvents;
import com.belrazo.meetsdk.session.MeetSessionImpl2;
import com.belrazo.meetsdk.session.MeetSessionManager;
import com.belrazo.meetsdk.session.MeetSessionWrapper;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.chat.controller.ChatContentFilter;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.impl.MeetSessionImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.impl.CallSessionImpl;
import com.belrazo.sdk2.meet.model.Call;
import com.belrazo.sdk2.meet.model.CallState;
import com.belrazo.util.Log;
import org.slf4j.helpers.MessageFormatter;

import org.apache.commons.lang3.StringUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * This is the process-wide meet controller, created once through initialize(). It turns
 * LiveSession and sub-session callbacks into MeetEventBus posts and drives the floating meet view.
 * State is reached through the static instance, which may be null, so static helpers check it
 * first. The class listens for foreground changes and sensor events.
 * Front for the current meet session: most queries return a neutral value, such as false, empty or
 * null, when no session exists, and most actions fail with the same not-in-session error.
 * Holds the per-meet providers for audio, chat, co-browse and file share. Each join method fails
 * when no session exists and treats an existing provider as already joined.
 * Holds the state of a single live meet: the session, its file presenting provider, and the local
 * audio and video flags. It registers itself as a Foreground listener only after a join succeeds.
 */
public class LiveMeetManager implements Foreground.Listener, SensorEventListener {

    /**
     * Options installed by setMeetFlags. resetAudioFlag and resetVideoOnFlag write their audioOn
     * and videoOn fields, so those resets do nothing once cleanup has set this to null.
     */
    private MeetConfig.MeetOptions callSettings;
    /**
     * Created at most once per meet by registerCobrowseListener, which skips the work while this
     * is non-null. cleanup sets it back to null so the next meet builds and attaches a fresh
     * listener.
     */
    private MeetSettingsInteractor.Listener settingsListener;
    private static ActionListener<Meet> meetCallback;

    /**
     * floatingShown is the flag that isMeetReady reports and the BinderEvent handler checks. Only
     * setAudioRouted writes it, so join, leave and audio toasts stay silent until a caller sets it
     * to true.
     */
    private boolean sensorRegistered;
    private boolean floatingShown;
    /**
     * speakerOn and audioMuted hold the MeetOptions settings captured by suspendAudioSettings, so
     * resumeAudioSettings can put back exactly what was there before the suspend.
     */
    private boolean speakerOn;
    private boolean audioMuted;
    /**
     * Looked up by the "audio" service name when the field initializer runs, which happens before
     * the constructor body, so AppResources must already supply a context at that point.
     * restoreVoip uses it to set MODE_NORMAL before it rejoins VoIP.
     */
    private AudioManager audioManager = (AudioManager) AppResources.getAppContext().getSystemService("audio");
    /**
     * powerManager and wakeLock are created lazily by initWakeLock. onSensorChanged acquires and
     * releases the lock, and cleanup releases it and drops both references.
     */
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * The last toast that showToast displayed. While its view is on screen, further toasts are
     * skipped. cleanup cancels it.
     */
    private Toast toast;
    private List<Tag> tags;

    /**
     * The current session. A null value means no meet, and almost every query and action checks
     * for that. It is assigned only in the completion callbacks of startSession and
     * joinMeetWithAccount and cleared in cleanup. getHostRoster and getMyRoster read it inside the
     * lock monitor.
     */
    MeetSessionImpl2 meetSession;
    /**
     * Sub-session handles. Each is null until its join completes and is cleared again by its stop
     * path or by cleanup. Several join methods treat a non-null handle as already joined.
     */
    private AudioSession audioProvider;
    private FilePresentingProvider filePresenter;
    private MeetVideo videoSession;
    private ScreenShareSession screenShareSession;
    private AudioProvider coBrowseSession;

    /**
     * The thumbnail layout saved in onBecameBackground before video is dropped. onBecameForeground
     * applies it to the new view once video has rejoined.
     */
    private MXVideoThumbsContainerView.ThumbsMode thumbsMode = MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;

    /**
     * Created on demand by joinVideo and passed to the session as the video target. quitVideo and
     * cleanup detach it with setOwnerView(null) and drop the reference, so every video join gets a
     * new view.
     */
    private VideoMainView videoMainView;

    /**
     * Tracks the video join lifecycle. It is reset to Unspecified in cleanup() and set to Left on
     * disconnect. A join moves Unspecified to Joining to Joined. A leave moves Leaving to Left. A
     * failed join falls back to Unspecified.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    /**
     * Volatile so that the unlocked first check in initialize, and the static helpers that read it
     * without locking, see a fully built object. It is null until initialize has run.
     */
    private static volatile LiveMeetManager instance;

    /**
     * Holds the simple class name of MeetFloatViewImpl, which the static initializer below adds
     * once.
     */
    private static final List<String> floatViewClassNames = new ArrayList<>();

    static {
        floatViewClassNames.add(MeetFloatViewImpl.class.getSimpleName());
    }

    Application application;
    /**
     * Obtained in the constructor. startSession and joinMeetWithAccount add this manager as a
     * listener after a successful join, and cleanup removes it.
     */
    Foreground foreground;

    /**
     * The current video join stage, read by isVideoJoined and isVideoJoining.
     * checkToJoinOrLeaveVideo uses it to avoid posting duplicate join or leave requests.
     */
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;

    /**
     * Audio roster entries keyed by participant id, filled from joinAudio's roster updates. A
     * later update for the same id replaces the earlier one. cleanup empties it.
     */
    private HashMap<String, MeetRosterManager.MeetRoster> memberMap = new HashMap<>();
    /**
     * getHostRoster and getMyRoster read meetSession inside this monitor.
     */
    private Object lock = new Object();
    /**
     * Counts received chat messages, one per item in each batch that joinChat's listener receives.
     * getCounter reads it, and resetRetryCount, also called from cleanup, sets it back to 0.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * Set by updateFileShareHelper after checkToJoinFileShare joins successfully, read by
     * isFileSharing, and cleared in cleanup.
     */
    private boolean fileSharing = false;
    /**
     * One-shot guards that make the will-expire and expired notifications fire at most once per
     * meet. cleanup clears both.
     */
    private boolean willExpireNotified = false;
    private boolean expiredNotified = false;
    /**
     * True from onSessionStartReconnecting until the session reconnects, fails to reconnect or
     * ends.
     */
    private boolean reconnecting = false;
    /**
     * Maps an org id to the unique ids invited from that org. Non-org emails go under
     * "key_no_org". inviteToMeet fills it, onRosterEnter uses it to filter users-invited
     * notifications, and cleanup clears it.
     */
    private Map<String, List<String>> inviteeGroups = new HashMap<>();

    /**
     * Created on first use by prepareAudioCall and dropped in cleanup.
     */
    private AudioCall audioCall;

    /**
     * Creates the singleton instance for the given application.
     *
     * @param app the application
     * @throws Exception
     */
    public static void initialize(Application app) throws Exception {
        // A null application is rejected before any locking. A second call with a different
        // application is ignored once the instance exists.
        if (app == null) {
            throw new IllegalArgumentException("<app> must not be null!");
        }

        // Double-checked locking: the outer check skips the monitor once the instance exists, and
        // the inner check stops two racing threads from both constructing it.
        if (instance == null) {
            synchronized(LiveMeetManager.class) {
                if (instance == null) {
                    instance = new LiveMeetManager(app);
                }
            }
        }
    }

    /**
     * Runs its setup in this order: session wrapper application, global activity listener,
     * Foreground helper, LiveSession, EventBus registration. An exception skips every later step
     * and is only printed, and initialize still stores the instance.
     */
    protected LiveMeetManager(Application app) {
        application = app;
        try {
            MeetSessionWrapper.getInstance().setApplication(application);
            // Watches activity changes so the floating meet view follows the user's screens while
            // a meet runs in the background of the app.
            MeetSessionWrapper.getInstance().setGlobalListener(new MeetSessionWrapper.ActivityListener() {
                @Override
                public void onActivityChanged(boolean isBackground, Activity activity) {
                    Log.d("LiveMeetManager", "onActivityChanged isBackground=" + isBackground);
                    // Acts only when an activity comes to the foreground during a meet for which
                    // isMeetAvailable is false. Annotation screens hide the floating view; other
                    // screens show it when FloatingMeetManager says it should be shown.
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
            // Registration lets the two @Subscribe methods of this class receive ActionEvent and
            // BinderEvent posts.
            EventBus.getDefault().register(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One listener instance is passed to both join paths, so session-level callbacks behave the
     * same whether this device started the meet or joined it.
     */
    LiveSession.MeetSessionListener sessionEventsListener =
            new LiveSession.MeetSessionListener() {
                @Override
                public void onSessionEnded(LiveSession session) {
                    Log.d("LiveMeetManager", "onSessionEnded");
                    // A session that ends while reconnecting must not leave the reconnect banner
                    // on screen, so the flag and the banner are cleared first.
                    reconnecting = false;
                    FloatingMeetManager.getInstance().hideReconnecting();
                    // The meet ended for everyone: as with forceEndMeet, the current UC call is ENDED.
                    final CallSession callSession = UcCallManager.getInstance().getCurrentSession();
                    if (callSession instanceof CallSessionImpl) {
                        CallSessionImpl.updateCallStatus(((CallSessionImpl) callSession).getCall(), CallState.ENDED, null);
                    }
                    // The meet id is read before cleanup() runs, because cleanup nulls meetSession
                    // and getMeetId would then return "". The same 257 code is posted when this
                    // device ends or leaves the meet.
                    MeetEventBus.SessionEvent event = new MeetEventBus.SessionEvent(257);
                    event.payload = getMeetId();
                    MeetEventBus.post(event);
                    cleanup();
                }

                @Override
                public void onSessionStartReconnecting(LiveSession session) {
                    // Raises the flag, posts 265 and shows the floating reconnect indicator. The
                    // reconnected, failed and ended callbacks lower the flag again.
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
                    // After a reconnect, a component that is still started but has no local handle
                    // is joined again. This covers screen share and co-browse.
                    if (isScreenSharingStarted() && getScreenShareSession() == null) {
                        checkToJoinScreenShare();
                    }
                    if (isCoBrowsing() && coBrowseSession == null) {
                        checkToJoinCoBrowse();
                    }
                    // When this user was the original host, nobody holds host now and the meet
                    // binder's owner is this user, host is reclaimed with no callback. This
                    // restores the role after a dropped connection.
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
                    // A failed reconnect leaves the meet. leaveMeet runs cleanup and posts 257
                    // whether or not the quit succeeds.
                    reconnecting = false;
                    MeetEventBus.post(new MeetEventBus.SessionEvent(266));
                    leaveMeet(null);
                }

                @Override
                public void onTelephonyChanged(boolean isInMeet) {
                    // Forwards the telephony change with the in-meet flag as payload, so listeners
                    // can tell whether telephony is now connected to the meet.
                    MeetEventBus.SessionEvent event = new MeetEventBus.SessionEvent(267);
                    event.payload = isInMeet;
                    MeetEventBus.post(event);
                }

                @Override
                public void onRosterEnter(LiveSession session, MeetParticipant roster) {
                    Log.d("mSessionEventsListener", "onRosterEnter RosterID=" + roster.getParticipantId());
                    // Posts 1025 with the roster cast to MeetRecording. The cast requires every
                    // participant the session reports to be a MeetRecording; any other type throws
                    // ClassCastException.
                    MeetEventBus.VideoStatusEvent event =
                            new MeetEventBus.VideoStatusEvent(1025);

                    MeetRecording additionaInfo = (MeetRecording) roster;
                    event.payload = additionaInfo;
                    MeetEventBus.post(event);

                    // A participant arriving can change whether the video component is started, so
                    // the video join or leave decision is made again on every roster event.
                    checkToJoinOrLeaveVideo();
                    showJoinedToast(additionaInfo);

                    if (getVideoMainView() != null) {
                        getVideoMainView().addParticipant(additionaInfo);
                    }

                    if (roster == null) {
                        return;
                    }

                    // A participant without a unique id cannot be matched against the invitee
                    // groups, so no users-invited notification is sent for them.
                    if (TextUtils.isEmpty(additionaInfo.getUniqueId())) {
                        return;
                    }

                    // An empty or null inviteeGroups means no filtering. Otherwise the
                    // users-invited listener fires only for a participant whose unique id is
                    // listed under their org id, or under "key_no_org" when the org id is empty.
                    // The stored list may be any List type.
                    if (inviteeGroups != null && !inviteeGroups.isEmpty()) {
                        String key = TextUtils.isEmpty(additionaInfo.getOrgId()) ? "key_no_org" : additionaInfo.getOrgId();
                        List<String> items = inviteeGroups.get(key);
                        if (items == null || !items.contains(additionaInfo.getUniqueId())) {
                            return;
                        }
                    }

                    // The app-facing session object is looked up under the meet id with the key
                    // "MeetSession". Only when one is registered and has a users-invited listener
                    // does that listener receive a one-element list wrapping this participant.
                    com.belrazo.sdk.meet.model.MeetSession meetSession = (com.belrazo.sdk.meet.model.MeetSession) ActionListenerManager.getInstance().getObject(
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
                    if (getVideoMainView() != null) {
                        getVideoMainView().removeParticipant(additionaInfo);
                    }
                }

                @Override
                public void onRosterUpdate(LiveSession session, MeetParticipant roster) {
                    Log.d("mSessionEventsListener", "onRosterUpdate RosterID=" + roster.getParticipantId()
                            + ", the audio status is " + roster.getAudioState());
                    // Posts 1026, runs the video decision again and refreshes both the tile and
                    // the video of the participant in the main view.
                    MeetEventBus.VideoStatusEvent event =
                            new MeetEventBus.VideoStatusEvent(1026);

                    MeetRecording additionaInfo = (MeetRecording) roster;
                    event.payload = additionaInfo;
                    MeetEventBus.post(event);

                    checkToJoinOrLeaveVideo();

                    if (getVideoMainView() != null) {
                        getVideoMainView().updateParticipant(additionaInfo);
                        getVideoMainView().updateParticipantVideo(additionaInfo);
                    }

                    // When this user's own roster shows an audio state other than None and also a
                    // telephony state other than None, VoIP audio is left so that only the
                    // telephone leg stays connected.
                    if (roster.isMyself() && roster.getAudioState() != MeetParticipant.AudioState.None
                            && roster.getTelephonyState() != MeetParticipant.TelephonyState.None) {
                        logDebug("Quit audio because of telephony joined");
                        // leave audio if already on
                        LiveMeetManager.getInstance().leaveAudio(null);
                    }

                    // Runs last so the toast reflects the roster state that was just posted.
                    announceAudioStatus(additionaInfo);
                }

                @Override
                public void onSessionStatusChanged(LiveSession session, LiveSession.MeetStatus status) {
                    // Wraps the new status in a ParticipantsEvent with code 1281.
                    MeetEventBus.ParticipantsEvent statusEvent = new MeetEventBus.ParticipantsEvent(1281);
                    statusEvent.setStatus(status);
                    MeetEventBus.post(statusEvent);
                }

                @Override
                public void onComponentStarted(LiveSession session, LiveSession.MeetFeature type) {
                    Log.d("LiveMeetManager", "onComponentStarted type = " + type);
                    // Posts 531 for every started component, then joins the matching sub-session:
                    // screen share, file presenting with no callback, or co-browse. Other feature
                    // types only produce the event.
                    MeetEventBus.post(new MeetEventBus.MeetStatusEvent(531));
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
                    // A stopped screen share only posts 520 here. Its local handle is cleared by
                    // the screen share listener's onStopped. A stopped co-browse goes through
                    // onCobrowseStopped with no error; other types are ignored.
                    if (type == LiveSession.MeetFeature.ScreenShare) {
                        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(520));
                    } else if (type == LiveSession.MeetFeature.CoBrowse) {
                        onCobrowseStopped(null);
                    }
                }
            };

    /**
     * Attached to the session after a successful start or join. It drives the duration-limit
     * warnings and automatic ending for host sessions.
     */
    MeetSessionEvents.MeetStateListener expirationListener = new MeetSessionEvents.MeetStateListener() {
        @Override
        public void onSessionUpToDate(LiveSession session) {
            Log.d("LiveMeetManager", "onSessionUpToDate");
        }

        @Override
        public void onSessionExpired(LiveSession session) {

            // The expired notice goes out once per meet, and only while this user is host. The
            // limit is in milliseconds.
            if (isHost() && expiredNotified == false) {
                long time = CurrentSession.getHostMeetDurationLimit();
                MeetSessionImpl meetSessionImpl = (MeetSessionImpl) ActionListenerManager.getInstance()
                        .getObject(getMeetId(), "MeetSession");

                if (meetSessionImpl != null) {
                    if (meetSessionImpl.getOnMeetExpiredEventListener() != null) {
                        // The cast applies to time before the division. A limit of 3,600,000 ms
                        // becomes (int) 3,600,000 / 60000 = 60 minutes for the SDK listener, while
                        // ChatManager's listener below receives raw milliseconds.
                        meetSessionImpl.getOnMeetExpiredEventListener().onEvent((int) time / 60000);
                    }
                }

                if (ChatManager.getMeetListener() != null) {
                    ChatManager.getMeetListener().onMeetExpired(getMeetId(), time);
                }
                expiredNotified = true;
            }

            // Every expiration callback received while this user is host tries to end the meet,
            // not only the first. The meet id is captured before the end request because cleanup
            // clears the session when it completes.
            if (isHost()) {
                // End meet
                final String meetId = getMeetId();
                endMeet(new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void aVoid) {
                        Log.i("LiveMeetManager", "End meet because of expiration successfully!");
                        // Posts a SessionEvent 257 in addition to the MeetEvent 257 that
                        // forceEndMeet already posted.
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

            // Hosts and other participants have separate duration limits. A limit of 0 means no
            // limit, and the method returns at once.
            long endTime = 0;
            if (isHost())
                endTime = CurrentSession.getHostMeetDurationLimit();
            else
                endTime = CurrentSession.getMeetDurationLimit();

            if (endTime == 0)
                return;

            // Remaining time in ms. The warning fires once, for hosts, when 0 < remaining <
            // 300,000. Example: limit 3,600,000 and elapsed 3,400,000 give remaining 200,000,
            // which warns with MeetExpiredData(60, 3), since 200,000 / 60000 truncates to 3.
            long time = endTime - elapsedTimeInMills;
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

    /**
     * Read by startScreenShare's failure path, which skips rejoining while it is true, and
     * returned by isVideoFlagSet.
     */
    private boolean endingMeet = false;
    /**
     * Host changes post 1034 and presenter changes post 1028. Listeners then read isHost() or
     * isPresenter(), which evaluate the current roster.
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

    /**
     * Attached to the session's screen share provider after a start or join request. Pause and
     * resume show toasts, and a reconnect shows a connecting toast only while the screen share
     * component is still started.
     */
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
            if (isScreenSharingStarted()) {
                UiUtils.showToast(AppResources.getAppContext(),
                    AppResources.getString(R.string.Connecting));
            }
        }
    };

    /**
     * Any co-browse error ends co-browse locally through onCobrowseStopped, which forwards the
     * error in its 529 event.
     */
    private final AudioProvider.CoBrowseListener coBrowseListener = new AudioProvider.CoBrowseListener() {
        @Override
        public void onError(MeetError meetError) {
            onCobrowseStopped(meetError);
        }
    };

    /**
     * Holds the text of the last toast showToast displayed, not an id. showToast compares against
     * it to drop repeats within 10 seconds.
     */
    private String currentMeetId = null;
    private long lastEventTime = 0;

    /**
     * Attached to the file presenting provider in joinFileShare. Each callback becomes a
     * MeetStatusEvent with the session as payload; page, sync and annotation details travel in
     * data, extra and flag.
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

            // data carries the changed area, extra the annotation data, and flag whether this user
            // made the change.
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

    /**
     * Share started and share stopped both post 2306; a failed share posts 2305. The session is
     * the payload in all three cases.
     */
    private AppShareSession.ContentListener appShareListener = new AppShareSession.ContentListener() {
        @Override
        public void onShareStopped(AppShareSession session, boolean enabled) {
            MeetEventBus.AppShareEvent event = new MeetEventBus.AppShareEvent(2306);
            event.payload = session;
            MeetEventBus.post(event);
        }

        @Override
        public void onShareStarted(AppShareSession session, boolean enabled) {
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

    /**
     * show the joined broadcast
     * @param rosterInfo the state of participant
     */
    private void showJoinedToast(final MeetRecording rosterInfo) {
        // Shows a toast only when the roster is non-null, the meet is ready, the roster status is
        // JOINED, it is not this user, the roster asks for join notices and it is not silent.
        if (rosterInfo == null) {
            return;
        }

        // isMeetReady reports the floatingShown flag, so until setAudioRouted(true) is called no
        // join toast appears.
        if (!isMeetReady()) {
            return;
        }

        if (rosterInfo.getStatus() != MeetRecording.Status.JOINED) {
            return;
        }

        String name = ShareUtils.getDisplayName(rosterInfo);
        if (!rosterInfo.isMyself() && rosterInfo.shouldNotifyJoin() && !rosterInfo.isSilent()) {
            UiUtils.showToast(AppResources.getAppContext(), AppResources.getFormattedString(R.string._joined_Meet, name));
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

        // The leaving roster must still report JOINED for a toast to appear. Unlike join toasts,
        // no per-roster notify preference is checked.
        if (rosterInfo.getStatus() != MeetRecording.Status.JOINED) {
            return;
        }

        String name = ShareUtils.getDisplayName(rosterInfo);
        if (!rosterInfo.isMyself() && !rosterInfo.isSilent()) {
            UiUtils.showToast(AppResources.getAppContext(), AppResources.getFormattedString(R.string._left_Meet, name));
        }
    }

    /**
     * Show speaking toast
     * 
     * @param speakers the list contain the speaker
     */
    private void showSpeakingToast(List<MeetParticipant> speakers) {
        // Names at most two other speakers and ignores this user. Example: [me, A] gives "A" with
        // the singular text, [me, A, B] gives "A, B" with the plural text, and [me, A, B, C] gives
        // "A, B..." with the plural text. A list holding only this user shows nothing.
        if (speakers == null || speakers.size() == 0) {
            return;
        }

        boolean isOverlap = false;
        StringBuffer speakerNames = new StringBuffer();
        List<String> namesList = new ArrayList<String>(2);
        for (MeetParticipant speaker : speakers) {
            if (speaker != null && !speaker.isMyself()) {
                // Reaching a third other speaker sets the overflow flag and stops, so the loop
                // reads at most one speaker past the two it names.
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
        String names = StringUtils.join(namesList, ", ");
        speakerNames.append(names);
        if (isOverlap) {
            speakerNames.append("...");
        }

        String message = null;
        // The singular form is chosen by the number of names listed, so an overflowed list always
        // uses the plural form.
        if (namesList.size() == 1) {
            message = AppResources.getFormattedString(R.string._is_speaking, speakerNames.toString());
        } else {
            message = AppResources.getFormattedString(R.string._are_speaking, speakerNames.toString());
        }
        if (!StringUtils.isEmpty(message)) {
            // Goes through showToast, so the on-screen check and the 10-second repeat check apply
            // to speaking notices too.
            showToast(message); // show the toast
        }
    }

    /**
     * A ringing UC call is checked before a ringing meet call. Either one makes the method return
     * true.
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

    private final static String TAG = "LiveMeetManager";

    /**
     * onCompleted receives the session id when startSession succeeds. onFailed receives an SDK
     * error code and message, including precondition failures.
     */
    public interface MeetStartCallback {
        void onCompleted(String content);
        void onFailed(int errorCode, String errorMsg);
    }

    /**
     * In joinMeetWithAccount, onHostAvailable receives the joined session's id.
     * onHostStateChanged(WAITING) reports a personal room with nobody online, where the join stays
     * pending.
     */
    public interface MeetStatusListener {
        void onError(int errorCode, String reason);
        void onHostStateChanged(HostStatus state);
        void onHostAvailable(String hostName);
    }

    /**
     * Receives one result per invokeJoin: failure when VoIP is disabled, else the audio join's
     * result (success when no audio join is asked for).
     */
    public interface AudioJoinCallback {
        void onJoined();
        void onJoinFailed(MeetError error);
    }

    public enum HostStatus {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }
    private boolean audioMuted2;
    /**
     * The flag behind setScreenShareFlag and isScreenShareFlag. onBecameBackground sets it while
     * sharing is active; onBecameForeground clears it after reopening the camera, and a failed
     * startSession clears it.
     */
    private boolean audioMuted3;

    /**
     * True only after this device's own startScreenShare completes. onScreenShareStopped reads it
     * to decide whether to leave the floating view, then clears it. This is separate from
     * isPresenter(), which reads the roster.
     */
    private boolean isPresenter = false;

    private boolean joinInProgress = false;

    /**
     * The chat provider stored when joinChat completes. While it is set, joinChat returns early.
     * cleanup clears it.
     */
    private MeetProvider chatSession;

    /**
     * Capture source saved in onBecameBackground while sharing is active, so onBecameForeground
     * can reopen the same camera.
     */
    private VideoCapture.MeetEventSink cameraFacing;

    /**
     * Two guards drop a toast: one while the previous toast's view is showing, and one when the
     * same text was shown less than 10 s earlier. Example: identical text at t=0 s and t=6 s shows
     * once, and again at t=12 s.
     */
    private void showToast(String content) {
        if (toast != null && toast.getView() != null && toast.getView().isShown()) {
            Log.w(TAG, "showToast: already showing!");
            return;
        }
        if(content != null && StringUtils.equals(content, currentMeetId)) {
            if(System.currentTimeMillis() - lastEventTime < 10 * 1000) {
                Log.w(TAG, "showToast: too short!");
                return;
            }
        }
        // Time and text are recorded only when a toast is actually shown, so a dropped toast does
        // not extend the 10-second window.
        lastEventTime = System.currentTimeMillis();
        currentMeetId = content;
        toast = Toast.makeText(AppResources.getAppContext(), content, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Posts 517 after each successful share. Every private share helper below calls it once its
     * provider reports completion.
     */
    private void sendMeetEvent() {
        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(517));
    }

    /**
     * Sends the text to the server log through the current session. With no instance or no
     * session, nothing happens.
     */
    public static void logDebug(String content) {
        if(instance == null) {
            return;
        }

        com.belrazo.meetsdk.session.MeetSessionImpl2 meetSession = instance.getMeetSession();
        if (meetSession != null) {
            meetSession.postServerLog(TAG, content);
        }
    }

    private void endMeet(final com.belrazo.meetsdk.MeetCallback<Void> callback) {
        // Only proceeds when isHost() holds. Otherwise it logs and returns without calling
        // the callback.
        if(!isHost()) {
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

    /**
     * The text is built only when a session exists. Each {} is replaced by the next argument, so
     * "a={}, b={}" with 1 and 2 gives "a=1, b=2".
     */
    public static void logFormatted(String tag, String contentFormat, Object... ps) {
        if(instance == null) {
            return;
        }

        com.belrazo.meetsdk.session.MeetSessionImpl2 meetSession = instance.getMeetSession();
        if (meetSession != null) {
            String content = MessageFormatter.arrayFormat(contentFormat, ps).getMessage();
            meetSession.postServerLog(tag, content);
        }
    }

    /**
     * Prepares the meet with the host flag, then joins through joinMeetWithAccount. When
     * preparation fails, only meetStatusListener hears of it, and the audio callback is not
     * called.
     */
    private void joinMeet(
            final String meetId,
            final String agentName,
            final boolean audio,
            final com.belrazo.binder.ui.meet.LiveMeetManager.MeetStatusListener meetStatusListener,
            boolean joinAsHost,
            final com.belrazo.binder.ui.meet.LiveMeetManager.AudioJoinCallback callback) {
        MeetStarter.getInstance().prepareMeet(meetId, joinAsHost, new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                joinMeetWithAccount(meetId, agentName, audio, meetStatusListener, callback);
            }

            @Override
            public void onError(int errorCode, String errorMsg) {
                if(meetStatusListener != null) {
                    meetStatusListener.onError(errorCode, errorMsg);
                }
            }
        });
    }

    /**
     * Does nothing, and calls no callback, when no meet is in progress. On success it marks the UC
     * call ENDED, posts 257, calls the callback and then runs cleanup.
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
        // Unlike getMeetId, which returns the session key, this event carries the session id,
        // captured before the asynchronous request.
        final String meetId = meetProviderSession.getSessionId();
        meetProviderSession.forceEndSession(new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void c) {
                Log.i(TAG, "End meet successfully!");
                logWithTag(TAG, "forceEndMeet() onCompleted");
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
                // Runs after the callback, so the caller can still read session state inside
                // onCompleted.
                cleanup();
            }

            @Override
            public void onFailed(MeetError error) {
                Log.e(TAG, "End meet failed and error code is " + error.getCode() + ", error message is " + error
                        .getMessage());
                logFormatted(TAG, "forceEndMeet() onFailed, error={}", error);
                // Error 403 is handled locally as an ended meet: 257 is posted and state is
                // cleared, while the caller still receives onFailed with the error.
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

    /**
     * True only when a session exists, its binder is a meet, the participant list is non-null and
     * no participant reports isMuted. An empty list gives true. The floating view is shown only
     * when this returns false.
     */
    private boolean isMeetAvailable() {
        if (this.meetSession != null) {
            Binder binder = this.meetSession.getBinder();
            List<MeetParticipant> participants = this.meetSession.getParticipants();
            if (binder != null && participants != null && binder.isMeet()) {
                for (MeetParticipant mp : participants) {
                    if (((MeetRecording) mp).isMuted()) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {location, number} only when both keys are stored; otherwise it returns an empty
     * array. Each value is written separately by saveLastCallIn, which skips empty values.
     */
    public static String[] getLastCallInInfo(Context context) {
        SharedPreferences sharedPreferences =
                context.getSharedPreferences("last_user", Context.MODE_PRIVATE);

        if (sharedPreferences != null){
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
        // Returns false before initialize. Otherwise a meet counts as in progress while a session
        // exists and is not ending.
        if(instance == null) {
            return false;
        }
        Log.d(TAG, "isMeetInProgress: {}", instance.getMeetSession());
        return (instance.getMeetSession() != null && !instance.getMeetSession().isEnding());
    }

    /**
     * An empty id is rejected first. That matters because getMeetId returns "" when there is no
     * session, and "" would otherwise match.
     */
    public static boolean isMeetOfBinder(String meetId) {
        if(TextUtils.isEmpty(meetId))
            return false;

        if(instance != null && instance.getMeetId() != null) {
            return TextUtils.equals(instance.getMeetId(), meetId);
        }
        return false;
    }

    /**
     * Clears audioOn so the next meet does not join audio automatically because of a value left
     * from this join.
     */
    private void resetAudioFlag() {
        if (callSettings != null) {
            Log.i(TAG, "reset 'audio on' flag.");
            callSettings.audioOn = false;
        }
    }

    /**
     * The speakerOn argument is only logged. The effective value comes from the config and
     * MeetDefaults. The callback receives onFailed for precondition errors and SDK errors, and
     * onCompleted with the session id on success.
     */
    private void startSession(JoinParams mxSessionConfig, boolean speakerOn, final MeetStartCallback callback) {
        logFormatted(TAG, "startSession(), mxSessionConfig={}, speakerOn={}", mxSessionConfig, speakerOn);
        // Passing null means the alert shown for an in-progress meet or an offline account has no
        // dismiss callback. The error code then goes to the caller.
        final MeetError error = checkMeetPreconditions(null);
        if (error != null) {
            if (callback != null)
                callback.onFailed(error.getCode(), error.getMessage());
            return;
        }

        // Logical OR with the default: a config value of false still turns the speaker on whenever
        // the speaker is on by default.
        mxSessionConfig.speakerOn = mxSessionConfig.speakerOn || MeetDefaults.isSpeakerOnByDefault();
        Log.i(TAG, "startSession begin");

        try {
            // Joins through MeetSessionManager with the account SDK and sessionEventsListener. The
            // result arrives in the callback; an exception thrown while issuing the call is only
            // printed and the caller is not told.
            MeetSessionManager.getInstance().join(application, "https://www.meet.example", AccountProvider.getBinderSdk(),
                    mxSessionConfig, sessionEventsListener,
                    new com.belrazo.meetsdk.MeetCallback<com.belrazo.meetsdk.session.MeetSessionImpl2>() {
                @Override
                public void onCompleted(com.belrazo.meetsdk.session.MeetSessionImpl2 session) {
                    Log.i(TAG, "startSession successfully!");
                    logWithTag(TAG, "startSession(), onCompleted");
                    // The foreground listener is added just before meetSession is set. Foreground
                    // callbacks read meetSession, which is assigned on the next line.
                    foreground.addListener(LiveMeetManager.this);
                    meetSession = session;
                    session.setStatusListener(expirationListener);

                    session.setPresenterListener(roleChangeListener);

                    setProximityEnabled(true);

                    // A locked meet gets the locally configured meet settings written to its
                    // binder as tags.
                    boolean isLocked = isMeetLocked();
                    if (isLocked) {
                        applyMeetSettings();
                    }

                    joinChat();
                    final String meetId = session.getSessionId();
                    // The caller hears of success before MeetStarter is notified and before the
                    // meet's notification is cancelled. The MeetStarter result is not acted on.
                    if (callback != null) {
                        callback.onCompleted(meetId);
                    }
                    MeetStarter.getInstance().notifyStarted(meetId, new Callback<Void>() {
                        @Override
                        public void onCompleted(Void aVoid) {

                        }

                        @Override
                        public void onError(int errorCode, String errorMsg) {

                        }
                    });

                    NotificationManager2.getInstance().cancelNotification(meetId);
                }

                @Override
                public void onFailed(MeetError error) {
                    logFormatted(TAG, "startSession(), onFailed, error={}", error);
                    // Failure hands the code to CurrentSession, informs the caller, and clears the
                    // audio and screen share flags so a retry starts from a clean state.
                    CurrentSession.handleMeetError(error.getCode());
                    Log.e(TAG, "Start session failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                    if (callback != null) {
                        callback.onFailed(error.getCode(), error.getMessage());
                    }
                    resetAudioFlag();
                    setScreenShareFlag(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Triggered by ActionEvent 167. It drops and rejoins screen share and video on the same
     * session.
     */
    private void resetSession() {
        Log.i(TAG, "resetSessionWithNewProxy");

        if(meetSession == null) {
            return;
        }
        // quitScreenShare clears the screen share handle before it returns, so the join that
        // follows is not skipped as already joined.
        quitScreenShare(null);
        checkToJoinScreenShare();
        // quitVideo clears the video handle and sets the status to Left at once, so the check that
        // follows can post a new join request when video is started.
        quitVideo();
        checkToJoinOrLeaveVideo();
    }

    /**
     * Returns null until initialize has run.
     */
    public static LiveMeetManager getInstance() {
        return instance;
    }

    /**
     * An empty key or a missing SDK returns without calling the callback. On success without data,
     * the callback receives null instead of a binder.
     */
    private void retrieveMeetBinder(final String sessionKey, boolean syncLast, boolean query_local, final Callback<UserBinder> callback) {
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w(TAG, "retrieveMeetBinder(), <sessionKey> cannot be empty!");
            return;
        }
        final BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk != null) {
            ApiRequest req = new ApiRequest("USER_QUERY_USERBOARD_BY_MEET_KEY");
            req.setRequestId(UUID.randomUUID().toString());
            req.setObjectId(sdk.getDeviceId());
            req.putData("meet_key", sessionKey);
            req.putData("fetch_latest", syncLast);
            // query_local is added only when true; fetch_latest is always sent.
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
                        if (data != null) {
                            binder = new UserBinder();
                            binder.setId(data.getString("id"));
                            binder.setObjectId(sdk.getDeviceId());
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

    /**
     * Returns the capture source saved when the app went to the background, or null.
     */
    private VideoCapture.MeetEventSink getMeetSettings() {
        return cameraFacing;
    }

    /**
     * The annotation is visible here only when it is retained at runtime.
     */
    public static boolean isAnnotationActivity(Activity activity) {
        return activity != null && activity.getClass().isAnnotationPresent(AnnotationActivity.class);
    }

    /**
     * A second start while a handle exists is ignored, so the first handle is kept and 519 is
     * posted once.
     */
    private void onScreenShareStarted(final ScreenShare screenShare) {
        if (screenShareSession != null) {
            Log.w(TAG, "screenshareStarted but mScreenShareProvider is not null!");
            return;
        }
        screenShareSession = (ScreenShareSession) screenShare;
        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(519));
    }

    /**
     * Returns when no handle is held. This makes the method safe to call from quitScreenShare and
     * again from the listener's later onStopped, and 520 is posted once.
     */
    private void onScreenShareStopped(final MeetError error) {
        if (screenShareSession == null) {
            return;
        }
        screenShareSession = null;
        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(520));
        Log.i(TAG, "screenshareStopped: mIsPresenter={}", isPresenter);
        // Only the device that presented the screen share may need to leave floating mode once it
        // stops.
        if (isPresenter) {
            Log.i(TAG, "screenshareStopped: meet ended? " + !isMeetInProgress());
            {
                switchToFullScreenIfNeeded();
            }
        }
        // Error 522 on disconnect shows a network connectivity message.
        if (error != null && 522 == error.getCode()) {
            UiUtils.showMessage(AppResources.getAppContext(), AppResources.getString(R.string.Unable_To_Screen_Share_Please_Check_Your_Network_Connectivity));
        }
        isPresenter = false;
    }

    /**
     * Requires initialize, because it calls getInstance. If preconditions fail, an alert is shown
     * and the callback is not called; a null binder also returns silently.
     */
    public static void acceptToJoinCall(final Context context, final UserBinder binder, final Callback<Void> callback) {
        Log.i(TAG, "acceptToJoinCall: ");
        MeetError error = getInstance().checkMeetPreconditions(null);
        if (error != null) {
            return;
        }
        if(binder != null) {
            final Meet meet = new MeetImpl(binder);
            getInstance().joinAudioCall(meet, new ApiCallback<CallSession>() {
                @Override
                public void onCompleted(CallSession session) {
                    Log.i(TAG, "joinAudioCall: completed");
                    CallSessionHolder.getInstance().setSession(session);
                    Bundle args = new Bundle();
                    // The call screen receives the meet host as its peer user. The session is
                    // stored in CallSessionHolder first, so the launched screen can read it.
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

    private void setMeetSettings(final VideoCapture.MeetEventSink settings) {
        cameraFacing = settings;
    }

    private void setMeetFlags(MeetConfig.MeetOptions flags) {
        Log.i(TAG, "setMeetFlags(), flags={}", flags);
        callSettings = flags;
    }

    /**
     * Both this setter and isScreenShareFlag use the audioMuted3 field.
     */
    private void setScreenShareFlag(boolean muted) {
        audioMuted3 = muted;
    }

    private boolean isScreenShareFlag() {
        return audioMuted3;
    }

    private com.belrazo.meetsdk.session.MeetSessionImpl2 getMeetSession() {
        return meetSession;
    }

    /**
     * Assumes a file presenting provider exists, which public callers ensure by joining first. The
     * same pattern repeats in the share helpers below: log, delegate, and on success call back
     * before posting 517.
     */
    private void shareAgentFiles(final AgentFile agentFile, final AgentFolder parent, final com.belrazo.meetsdk.MeetCallback<Void> callback) {
        logWithTag(TAG, "shareAgentFiles()");
        getFileShareProvider().shareAgentFiles(agentFile, parent, new com.belrazo.meetsdk.MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareAgentFiles() onCompleted");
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

    /**
     * The board id names the binder whose listed files are shared.
     */
    private void shareBinderFiles(final String boardId, final List<FileEntity> files, final com.belrazo.meetsdk.MeetCallback<Void> callback) {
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

    /**
     * Empty values are not written, so an earlier stored value stays in place. commit writes
     * synchronously.
     */
    public static void saveLastCallIn(Context context, String callInLocation,
                                      String callInNumber) {
        SharedPreferences.Editor editor = context.getSharedPreferences("last_user", Context.MODE_PRIVATE).edit();
        if (!StringUtils.isEmpty(callInLocation))
            editor.putString("last_call_in_location", callInLocation);
        if (!StringUtils.isEmpty(callInNumber))
            editor.putString("last_call_in_num", callInNumber);
        editor.commit();
    }


    /**
     * Leaves the floating view when the meet is floating or overlays cannot be drawn, and only
     * while the meet is in progress.
     */
    private void switchToFullScreenIfNeeded() {
        if (FloatingMeetManager.getInstance().isFloating()
                || !CommonHelper.canDrawOverlays(AppResources.getAppContext())) {
            if(isMeetInProgress()) {
                getMeetSession().postServerLog(TAG, "onScreenShareStopped need switch to FullScreen ");
                FloatingMeetManager.getInstance().switchToFullScreen();
            }
        }
    }

    private void shareExistedFile(final com.belrazo.meetsdk.MeetCallback<Void> callback) {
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

    /**
     * startShareGeoLocation passes label, address, latitude, longitude and note into these five
     * positions in order, so the log labels follow the parameter names here rather than the
     * caller's.
     */
    private void shareGeoLocation(final String path, final String mime, final long width, final long height,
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

    /**
     * The same string is written literally in onRosterEnter when a participant has no org id.
     */
    private static final String KEY_NO_ORG = "key_no_org";
    /**
     * A join waiting for the host in a personal room. invokePendingJoin runs it once,
     * cancelPendingJoin drops it, and cleanup clears it.
     */
    private JoinCallTask meetListener;
    private boolean audioSettingsSuspended;
    /**
     * Created when VoIP audio joins and wired to the proximity sensor and SCO updates. It is
     * released on leaveAudio, before being replaced on a rejoin, and in cleanup.
     */
    private CoreClient coreClient;
    private boolean videoConnected;
    private boolean localMuted;
    private boolean sessionStarted;
    private List<BinderProperty> participants;
    /**
     * Set only when this device's own startCoBrowse succeeds, so onCobrowseStopped switches away
     * from floating mode only for the device that started co-browse.
     */
    private boolean cobrowseStarted = false;
    private long joinTimestamp = 0L;

    /**
     * Returns without calling the callback when no meet is in progress. Both outcomes run cleanup,
     * post 257 and report onCompleted, so a failed quit still counts as left.
     */
    public void leaveMeet(final MeetCallback<Void> callback) {
        if (!isMeetInProgress()) {
            Log.e(TAG, "Leave meet failed, meet not in progress");
            return;
        }
        Log.i(TAG, "Leave meet begin");
        logWithTag(TAG, "leaveMeet()");

        MeetSessionImpl2 session = getMeetSession();
        // Read before the quit request because cleanup nulls the session before the event is
        // posted.
        final String meetId = getMeetId();
        session.quitSession(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                // Unlike forceEndMeet, cleanup runs before the callback, so the caller sees no
                // session inside onCompleted.
                cleanup();
                MeetEventBus.MeetEventMessage message = new MeetEventBus.MeetEventMessage(257);
                message.meetId = meetId;
                MeetEventBus.post(message);
                Log.i(TAG, "Leave meet successfully!");
                logWithTag(TAG, "leaveMeet() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(final MeetError error) {
                logFormatted(TAG, "leaveMeet() onFailed, error={}", error);
                cleanup();
                MeetEventBus.MeetEventMessage message = new MeetEventBus.MeetEventMessage(257);
                message.meetId = meetId;
                MeetEventBus.post(message);
                Log.i(TAG, "Leave meet failed and error is " + error);
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }
        });
    }

    /**
     * startShareUrlFile passes the link first and the name second.
     */
    private void shareUrlFile(String url, String fileName, final MeetCallback<Void> callback) {
        logFormatted(TAG, "shareUrlFile(), url={}, fileName={}", url, fileName);
        getFileShareProvider().shareUrlFile(url, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareUrlFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareUrlFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * The file's path and name fields are read here, so a null videoFile throws before any share
     * request.
     */
    private void shareVideoFileItem(VideoFiles.VideoFile videoFile, final MeetCallback<Void> callback) {
        logWithTag(TAG, "shareVideoFile() " + videoFile);
        getFileShareProvider().shareVideoFileItem(videoFile.filePath, videoFile.fileName,
                new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareVideoFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareVideoFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Shares a video by path. Success posts 517 after the callback.
     */
    private void shareVideoFileByPath(String filePath, String fileName, final MeetCallback<Void> callback) {
        logFormatted(TAG, "shareVideoFile(), filePath={}, fileName={}", filePath, fileName);
        getFileShareProvider().shareVideoFileByPath(filePath, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareVideoFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareVideoFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Posts requests instead of joining directly. The component is started and video is neither
     * joined nor joining: 1030. It is not started, this user's camera is off and video is joined:
     * 1031. Otherwise nothing is posted, so a running camera keeps video joined.
     */
    private void checkToJoinOrLeaveVideo() {
        Log.d(TAG, "checkToJoinOrLeaveVideo");
        // shouldJoinVideo reads whether the session reports the video component as started.
        if (shouldJoinVideo()) {
            if (!isVideoJoined() && !isVideoJoining()) {
                MeetEventBus.VideoStatusEvent joinEvent = new MeetEventBus.VideoStatusEvent(1030);
                joinEvent.payload = null;
                MeetEventBus.post(joinEvent);
            }
        } else if (!isMyVideoStarted()) {
            Log.w(TAG, "checkToJoinOrLeaveVideo my video isn't started, leaveVideo");
            if (isVideoJoined()) {
                MeetEventBus.VideoStatusEvent leaveEvent = new MeetEventBus.VideoStatusEvent(1031);
                leaveEvent.payload = null;
                MeetEventBus.post(leaveEvent);
            }
        } else {
            Log.w(TAG, "checkToJoinOrLeaveVideo my video is started");
        }
    }

    private void shareWebNote(String filePath, String fileName, final MeetCallback<Void> callback) {
        logFormatted(TAG, "shareWebNote(), filePath={}, fileName={}", filePath, fileName);
        getFileShareProvider().shareWebNote(filePath, fileName, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareWebNote() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareWebNote() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * The width and height are the device screen size that startShareWhiteBoard reads.
     */
    private void shareWhiteBoard(long width, long height, String name, final MeetCallback<Void> callback) {
        logFormatted(TAG, "shareWhiteBoard(), width={}, height={}, fileName={}", width, height, name);
        getFileShareProvider().shareWhiteBoard(width, height, name, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareWhiteBoard() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareWhiteBoard() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Resets every per-meet field so the next start or join begins clean. Every exit path of a
     * meet calls it: leave, force end, session end, and a 403 on end.
     */
    private void cleanup() {
        Log.i(TAG, "cleanup");
        if(toast != null) {
            toast.cancel();
            toast = null;
        }
        lastEventTime = 0;
        joinTimestamp = 0;
        currentMeetId = null;
        if (videoMainView != null) {
            videoMainView.setOwnerView(null);
            videoMainView = null;
        }
        audioCall = null;
        // Both resets write into callSettings, so they run before callSettings is set to null
        // further down.
        resetVideoOnFlag();
        resetAudioFlag();
        stopScreenShareService();
        FloatingMeetManager.getInstance().hideFloatView();
        FloatingMeetManager.getInstance().setFullScreen(null);
        // The meet service is stopped only when the enable_meet_service feature flag is on.
        if (FeatureConfig.getInstance().isEnabled(R.bool.enable_meet_service)) {
            stopMeetService();
        }
        videoConnected = false;
        sessionStarted = false;
        callSettings = null;
        participants = null;
        PolicyManager.getInstance().reset();
        memberMap.clear();
        videoStatus = VideoStatus.VideoStatusUnspecified;
        expiredNotified = false;
        willExpireNotified = false;
        reconnecting = false;
        joinInProgress = false;
        // Sub-session handles are dropped without leaving them. The session is treated as gone by
        // this point.
        chatSession = null;
        audioProvider = null;
        if (coreClient != null) {
            coreClient.release();
            coreClient = null;
        }
        releaseWakeLock();
        videoSession = null;
        screenShareSession = null;
        filePresenter = null;
        coBrowseSession = null;
        localMuted = false;
        cameraFacing = null;
        // From here isMeetInProgress returns false and getMeetId returns "".
        meetSession = null;
        foreground.removeListener(this);
        meetListener = null;
        setFloatingEnabled(false);
        resetRetryCount();
        inviteeGroups.clear();
        // The try block guards the release, and finally always drops the lock, so the next meet's
        // initWakeLock creates a new one.
        if (wakeLock != null) {
            try {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Throwable t) {
                Log.e(TAG, "failed to release wake lock: e={}", t);
            } finally {
                wakeLock = null;
            }
        }
        powerManager = null;
        fileSharing = false;
        settingsListener = null;
    }

    private void shareWithFileUri(Uri fileUri, final MeetCallback<Void> callback) {
        logFormatted(TAG, "shareWithFile(), fileUri={}", fileUri);
        getFileShareProvider().shareWithFileUri(fileUri, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareWithFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareWithFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Stores the provider and posts 528. joinCoBrowse and startCoBrowse call it after their own
     * caller's callback.
     */
    private void onCobrowseStarted(AudioProvider coBrowseSession) {
        this.coBrowseSession = coBrowseSession;
        MeetEventBus.post(new MeetEventBus.MeetStatusEvent(528));
    }

    private void shareWithFilePath(String filePath, final MeetCallback<Void> callback) {
        logFormatted(TAG, "shareWithFile(), filePath={}", filePath);
        getFileShareProvider().shareWithFilePath(filePath, new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "shareWithFile() onCompleted");
                if (callback != null) {
                    callback.onCompleted(null);
                }
                sendMeetEvent();
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "shareWithFile() onFailed, error={}", error);
                if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    /**
     * Returns when no handle is held, so the component-stopped path and the listener's error path
     * together post 529 once. The event carries the error, or null for a normal stop.
     */
    private void onCobrowseStopped(MeetError error) {
        if (coBrowseSession == null) {
            return;
        }
        this.coBrowseSession = null;
        MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(529);
        event.error = error;
        MeetEventBus.post(event);
        // Only the device that started co-browse leaves floating mode, and the flag is cleared so
        // this happens once.
        if (cobrowseStarted) {
            Log.i(TAG, "cobrowseStopped: meet ended? " + !isMeetInProgress());
            switchToFullScreenIfNeeded();
            cobrowseStarted = false;
        }
    }

    /**
     * Creates the call helper on first use and records the callback's hash in CallSessionHolder
     * for later matching.
     */
    private void prepareAudioCall(ApiCallback<CallSession> callback) {
        if (audioCall == null) {
            audioCall = new AudioCallImpl();
        }
        if (callback != null) {
            CallSessionHolder.getInstance().setCallbackHash(callback.hashCode());
            Log.i(TAG, "startAudioCall: callback hash={}", Integer.valueOf(callback.hashCode()));
        }
    }

    /**
     * Nothing is shown until the meet is ready, nor for this user, nor for members without joined
     * audio.
     */
    private void announceAudioStatus(MeetRecording member) {
        if (!isMeetReady()) {
            return;
        }
        if (member == null || member.isMyself() || !member.isAudioJoined()) {
            return;
        }
        // Audio joined, but neither VoIP nor telephony joined, is announced as leaving audio.
        if (!member.isVoipJoined()
                && !member.isTelephonyJoined()) {
            showToast(AppResources.getString(R.string._left_audio_session, ShareUtils.getDisplayName(member)));
            return;
        }
        // Unmuted only when both the VoIP and telephony legs are unmuted; if either is muted, the
        // muted text is shown.
        if (!member.isVoipMuted()
                && !member.isTelephonyMuted()) {
            showToast(AppResources.getString(R.string._is_unmuted, ShareUtils.getDisplayName(member)));
            return;
        }
        showToast(AppResources.getString(R.string._is_muted, ShareUtils.getDisplayName(member)));
    }

    /**
     * Must run before acquireWakeLock can have any effect, because acquireWakeLock does nothing
     * while the lock is null.
     */
    public void initWakeLock() {
        if (powerManager == null) {
            powerManager = (PowerManager) AppResources.getAppContext().getSystemService(Context.POWER_SERVICE);
        }
        if (wakeLock == null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Acme:Meet");
        }
    }

    /**
     * Without a session the callback fails with code 259. Otherwise the session mutes the given
     * participants.
     */
    public void mutePeers(List<MeetParticipant> participants, MeetCallback<Void> callback) {
        logWithTag(TAG, "mutePeers()");
        if (getMeetSession() == null) {
            Log.w(TAG, "mutePeers failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            return;
        }
        getMeetSession().mutePeers(participants, callback);
    }

    /**
     * The listener is created once per meet. It is attached only if a session with a settings
     * interactor exists at that moment.
     */
    public void registerCobrowseListener() {
        if (settingsListener == null) {
            settingsListener = new MeetSettingsInteractor.Listener() {
                @Override
                public void onRequest(String viewId, MeetSettingsInteractor.Responder responder) {
                    // A locked, active meet with the meet feature on posts BinderEvent 5001 and
                    // leaves the responder unanswered. Any other state answers true at once.
                    if (isMeetLocked() && AppConfig.isMeetFeatureOn() && isMeetActive()) {
                        BinderEvent event = BinderEvent.create(5001);
                        EventBus.getDefault().post(event);
                    } else {
                        if (responder != null) {
                            responder.handle(true);
                        }
                    }
                }
            };
            if (getMeetSession() != null && getMeetSession().getLiveSessionInteractor() != null) {
                getMeetSession().getLiveSessionInteractor().setListener(settingsListener);
            }
        }
    }

    /**
     * Maps the invitee value object onto inviteToMeet's positional parameters, with org unique ids
     * as the groups map.
     */
    public void inviteInvitees(InviteesVO invitees, String message, final MeetCallback<Void> cb) {
        this.inviteToMeet(invitees.getUserIds(),
                invitees.getTeamIds(),
                invitees.getEmails(),
                invitees.getNonOrgEmails(),
                invitees.getUniqueIds(),
                invitees.getOrgUniqueIds(),
                message,
                cb);
    }

    public void notifySaveMeetFilesResult(boolean success) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", success);
        if (getMeetSession() != null) {
            final MeetSettingsInteractor cobrowse = getMeetSession().getLiveSessionInteractor();
            if (cobrowse != null) {
                cobrowse.notifySaveFilesResult(success);
            }
        }
    }

    /**
     * Saves the current speaker and mute settings, turns both off, and posts 1799.
     * resumeAudioSettings puts the saved values back.
     */
    public void suspendAudioSettings() {
        this.audioSettingsSuspended = true;
        // store settings to resume later
        speakerOn = MeetOptions.getInstance().getSettings().speakerOn;
        audioMuted = MeetOptions.getInstance().getSettings().audioMuted;
        // modify settings
        MeetOptions.getInstance().getSettings().speakerOn = false;
        MeetOptions.getInstance().getSettings().audioMuted = false;
        MeetEventBus.post(new MeetEventBus.MeetActionEvent(1799));
    }

    /**
     * With no session it returns without calling the callback. Otherwise it records the invitee
     * groups, then asks the session to send the invitations.
     */
    public void inviteToMeet(List<String> myUserIds,
                             List<String> contactIds,
                             List<String> addressEmails,
                             List<String> nonOrgEmails,
                             List<String> externalIds,
                             Map<String, List<String>> groups,
                             String meetingMsg,
                             MeetCallback<Void> callback) {
        logWithTag(TAG, "inviteToMeet()");
        if (getMeetSession() == null) {
            Log.w(TAG, "Invite to meet failed for session provider is null!");
            return;
        }

        // Non-org emails are stored under KEY_NO_ORG. A groups entry with the same key replaces
        // them, because putAll runs afterwards.
        if (nonOrgEmails != null && !nonOrgEmails.isEmpty()) {
            inviteeGroups.put(KEY_NO_ORG, nonOrgEmails);
        }
        if (groups != null && !groups.isEmpty()) {
            // Entries for an org already present are replaced, not merged, so only the latest
            // invite's list for that org filters onRosterEnter.
            inviteeGroups.putAll(groups);
        }

        getMeetSession().updateSessionParams(myUserIds, contactIds, addressEmails, nonOrgEmails, externalIds, groups, meetingMsg, callback);
    }

    /**
     * Shows a progress indicator that the user cannot cancel.
     */
    public void showConnecting() {
        ProgressHelper.show(AppResources.getAppContext(), AppResources.getString(R.string.Connecting), false);
    }

    public boolean isMeetEnabled() {
        return AppConfig.isMeetFeatureOn();
    }

    /**
     * Clears the video handle, sets the status to Left, tells the SDK hook and posts 1033 with
     * joined false. Error 1286 also shows a network toast.
     */
    public void onVideoDisconnected(MeetError error) {
        Log.e(TAG, "VideoDisconnected and error is " + error);
        videoSession = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (MeetSdkHooks.getVideoListener() != null) {
            MeetSdkHooks.getVideoListener().onVideoLeft();
        }
        videoConnected = false;
        MeetEventBus.VideoStatusEvent leftEvent = new MeetEventBus.VideoStatusEvent(1033);
        leftEvent.joined = Boolean.FALSE;
        MeetEventBus.post(leftEvent);
        if (error != null && error.getCode() == 1286) {
            UiUtils.showToast(AppResources.getAppContext(), R.string.Unable_To_Join_Video_Please_Check_Your_Network_Connectivity);
        }
    }

    /**
     * After a suspend, the saved values are restored; without one, speaker and mute are both
     * forced on. Either way the suspension ends and 1798 is posted.
     */
    public void resumeAudioSettings() {
        if (this.audioSettingsSuspended) {
            // restore settings
            MeetOptions.getInstance().getSettings().speakerOn = speakerOn;
            MeetOptions.getInstance().getSettings().audioMuted = audioMuted;
        } else {
            // modify settings
            MeetOptions.getInstance().getSettings().speakerOn = true;
            MeetOptions.getInstance().getSettings().audioMuted = true;
        }
        this.audioSettingsSuspended = false;
        MeetEventBus.post(new MeetEventBus.MeetActionEvent(1798));
    }

    public boolean isAttendee() {
        if (getMeetSession() == null) {
            Log.e(TAG, "isAttendee failed for session provider is null!");
            return false;
        }
        return getMeetSession().isAttendee();
    }

    /**
     * prepareAudioCall guarantees audioCall is non-null before start runs.
     */
    public void startAudioCallWithUser(String username, User user, AudioCall.CallOptions options,
                                       ApiCallback<CallSession> callback) {
        Log.i(TAG, "startAudioCall");
        prepareAudioCall(callback);
        audioCall.start(null,user,username,options, callback);
    }

    /**
     * No session fails with 274. No provider counts as done. Otherwise the provider is asked to
     * end presenting.
     */
    public void endFilePresenting(final MeetCallback<Void> callback) {
        logWithTag(TAG, "endFilePresenting()");
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        if (getFileShareProvider() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        getFileShareProvider().endFilePresenting(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag(TAG, "endFilePresenting() onCompleted");
                filePresenter = null;
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onFailed(MeetError error) {
                logFormatted(TAG, "endFilePresenting() onFailed, error={}", error);
                // Error 260 is treated as success and clears the provider, the same way
                // quitCoBrowse and quitFileShare treat it.
                if (error.getCode() == 260) {
                    filePresenter = null;
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else if (callback != null) {
                    callback.onFailed(error);
                }
            }
        });
    }

    public boolean isPresentingAudio() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isComponentStarted(MeetFeature.Audio);
    }

    /**
     * Passed as the filter list when starting a screen share.
     */
    private final static List<String> emptyList = new ArrayList<>();


    /**
     * A session held by CallSessionHolder takes precedence. Only when none is held is the UC
     * manager's current session checked.
     */
    public boolean isInCallSession() {
        CallSession callSession = CallSessionHolder.getInstance().getCallSession();
        if (callSession != null) {
            return callSession.isInCall();
        } else {
            callSession = UcCallManager.getInstance().getCurrentSession();
            if (callSession != null) {
                return callSession.isInCall();
            }
        }
        return false;
    }


    /**
     * Passes true as the enabled argument, which startSession only logs.
     */
    public void startMeetWithConfig(JoinParams config, List<String> inviteeEmails,
                                    MeetStartCallback callback) {
        startMeetInternal(config, inviteeEmails, true, callback);
    }

    public void startMeetInternal(final JoinParams config, List<String> inviteeEmails, final boolean enabled,
                                  final MeetStartCallback callback) {
        // The config records whether the core settings turn the feature off before the session is
        // requested.
        config.featureDisabled = !CoreManager.getInstance().getSettings().isFeatureEnabled();
        Log.d("LiveMeetManager", "startMeet: config={}", config);
        // The session is started whether the preparation succeeds or not.
        MeetStarter.getInstance().prepare(new Callback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                startSession(config, enabled, callback);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                startSession(config, enabled, callback);
            }
        });
    }

    /**
     * Returns the permissions still needed, possibly none. An empty list also results when there
     * is no session, because both checks need one.
     */
    public List<String> collectRequiredPermissions() {
        Log.d("LiveMeetManager", "requestPermissions: ");
        List<String> requiredPermissions = new ArrayList<>(2);


        MeetSessionImpl2 session = getMeetSession();

        // When calls are allowed and audio permission is missing, phone state is requested along
        // with audio recording.
        if (isInCall()) {
            if (session != null && !session.isAudioPermissionGranted()) {
                Log.d("LiveMeetManager", "requestPermissions: require RECORD_AUDIO permission");
                requiredPermissions.add(Manifest.permission.RECORD_AUDIO);

                requiredPermissions.add(Manifest.permission.READ_PHONE_STATE);
            }
        }

        // Camera is requested only when sharing is allowed and the session reports no camera
        // permission.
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
        return getMeetSession().getBinder();
    }

    public boolean isMeetActive() {
        if (getMeetSession() != null) {
            return getMeetSession().isActive();
        }
        return false;
    }


    /**
     * Returns a new empty list when there is no session, so callers can iterate without a null
     * check.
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
     * Returns the floatingShown flag set by setAudioRouted.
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


    /**
     * Reads the field directly. It is true only while a session exists and reports co-browse as
     * started.
     */
    public boolean isCoBrowsing() {
        MeetSessionImpl2 session = meetSession;
        return session != null && session.isComponentStarted(MeetFeature.CoBrowse);
    }

    public boolean isFilePresenting() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isComponentStarted(MeetFeature.FilePresenting);
    }

    /**
     * Unlike getParticipants, returns null when there is no session.
     */
    public List<BaseEntity> getAllBinderFiles() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getBoundFiles();
    }

    public List<FileEntity> getAllPages() {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "getAllPages failed for session provider is null!");
            return null;
        }
        return getMeetSession().getAttachments();
    }


    /**
     * Builds "<topic> <start date>" from the user's meet entry, for example "Weekly sync" followed
     * by the formatted start time. The extra format bits are ORed into the app's time-format
     * flags.
     */
    public String genFolderNameForMeetFiles() {
        UserBinder meet = getMeetSession().getSessionSettings();
        if (meet == null) {
            Log.w("LiveMeetManager", "genFolderNameForMeetFiles: invalid meet object!");
            return null;
        }
        Context context = AppResources.getAppContext();
        String date = DateUtils.formatDateTime(context, meet.getMeetStartTime(),
                UiUtils.getTimeFormatFlags(context) | 0x15);
        return String.format("%s %s", meet.getMeetTopic(), date);
    }


    /**
     * No session fails with 274 and an existing co-browse fails with 2050. config is dereferenced
     * for logging, so it must not be null.
     */
    public void startCoBrowse(AudioProvider.CoBrowseConfig config, final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "startCoBrowse(" + config.url + ")");

        MeetSessionImpl2 session = getMeetSession();
        if (session == null) {
            Log.i("LiveMeetManager", "start co-browse failed, not in session!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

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
                    // Marks this device as the one that started co-browse, which onCobrowseStopped
                    // checks later.
                    cobrowseStarted = true;
                    // The caller hears of success before the provider is stored as presenter, so
                    // code run from this callback cannot yet see it through onCobrowseStarted's
                    // state.
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                    // Set as active provider.
                    onCobrowseStarted(audioProvider);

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


    /**
     * No session fails with 274; no handle counts as done. The handle is not cleared here; it is
     * cleared when the stop is reported through onCobrowseStopped.
     */
    public void quitCoBrowse(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "quitCoBrowse()");

        if (meetSession == null) {
            Log.i("LiveMeetManager", "quit co-browse failed: not in session!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        if (coBrowseSession == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        Log.d("LiveMeetManager", "quit co-browse...");
        // The quit goes through the stored co-browse provider, not through the session.
        coBrowseSession.quitCoBrowse(new MeetCallback<Void>() {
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


    /**
     * No session fails with 274; no provider counts as done. Otherwise the provider is asked to
     * leave.
     */
    public void quitFileShare(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "quitFileShare()");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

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
        // Cleared right after the leave request, before it completes, so the next join creates a
        // new provider.
        filePresenter = null;
    }


    /**
     * No session fails with 274, and an existing screen share handle fails with 514. Stop and
     * disconnect both go through onScreenShareStopped.
     */
    public void startScreenShare(final Object mediaProjection, final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "startScreenShare()");

        MeetSessionImpl2 session = getMeetSession();
        if (session == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        if (getScreenShareSession() != null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(514));
            }
            return;
        }

        try {
            Log.i("LiveMeetManager", "start screen share begin.");
            // mediaProjection is passed through untyped, so the session decides what it accepts.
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

                    // Set after the caller's callback. onScreenShareStopped later reads it to
                    // decide whether to leave floating mode.
                    isPresenter = true;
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
                        joinScreenShare(null);
                    }
                }
            });

            // Filters and listener are set right after the request, before it completes, on
            // whatever provider the session already holds.
            if (getMeetSession().getScreenShareProvider() != null) {
                getMeetSession().getScreenShareProvider().setFilters(emptyList);
                getMeetSession().getScreenShareProvider().setListener(screenShareListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * No session fails with 274; no handle counts as done. Error 260 on leave counts as success.
     */
    public void quitScreenShare(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "quitScreenShare()");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            Log.e("LiveMeetManager", "Not in session, stop screen share failed!");
            return;
        }

        if (getScreenShareSession() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        getScreenShareSession().leave(new MeetCallback<Void>() {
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
        // Runs before the leave result arrives, so the handle is cleared and 520 is posted even if
        // the leave later fails.
        onScreenShareStopped(null);
    }


    /**
     * Sends the start action to MeetService through startService.
     */
    public void startMeetService(Context context) {
        Log.i("LiveMeetManager", "startMeetService()");
        Intent actionIntent = new Intent(context, MeetService.class);
        actionIntent.setAction("belrazo.intent.action.START_MEET");
        context.startService(actionIntent);
    }


    /**
     * No session fails with 274; no handle counts as done. The handle is ended for all
     * participants, not only for this device.
     */
    public void forceEndShareByHost(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "forceEndShareByHost()");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            Log.e("LiveMeetManager", "Not in session, force end screen share failed!");
            return;
        }

        if (getScreenShareSession() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }

        getScreenShareSession().forceEnd(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
                logWithTag("LiveMeetManager", "forceEndShareByHost() onCompleted");
                // Unlike quitScreenShare, local state is cleared only once the host's force end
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


    /**
     * No session fails with 274. Otherwise the session's reclaim request receives the callback.
     */
    public void reclaimHost(final MeetCallback<Void> callback) {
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
    public void startScheduledMeet(UserBinder meetBinder, JoinParams joinParams, MeetStartCallback callback) {
        // A null binder, or one that is not a meet, fails with code 0. Otherwise a binder
        // interactor loads the board, and ScheduledMeetLoadListener continues the start once the
        // board is loaded.
        if (meetBinder == null || !meetBinder.isMeet()) {
            Log.w("LiveMeetManager", "startScheduledMeet(), the parameter is invalid!");
            if (callback != null) {
                callback.onFailed(0, "Meet Binder is invalid!");
            }
            return;
        }
        BinderInteractorContract binderInteractor = new BinderInteractorImpl();
        binderInteractor.setListener(new ScheduledMeetLoadListener(this, binderInteractor,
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

    public void startMeetWithOptions(String meetKey, String boardId, List<String> invitees, String password,
                                     boolean isPMR, boolean withAudio, boolean withVideo,
                                     MeetStartCallback callback) {
        JoinParams config = new JoinParams();
        config.meetKey = meetKey;
        config.boardId = boardId;
        config.password = password;
        config.withAudio = withAudio;
        // Only a personal-room start copies the user's personal room from the profile into the
        // config.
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
        startMeetWithConfig(config, null, callback);
    }


    /**
     * Reads the status of the meet with the given session key.
     *
     * @param sessionKey
     */
    public void fetchMeetInfo(String sessionKey, final Callback<Integer> callback) {
        // An empty key or a missing SDK returns without calling the callback. A success without
        // data also makes no callback.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w("LiveMeetManager", "getMeetInfo(), <sessionKey> cannot be empty!");
            return;
        }

        BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk != null) {
            final String Cmd_ReadMeetInfo = "READ_MEET_INFO";
            ApiRequest request = new ApiRequest(Cmd_ReadMeetInfo);
            request.setRequestId(UUID.randomUUID().toString());
            request.putData("session_key", sessionKey);
            Log.i("LiveMeetManager", "getMeetInfo(), req={}", request);
            sdk.execute(request, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse result, String requestId) {
                    Log.i("LiveMeetManager", "getMeetInfo, response={}", result);
                    if (result.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                        JsonData body = result.getData();
                        if (body != null) {
                            // The meet status is passed on as the raw integer the server returns.
                            int status = body.getInt("meet_status");
                            if (callback != null) {
                                callback.onCompleted(status);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(result.getErrorCode(), result.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.e("LiveMeetManager", "Binder SDK is not ");
        }

    }


    /**
     * Without a session, nothing is fetched and the interactor is not called.
     */
    public void fetchMeetRecordingPublicViewUrl(InvitationInteractor invitationInteractor) {
        if (getMeetSession() == null) {
            Log.w("LiveMeetManager", "fetchMeetRecordingPublicViewUrl failed for session provider is null!");
            return;
        }

        getMeetSession().fetchRecordingPublicViewUrl(invitationInteractor);
    }


    /**
     * Without a session the recording is not sent and the callback is not called.
     */
    public void sendMeetRecording(MeetRecording meetRecording, Callback<Void> callback) {
        if (getMeetSession() != null) {
            getMeetSession().sendRecording(meetRecording, callback);
        }
    }


    /**
     * Returns false when there is no session or settings interactor, which makes isAudioLocked
     * return true.
     */
    public boolean isAudioEnabled() {
        if (getMeetSession() != null) {
            MeetSettingsInteractor settingsInteractor = getMeetSession().getLiveSessionInteractor();
            if (settingsInteractor != null) {
                return settingsInteractor.isAudioEnabled();
            }
        }
        return false;
    }


    /**
     * Uses the same join-then-share pattern as the other start methods: no session fails with 274,
     * a missing provider is joined first, and a join failure goes to the caller.
     */
    public void startShareAgentFiles(final AgentFile file, final AgentFolder folder, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareAgentFiles");

        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        if (getFileShareProvider() == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    Log.i("LiveMeetManager", "Start share agent files, join file share successfully!");
                    shareAgentFiles(file, folder, callback);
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
            shareAgentFiles(file, folder, callback);
        }
    }


    /**
     * Read by isSharingActive. onBecameBackground checks it to decide whether the camera is
     * recorded for reopening.
     */
    private boolean sharingActive;

    /**
     * Returns the current event sink of the joined video, or null when video is not joined.
     */
    public VideoCapture.MeetEventSink getScreenShareInfo() {
        MeetVideo p = getVideoProvider();
        if (p == null) {
            return null;
        }
        return p.getEvents().getEventSink();
    }

    public boolean isSharingActive() {
        return sharingActive;
    }

    /**
     * Sets the received-message count that getCounter reports back to 0.
     */
    public void resetRetryCount() {
        pendingCount.set(0);
    }

    /**
     * fileIDs is passed on as the board id of shareBinderFiles, together with the entities to
     * share.
     */
    public void startShareBinderFiles(final String fileIDs, final List<FileEntity> entities, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareBinderFiles");

        final MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            Log.e("LiveMeetManager", "startShareBinderFiles sessionProvider is invalid");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share binder files, join file share successfully!");
                    shareBinderFiles(fileIDs, entities, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share binder files failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareBinderFiles(fileIDs, entities, callback);
        }

    }

    /**
     * Returns the chat provider stored by joinChat, or null before chat joins.
     */
    public MeetProvider getMediaProvider() {
        return chatSession;
    }

    /**
     * Reports the session's sharing-enabled state. onBecameForeground uses it to decide whether
     * video should rejoin.
     */
    public boolean isMuted() {
        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            return false;
        }

        return m.isSharingEnabled();
    }

    /**
     * Clears videoOn so a later join does not start the camera because of a value left from this
     * one.
     */
    public void resetVideoOnFlag() {
        if (callSettings != null) {
            Log.i("LiveMeetManager", "reset 'video on' flag.");
            callSettings.videoOn = false;
        }
    }

    /**
     * Same join-then-share pattern, sharing the files already held by the session.
     */
    public void shareExistedFiles(final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareExistedFiles");

        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }


        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share existed files, join file share successfully!");
                    shareExistedFile(callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share existed files failed, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareExistedFile(callback);
        }
    }

    /**
     * Returns the co-browse provider, or null when co-browse is not joined.
     */
    public AudioProvider getFilesProvider() {
        return coBrowseSession;
    }

    public boolean isVideoOn() {
        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            return false;
        }

        return m.isVideoOn();
    }

    /**
     * The saved keys are removed before anything else, so a restore is attempted once. VoIP
     * rejoins only when the saved id matches the current session and this user has no audio, with
     * speaker on and the saved mute state.
     */
    public void restoreVoip() {

        boolean mute = SharedPrefs.getBoolean("KEY_MEET_SAVED_MUTE_STATUS", false);
        String sessionId = SharedPrefs.getString("KEY_MEET_SAVED_SESSION_ID", "");
        // remove after restore.
        SharedPrefs.remove("KEY_MEET_SAVED_MUTE_STATUS");
        SharedPrefs.remove("KEY_MEET_SAVED_SESSION_ID");

        MeetSessionImpl2 m = getMeetSession();
        if (m != null) {
            Log.i("LiveMeetManager", "restoreVoip: sessionId={}", sessionId);
            if (sessionId != null && !TextUtils.isEmpty(sessionId)) {
                // only restore when the saved session is still the current one.
                if (sessionId.equals(m.getSessionId())) {
                    MeetParticipant i = m.getMyself();
                    if (i != null) {
                        Log.i("LiveMeetManager", "restoreVoip: myself={}", i);
                        // user is not in VoIP yet.
                        if (i.getAudioState() == MeetParticipant.AudioState.None) {
                            // Puts the audio mode back to normal before rejoining VoIP.
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            joinAudio(mute, true, null);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same join-then-share pattern. The five location arguments are handed to shareGeoLocation in
     * order.
     */
    public void startShareGeoLocation(final String label, final String address, final long latitude, final long longitude,
                                      final String note, final Map<String, String> extras, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareGeoLocation");

        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share geo location, join file share successfully!");
                    shareGeoLocation(label, address, latitude, longitude, note, extras, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share geo location failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareGeoLocation(label, address, latitude, longitude, note, extras, callback);
        }
    }

    public FilePresentingProvider getFileShareProvider() {
        return filePresenter;
    }

    public boolean isFileSharing() {
        return fileSharing;
    }

    /**
     * Finds the local account whose user id matches. A missing account reports 404. A missing SDK
     * returns without calling the callback.
     */
    public void retrieveMeetBinder(final String userId,
                                   final String meetKey,
                                   final Callback<BinderItem> callback) {

        final String LOG = "LiveMeetManager";

        AccountInteractor ai = new AccountInteractorImpl();
        AccountEntity currentAccount = null;
        for (AccountEntity account : ai.getAccounts()) {
            if (TextUtils.equals(userId, account.getUserId())) {
                currentAccount = account;
                break;
            }
        }

        if (currentAccount == null) {
            Log.w(LOG, "retrieveMeetBinder: invalid account!");
            if (callback != null) {
                callback.onError(404, "account not found");
            }

            return;
        }

        // query the meet status by account and meet key
        ApiRequest r = new ApiRequest("QUERY_MEET_STATUS_BY_ACCOUNT");
        // account_id and meet_key are each sent only when non-empty.
        r.setRequestId(UUID.randomUUID().toString());
        if (!TextUtils.isEmpty(currentAccount.getAccountId())) {
            r.putData("account_id", currentAccount.getAccountId());
        }

        if (!TextUtils.isEmpty(meetKey)) {
            r.putData("meet_key", meetKey);
        }

        BinderSdk sdk = AccountProvider.getBinderSdk();
        if (sdk != null) {
            sdk.execute(r, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String requestId) {

                    if (response.isSuccess()) {
                        BinderItem binder = null;
                        if (response.getData() != null) {
                            binder = new BinderItem(response.getData().getString("board_id"));

                            String status = response.getData().getString("meet_status");
                            Log.d(LOG, "retrieveMeetBinder: status={}", status);
                            // Only the status string "MEET_ENDED" marks the returned item as
                            // ended.
                            if ("MEET_ENDED".equals(status)) {
                                binder.setMeetEnded(true);
                            }

                        }
                        if (callback != null) {
                            callback.onCompleted(binder);
                        }
                    } else if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            });
        } else {
            Log.e(LOG, "retrieveMeetBinder: invalid sdk");
        }
    }

    /**
     * Same join-then-share pattern. The link and name are passed to shareUrlFile in reversed
     * order, link first.
     */
    public void startShareUrlFile(final String name, final String link, final MeetCallback<Void> c) {

        String I = "startShareUrlFile";
        Log.d("LiveMeetManager", I);
        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share url files, join file share successfully!");
                    shareUrlFile(link, name, c);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (c != null) {
                        c.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share url files failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareUrlFile(link, name, c);
        }

    }

    /**
     * Returns the session's host roster, read inside the lock, or null when there is no session.
     */
    public MeetRecording getHostRoster() {

        synchronized (lock) {

            if (meetSession == null) {
                Log.e("LiveMeetManager", "getHostRoster failed for session provider is null!");
                return null;
            }

            return (MeetRecording) meetSession.getHostRoster();

        }
    }

    public boolean isScreenSharingStarted() {
        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            return false;
        }

        // With video on but no local screen share handle this returns false even if the component
        // is started. Example: video on, handle null, component started gives false.
        if (isVideoOn() && getScreenShareSession() == null) {
            Log.d("LiveMeetManager", "isScreenSharingStarted, false as ScreenShareProvider does not exist");
            return false;
        }
        return m.isComponentStarted(MeetFeature.ScreenShare);
    }

    /**
     * Always joins with the third retrieveMeetBinder flag set to false.
     */
    public void joinVoip(String binderId, boolean audio, Callback<UserBinder> j) {

        // audio is sent as fetch_latest, and query_local is not sent.
        retrieveMeetBinder(binderId, audio, false, j);
    }

    /**
     * An empty path fails with 772 before the session is checked. Missing session and missing
     * provider are then handled as in the other share methods.
     */
    public void shareVideoBinderFile(VideoFiles.VideoBinderFile videoFile, final MeetCallback<Void> callback) {
        if (StringUtils.isEmpty(videoFile.getPath())) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(772));
            }
            return;
        }

        final VideoFiles.VideoBinderFile r = videoFile;
        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share video file, join file share successfully!");
                    shareVideoFileItem(r, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share video file failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareVideoFileItem(r, callback);
        }
    }

    /**
     * True when file presenting, screen share or co-browse is active, each judged by its own
     * method.
     */
    public boolean isAnySharingActive() {
        return isFilePresenting() || isScreenSharingStarted() || isCoBrowsing();
    }

    /**
     * A blank path fails with 772 before the session is checked.
     */
    public void startShareVideoFile(final String path, final String vid, final MeetCallback<Void> c) {
        final String I = "startShareVideoFile";
        Log.d("LiveMeetManager", I);

        if (StringUtils.isBlank(path)) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.create(772));
            }
            return;
        }

        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share video file, join file share successfully!");
                    shareVideoFileByPath(path, vid, c);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (c != null) {
                        c.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share video file failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });

        } else {
            shareVideoFileByPath(path, vid, c);
        }
    }

    /**
     * True whenever videoSession is set, regardless of any other state.
     */
    public boolean hasWhiteBoardProvider() {
        MeetVideo v = videoSession;
        return v != null;
    }

    /**
     * Acts only when this user is in audio. It saves the mute state, true only for
     * AudioState.Mute, together with the session id, then leaves audio so restoreVoip can rejoin
     * later.
     */
    public void saveAndLeaveVoip() {
        if (getMeetSession() != null && getMeetSession().getSessionId() != null) {
            MeetParticipant i = getMeetSession().getMyself();
            if (i != null) {
                Log.i("LiveMeetManager", "saveAndLeaveVoip: myself={}", i);
                // only for in VoIP.
                if (i.getAudioState() != MeetParticipant.AudioState.None) {
                    boolean userMuted = (i.getAudioState() == MeetParticipant.AudioState.Mute);
                    // save user mute status when exit voip, so that we can restore it when "Resume Meet".
                    SharedPrefs.putBoolean("KEY_MEET_SAVED_MUTE_STATUS", userMuted);
                    SharedPrefs.putString("KEY_MEET_SAVED_SESSION_ID", getMeetSession().getSessionId());
                    leaveAudio(null);
                }
            }
        }
    }

    /**
     * A blank name fails with 772 before the session is checked. shareWebNote receives the url as
     * its path argument.
     */
    public void startShareWebNote(final String name, final String url, final MeetCallback<Void> c) {
        String I = "startShareWebNote";
        Log.d("LiveMeetManager", I);

        if (StringUtils.isBlank(name)) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.create(772));
            }
            return;
        }

        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share web note, join file share successfully!");
                    shareWebNote(url, name, c);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (c != null) {
                        c.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share web note failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });

        } else {
            shareWebNote(url, name, c);
        }
    }

    public boolean isVideoJoining() {
        return videoStatus == VideoStatus.VideoStatusJoining;
    }

    /**
     * Returns the endingMeet flag.
     */
    public boolean isVideoFlagSet() {
        return endingMeet;
    }

    /**
     * The screen size is read when the share runs. The first value is passed as width and the
     * second as height.
     */
    public void startShareWhiteBoard(String name, final MeetCallback<Void> c) {
        String I = "startShareWhiteBoard";
        Log.d("LiveMeetManager", I);
        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            final String cn = name;
            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share WhiteBoard, join file share successfully!");
                    int[] w = CommonHelper.getScreenSize(application);
                    shareWhiteBoard(w[0], w[1], cn, c);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (c != null) {
                        c.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share WhiteBoard failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });

        } else {
            int[] w = CommonHelper.getScreenSize(application);
            shareWhiteBoard(w[0], w[1], name, c);
        }
    }

    /**
     * Returns the audio client created when VoIP joins, or null.
     */
    public CoreClient getContentProvider() {
        return coreClient;
    }

    /**
     * A uri that FileInfo cannot resolve fails with 772 before the session is checked.
     */
    public void shareFile(final Uri uri, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareWithFile() uri=" + uri);

        if (FileInfo.fromUri(AppResources.getAppContext(), uri) == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(772));
            }
            return;
        }

        MeetSessionImpl2 m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            joinFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share files, join file share successfully!");
                    shareWithFileUri(uri, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share files failded, join file share failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                }
            });

        } else {
            shareWithFileUri(uri, callback);
        }
    }

    /**
     * On backgrounding, the thumbnail view mode is kept first. Then, while videoSession is still
     * set, the current screen-share sink and flag are recorded before leaveVideo runs. The
     * floating view is shown only for a meet that is in progress but not available.
     */
    @Override
    public void onBecameBackground() {

        Log.d("LiveMeetManager", "onBecameBackground: ");
        logWithTag("LiveMeetManager", "onBecameBackground()");


        // The layout is saved before quitVideo below detaches and drops the view.
        if (videoMainView != null) {
            // save the view mode
            thumbsMode = videoMainView.getViewMode();
        }

        if (hasWhiteBoardProvider()) {
            if (isSharingActive()) {
                setMeetSettings(getScreenShareInfo());
                setScreenShareFlag(true);
            }
            quitVideo();
        }

        // The floating view is shown through show() when the meet is in progress and
        // isMeetAvailable is false.
        if (isMeetInProgress() && !isMeetAvailable()) {
            Log.d("LiveMeetManager", "onBecameBackground showFloatView=");
            FloatingMeetManager.getInstance().show();
        }
    }

    /**
     * Returns "" when there is no session or settings interactor.
     */
    public String getSessionTitle() {

        if (getMeetSession() == null) {
            return "";
        }

        MeetSettingsInteractor s = getMeetSession().getLiveSessionInteractor();
        if (s != null) {
            return s.getTitle();
        } else {
            return "";
        }

    }


    /**
     * Created on first use by joinAudioCall.
     */
    private AudioCallHandler audioCallHandler;

    /**
     * No session fails with code 1. An existing audio handle is reported as joined. The rest wires
     * the VoIP listener and the audio client.
     */
    public void joinAudio(boolean isMuted, boolean speakOn, final AudioJoinCallback callback) {
        logFormatted("LiveMeetManager", "joinAudioWithVoip(), isMuted={}, speakOn={}", isMuted, speakOn);
        if (null == getMeetSession()) {
            Log.e("LiveMeetManager", "Not in session, joinAudio failed!");
            if (null != callback) {
                callback.onJoinFailed(MeetErrorCodes.create(1));
            }
            return;
        }

        if (null != getAudioProvider()) {
            Log.e("LiveMeetManager", "Already joined voip, join voip failed!");
            if (null != callback){
                callback.onJoined();
            }
            return;
        }

        Log.i("LiveMeetManager", "joinAudio");
        try {
            getMeetSession().joinAudioWithVoip(isMuted, new AudioSession.AudioParams() {

                @Override
                public void onRostersUpdated(AudioSession manager, List<MeetRosterManager.MeetRoster> rosterList) {
                    if (rosterList == null){
                        return;
                    }

                    // Rosters are stored by participant id, replacing earlier entries. 1797 is
                    // posted only for a non-empty batch.
                    for (MeetRosterManager.MeetRoster roster : rosterList) {
                        memberMap.put(roster.participant.getParticipantId(), roster);
                    }
                    if (!rosterList.isEmpty()) {
                        MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1797);
                        eventHandler.setItems(rosterList);
                        MeetEventBus.post(eventHandler);
                    }
                }

                @Override
                public void onAudioJoined(AudioSession manager) {
                    // 1794 can be posted twice for one join: once here and once more when the join
                    // completes below.
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1794);
                    MeetEventBus.post(eventHandler);
                }

                @Override
                public void onAudioLeft(AudioSession manager, MeetError error) {
                    Log.e("LiveMeetManager", "onAudioLeft and error is " + error);
                    // Clearing the handle here lets a later joinAudio go ahead instead of
                    // reporting it as already joined.
                    audioProvider = null;
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1795);
                    eventHandler.payload = error;
                    MeetEventBus.post(eventHandler);
                }

                @Override
                public void onSpeakersChanged(AudioSession manager, List<MeetParticipant> speakingList) {
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1802);
                    eventHandler.setItems(speakingList);
                    MeetEventBus.post(eventHandler);

                    // isInCall can be true because of configuration alone, so speaking toasts may
                    // stay off even with no active call.
                    if (isInCall()) {
                        return;
                    }

                    showSpeakingToast(speakingList);

                }

                @Override
                public void onSpeakersCleared(AudioSession manager) {
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1800);
                    MeetEventBus.post(eventHandler);
                }
            }, new MeetCallback<AudioSession>() {
                @Override
                public void onCompleted(AudioSession manager) {
                    logWithTag("LiveMeetManager", "joinAudioWithVoip() onCompleted");
                    resetAudioFlag();
                    audioProvider = manager;
                    // The handle is stored before 1794 is posted, so listeners see the joined
                    // audio provider.
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1794);
                    MeetEventBus.post(eventHandler);

                    MeetSessionControllerImpl meetSessionControllerImpl =
                            (MeetSessionControllerImpl) ActionListenerManager.getInstance().
                                    getObject(getMeetId(), "MeetSessionController");

                    // The previous client is released before a new one is built, so only one holds
                    // the audio route.
                    if (null != coreClient) {
                        coreClient.release();
                    }
                    coreClient = new CoreClient(AppResources.getAppContext(), true,
                            CommonHelper.hasTelephonyFeature(AppResources.getAppContext()));
                    // The proximity listener is attached when no session controller is registered,
                    // or when its config enables proximity monitoring.
                    if (meetSessionControllerImpl == null ||
                            meetSessionControllerImpl.getMeetSessionConfig().isProximityMonitoringEnabled()) {
                        coreClient.setSensorListener(LiveMeetManager.this);
                    }
                    coreClient.setScoStateListener(new CoreClient.ScoStateListener() {
                        @Override
                        public void onStateUpdated(int state) {
                            logDebug("SCO Audio state updated: " + state);
                        }
                    });
                    coreClient.setSpeakerOn(speakOn);
                    // With the speaker off, audio routing is also disabled on the client.
                    if (!speakOn) {
                        coreClient.setAudioRouteEnabled(false);
                    }
                    if (null != callback) {
                        callback.onJoined();
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "joinAudioWithVoip failed and error=" + error);
                    logFormatted("LiveMeetManager", "joinAudioWithVoip() onFailed, error={}", error);
                    resetAudioFlag();
                    if (null != callback) {
                        callback.onJoinFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shares the given file, joining file share first if it is not joined yet.
     */
    public void shareFile(final String filePath, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareWithFile");
        // An invalid path fails with 772 before the session is checked.
        if (PathUtil.isInvalid(filePath)) {
            if (null != callback) {
                callback.onFailed(MeetErrorCodes.create(772));
            }
            return;
        }

        if (null == getMeetSession()) {
            if (null != callback) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }
        if (null == getFileShareProvider()) {
            joinFileShare(new MeetCallback<Void>() {

                @Override
                public void onCompleted(Void aVoid) {
                    Log.i("LiveMeetManager", "Start share files, join file share successfully!");
                    shareWithFilePath(filePath, callback);
                }

                @Override
                public void onFailed(MeetError error) {
                    if (null != callback) {
                        callback.onFailed(error);
                    }
                    Log.e("LiveMeetManager", "start share files failded, join file share failed and error code is "
                            + error.getCode() + ", error message is " + error.getMessage());
                }
            });
        } else {
            shareWithFilePath(filePath, callback);
        }
    }

    /**
     * Video rejoins only when no video handle exists and either the session reports sharing
     * enabled or the background flag was set.
     */
    @Override
    public void onBecameForeground() {
        Log.d("LiveMeetManager", "onBecameForeground: ");
        logWithTag("LiveMeetManager", "onBecameForeground()");
        if ((isMuted() || isScreenShareFlag()) && !hasWhiteBoardProvider()) {
            joinVideo(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    // The camera reopens only when a capture source was saved. The flag is cleared
                    // only in that case.
                    if (isScreenShareFlag()) {
                        if (null != getMeetSettings()) {
                            turnOnMyVideo(getMeetSettings(), new MeetCallback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {

                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e("LiveMeetManager", "Reopen camera failed after switching from background");
                                }
                            });
                            setScreenShareFlag(false);
                        }
                    }
                    // The layout saved on background is applied to the view created by the rejoin.
                    if (null != videoMainView) {
                        videoMainView.setViewMode(thumbsMode);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "joinVideo() after switching back from background, errorCode={}, errorMessage={}", error.getCode(), error.getMessage());
                }
            });
        }
    }

    /**
     * Get Meet id.
     *
     * @return Meet id.
     */
    public String getMeetId() {
        if (getMeetSession() == null) {
            return "";
        }
        // Returns the session key, not the session id used in forceEndMeet's event and in
        // getMeetUrl.
        return getMeetSession().getSessionKey();
    }

    /**
     * Get Meet object with meet session id
     *
     * @param callback - callback
     */
    public void getMeet(final Callback<Meet> callback) {
        // With no session, the callback receives null at once.
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        final String meetSessionKey = getMeetSession().getSessionKey();
        Log.i("LiveMeetManager", "getMeetObj: meetId={}", meetSessionKey);

        // A linked chat client gets a meet built from the binder at once. Otherwise the anonymous
        // user is fetched first, and only when a callback was given.
        if (ChatClientInternal.isLinked()) {
            if (callback != null) {
                callback.onCompleted(new MeetImpl(getMeetSession().getBinder()));
            }
        } else {
            if (callback != null) {
                MyProfileInteractorImpl.getInstance().getAnonymousUser(new AnonymousUserCallback(this, meetSessionKey, callback));
            }
        }
    }

    /**
     * Without a session or with chat already joined it returns quietly. The provider is stored
     * only when the join completes.
     */
    public void joinChat() {
        logWithTag("LiveMeetManager", "joinChat()");
        if (null == getMeetSession()) {
            Log.e("LiveMeetManager", "Session not joined and join chat failed!");
            return;
        }
        if (null != chatSession) {
            Log.e("LiveMeetManager", "Already joined chat and join chat failed!");
            return;
        }
        try {
            getMeetSession().joinChat(new MeetProvider.ChatParams() {

                @Override
                public void onMessagesUpdated(MeetProvider meetProvider, List<ChatMember> list) {
                    MeetEventBus.MeetEventMessage eventMessage = new MeetEventBus.MeetEventMessage(2060);
                    eventMessage.payload = list;
                    MeetEventBus.post(eventMessage);
                }

                @Override
                public void onMessagesReceived(MeetProvider meetProvider, List<ChatMember> list) {
                    if (null != list) {
                        // count every received message
                        for (ChatMember member : list) {
                            member.getMessage();
                            pendingCount.incrementAndGet();
                        }
                    }

                    MeetEventBus.MeetEventMessage eventMessage = new MeetEventBus.MeetEventMessage(2058);
                    eventMessage.payload = list;
                    MeetEventBus.post(eventMessage);
                }
            }, new MeetCallback<MeetProvider>() {

                @Override
                public void onCompleted(MeetProvider provider) {
                    Log.i("LiveMeetManager", "Join chat successfully!");
                    logWithTag("LiveMeetManager", "joinChat() onCompleted");
                    chatSession = provider;
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "Join chat failed and error code is " + error.getCode()
                            + ", error message is " + error.getMessage());
                    logFormatted("LiveMeetManager", "joinChat() onFailed, error={}", error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Make one meet participant be host of the Live Meet.
     *
     * @param participant - participant
     */
    public void setHostTo(MeetParticipant participant) {
        // Returns quietly when there is no session. Otherwise the session hands host to the
        // participant.
        logFormatted("LiveMeetManager", "setHostTo(), participant={}", participant);
        if (null == getMeetSession()) {
            Log.e("LiveMeetManager", "setHostTo failed for session provider is null!");
            return;
        }
        Log.i("LiveMeetManager", "set host to " + participant);
        getMeetSession().setHostTo(participant);
    }

    /**
     * Stop Meet service to end Live Meet.
     */
    public void stopMeetService() {
        // Sends the end action to MeetService through startService.
        Log.i("LiveMeetManager", "stopMeetService()");
        Intent intent = new Intent(AppResources.getAppContext(), MeetService.class);
        intent.setAction("belrazo.intent.action.END_MEET");
        AppResources.getAppContext().startService(intent);
    }

    /**
     * Get join Live Meet timestamp.
     */
    public long getJoinTimestamp() {
        // Returns the value last set by setStartTime. cleanup resets it to 0.
        return joinTimestamp;
    }

    /**
     * Join CoBrowse
     */
    public void joinCoBrowse(final MeetCallback<Void> callback) {
        // No session fails with 274, and an existing co-browse counts as done. Both the link and
        // the color come from the current meet.
        logWithTag("LiveMeetManager", "joinCoBrowse");
        final MeetSessionImpl2 meetSession = getMeetSession();
        if (null == meetSession) {
            Log.i("LiveMeetManager", "join co-browse failed, not in session!");
            if (null != callback) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        if (null != coBrowseSession) {
            Log.i("LiveMeetManager", "join co-browse failed, already in co-browse!");
            if (null != callback) {
                callback.onCompleted(null);
            }
            return;
        }

        try {
            Log.i("LiveMeetManager", "join co-browse...");
            meetSession.joinCoBrowse(AudioProvider.CoBrowseConfig.create(ShareUtils.getMeetLink(LiveMeetManager.getInstance().getMeetInfo()),
                    BrandingManager.getInstance().getBrandingColor()), coBrowseListener, new MeetCallback<AudioProvider>() {
                @Override
                public void onCompleted(AudioProvider provider) {
                    Log.d("LiveMeetManager", "join co-browse successfully!");
                    logWithTag("LiveMeetManager", "joinCoBrowse() onCompleted");
                    // The caller's onCompleted runs before onCobrowseStarted stores the provider,
                    // so work done inside that callback happens before the presenter is set.
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                    onCobrowseStarted(provider);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.i("LiveMeetManager", "join co-browse failed, error=" + error);
                    logFormatted("LiveMeetManager", "joinCoBrowse() onFailed, error={}", error);
                    if (null != callback) {
                        callback.onFailed(error);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stop ScreenShareService(only for Android 10 and later)
     */
    public void stopScreenShareService() {
        Log.d("LiveMeetManager", "stopScreenShareService()");
        // The service is stopped only on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final Intent intent = new Intent(AppResources.getAppContext(), ScreenShareService.class);
            AppResources.getAppContext().stopService(intent);
        }
    }

    /**
     * Only sent while a session exists.
     */
    public void sendDtmf(char c) {
        if (getMeetSession() != null) {
            getMeetSession().sendDtmfCode(c);
        } else {
            Log.w("LiveMeetManager", "sendDtmfCode: session provider is invalid");
        }
    }

    public void turnOnMyVideo2(final int cameraId, final MeetCallback<Void> resultCallback) {
        // -1 fails with code 2. Any other id indexes MeetEventSink.values(), so it must be a valid
        // ordinal.
        if (cameraId == -1) {
            logDebug("<cameraId> invalid!");
            if (resultCallback != null) {
                resultCallback.onFailed(new MeetError() {
                    @Override
                    public String getMessage() {
                        return "<cameraId> invalid!";
                    }

                    @Override
                    public int getCode() {
                        return 2;
                    }
                });
            }
            return;
        }

        // With video already joined the camera starts directly; otherwise video joins first. A
        // null callback is replaced by one that only logs.
        if (hasWhiteBoardProvider()) {
            turnOnMyVideo(VideoCapture.MeetEventSink.values()[cameraId], resultCallback == null ? new MeetCallback<Void>() {

                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "turnOnMyVideo(), success");
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "turnOnMyVideo(), code={}, message={}", error.getCode(), error.getMessage());
                }
            } : resultCallback);
        } else {
            MeetCallback<Void> callback = resultCallback;
            joinVideo(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    turnOnMyVideo(VideoCapture.MeetEventSink.values()[cameraId], resultCallback == null ? new MeetCallback<Void>() {

                        @Override
                        public void onCompleted(Void v) {
                            Log.i("LiveMeetManager", "turnOnMyVideo(), success");
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            Log.e("LiveMeetManager", "turnOnMyVideo(), code={}, message={}", error.getCode(), error.getMessage());
                        }
                    } : resultCallback);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "joinVideo(), errorCode={}, errorMessage={}", error.getCode(), error.getMessage());
                    // A failed video join goes to the caller's callback, which may be null.
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        }
    }

    /**
     * Creates the call handler on first use, then joins the meet's call through it.
     */
    public void joinAudioCall(Meet meet, ApiCallback<CallSession> callback) {
        Log.i("LiveMeetManager", "joinAudioCall");
        if (null == audioCallHandler) {
            audioCallHandler = new AudioCallHandlerImpl();
        }
        audioCallHandler.joinCall(meet, callback);
    }

    /**
     * An empty key or a missing SDK returns without calling the callback. Missing data or missing
     * config text gives onCompleted(null).
     */
    public void getMeetTelConf(String sessionKey, final Callback<List<MeetDialInNumber>> callback) {
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w("LiveMeetManager", "getMeetTelConf(), <sessionKey> cannot be empty!");
            return;
        }

        final BinderSdk client = AccountProvider.getBinderSdk();
        if (client != null) {
            ApiRequest request = new ApiRequest("READ_ORG_TELEPHONY_DOMAIN");
            request.setRequestId(UUID.randomUUID().toString());
            Log.i("LiveMeetManager", "getMeetTelConf(), req={}", request);
            client.execute(request, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String requestId) {
                    Log.i("LiveMeetManager", "getMeetTelConf(), response={}", response);
                    if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                        JsonData data = response.getData();
                        if (null != data) {
                            String meetConfStr = data.getString("telephone_conf");
                            if (!StringHelper.isEmpty(meetConfStr)) {
                                try {
                                    JSONObject meetConfJson = new JSONObject(meetConfStr);
                                    List<MeetDialInNumber> meetDialInNumbers = new ArrayList<>();
                                    // A missing "numbers" array skips the loop, so the result is
                                    // an empty list rather than null.
                                    JSONArray numbersJsonArray = meetConfJson.optJSONArray("numbers");
                                    for (int i = 0; numbersJsonArray != null && i < numbersJsonArray.length(); i++) {
                                        MeetDialInNumber number = new MeetDialInNumber();
                                        JSONObject numberJso = numbersJsonArray.optJSONObject(i);
                                        number.setDefault(numberJso.optBoolean("is_default"));
                                        number.setLocation(numberJso.optString("location"));
                                        // getString throws when "number" is missing, so one bad
                                        // entry makes the whole result null through the catch
                                        // below.
                                        number.setNumber(numberJso.getString("number"));
                                        meetDialInNumbers.add(number);
                                    }
                                    if (callback != null) {
                                        callback.onCompleted(meetDialInNumbers);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    if (callback != null) {
                                        callback.onCompleted(null);
                                    }
                                }

                            } else {
                                if (callback != null) {
                                    callback.onCompleted(null);
                                }
                            }
                        } else {
                            if (callback != null) {
                                callback.onCompleted(null);
                            }
                        }
                    } else {
                        if (callback != null) {
                            callback.onError(response.getErrorCode(), response.getErrorDescription());
                        }
                    }
                }
            });
        } else {
            Log.e("LiveMeetManager", "Binder SDK is not ");
        }
    }


    private boolean myVideoOn;

    /**
     * Only logs the value; nothing else happens here.
     */
    public void setProximityEnabled(boolean enabled) {
        Log.i(TAG, "setProximityEnabled: enabled={}", enabled);
    }

    /**
     * Does nothing until initWakeLock has created the lock, or while it is already held.
     */
    public void acquireWakeLock() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    /**
     * With reference counting off, one release frees the lock however many acquires came before.
     */
    public void releaseWakeLock() {
        if (wakeLock != null) {
            wakeLock.setReferenceCounted(false);
            wakeLock.release();
        }
    }

    /**
     * Stores the flag that isMeetReady reports and that the BinderEvent handler checks.
     */
    public void setAudioRouted(boolean floatingShown) {
        this.floatingShown = floatingShown;
    }

    /**
     * Retrieve Meet Binder by id, then join the meet.
     */
    public void retrieveMeetBinder(final String sessionKey, final String token, final boolean autoJoinAudio,
                                    final MeetStatusListener listener, final AudioJoinCallback audioMuted) {
        retrieveMeetBinder(sessionKey, false, true, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder meetBinder) {
                // Joins as host when this user's org id equals the meet host's. A null binder or a
                // missing host gives false.
                boolean inSameOrg = false;
                if (meetBinder != null && meetBinder.getMeetHost() != null) {
                    inSameOrg = TextUtils.equals(MyProfileInteractorImpl.getInstance().getOrgId(),
                            meetBinder.getMeetHost().getOrgId());
                }
                Log.i(TAG, "retrieveMeetBinder: inSameOrg={}", inSameOrg);
                joinMeet(sessionKey, token, autoJoinAudio, listener, inSameOrg, audioMuted);
            }

            @Override
            public void onError(int errorCode, String error) {
                Log.e(TAG, "retrieveMeetBinder: errorCode={}, message={}", errorCode, error);
                // A failed lookup still joins, but not as host.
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

    /**
     * Returns this user's roster, read inside the lock, or null when there is no session.
     */
    public MeetRecording getMyRoster() {
        synchronized (lock) {
            if (meetSession == null) {
                Log.e(TAG, "getMyRoster failed for session provider is null!");
                return null;
            }

            return (MeetRecording) meetSession.getMyself();
        }
    }

    /**
     * Joins with no password and with audio joined automatically.
     */
    public void joinMeetByMeetId(String meetId, MeetStatusListener listener, AudioJoinCallback audioMuted) {
        retrieveMeetBinder(meetId, null, true, listener, audioMuted);
    }

    /**
     * Each call replaces the options. Auto-join audio is forced off when audio is locked and
     * auto-join is not allowed.
     */
    public void updateMeetOptions(boolean isMeScheduler, boolean autoJoinAudio) {
        MeetConfig.MeetOptions options = new MeetConfig.MeetOptions();
        options.withoutParticipant = isMeScheduler;
        if (LiveMeetManager.getInstance().isAudioLocked() && !AppConfig.isAutoJoinAllowed()) {
            options.autoJoinAudio = false;
        } else {
            options.autoJoinAudio = autoJoinAudio;
        }
        setMeetFlags(options);
    }

    public String getMeetUrl() {
        if (getMeetSession() == null) {
            Log.e(TAG, "getMeetUrl failed for session provider is null!");
            return null;
        }

        // Joins the app's base URL and the session id with "/", or returns null when there is no
        // session.
        return String.format("%s/%s", AppResources.getInstance().getBaseUrl(), getMeetSession().getSessionId());
    }

    public void joinMeetWithToken(final String meetId, String token, final MeetStatusListener listener, AudioJoinCallback audioMuted) {
        retrieveMeetBinder(meetId, token, true, listener, audioMuted);
    }

    /**
     * Sets the value that getJoinTimestamp returns.
     */
    public void setStartTime(long startTime) {
        joinTimestamp  = startTime;
    }

    /**
     * No session fails with 274. An existing provider counts as done and is noted in the server
     * log.
     */
    public void joinFileShare(final MeetCallback<Void> callback) {
        Log.d(TAG, "joinFileShare start");
        logWithTag(TAG, "joinFileShare()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Join file presenting failed for has not joined session yet!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }
        if (getFileShareProvider() != null) {
            Log.w(TAG, "Join file presenting failed for has joined file presenting already!");
            getMeetSession().postServerLog(TAG, "joinFileShare start, filePresentingProvider isn't null");
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        try {
            // A stopped session clears the provider and posts 518. A changed session posts 530.
            getMeetSession().joinFilePresenting(new FileShareSession.FileShareListener() {
                @Override
                public void onSessionStopped(FileShareSession provider) {
                    filePresenter = null;
                    MeetEventBus.post(new MeetEventBus.MeetStatusEvent(518));
                }

                @Override
                public void onSessionChanged() {
                    MeetEventBus.post(new MeetEventBus.MeetStatusEvent(530));
                }
            }, new MeetCallback<FileShareSession>() {
                @Override
                public void onCompleted(FileShareSession provider) {
                    Log.i(TAG, "Join file presenting successfully!");
                    FilePresentingProvider presenter = (FilePresentingProvider) provider;
                    filePresenter = presenter;
                    presenter.setListener(annotationListener);
                    // Chat content is filtered per item: a disallowed file type is rejected and an
                    // alert is shown; anything else is accepted.
                    filePresenter.setChatContentFilteredListener(new OnChatContentFilteredListener() {
                        @Override
                        public void onChatContentFiltered(ChatContent content, ChatContentFilter filter) {
                            if (!ContentUtils.isFileTypeAllowed(content)) {
                                if (filter != null) {
                                    // The rejection comes before the alert. The return then stops
                                    // handle(true) from also being called.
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
        // When there is no session or the session has no settings interactor, the callback is
        // never called.
        if (getMeetSession() == null) {
            return;
        }
        MeetSettingsInteractor interactor = getMeetSession().getLiveSessionInteractor();
        if (interactor != null) {
            interactor.save(callback);
        }
    }

    public String getMeetTopic() {
        if (getMeetSession() == null) {
            return "";
        }
        return getMeetSession().getTopic();
    }

    /**
     * myVideoOn is false after every path. 1032 with false is posted as soon as the stop is
     * requested, before it completes.
     */
    public void turnOffMyVideo(MeetCallback<Void> callback) {
        Log.i(TAG, "turnOffMyVideo begin");
        logWithTag(TAG, "turnOffMyVideo()");
        if (getMeetSession() == null) {
            Log.e(TAG, "turnOffMyVideo, mSessionProvider is null");
            myVideoOn = false;
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "turnOffMyVideo, Has not joined video yet!");
            myVideoOn = false;
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(1296));
            }
            return;
        }
        getVideoProvider().getLocalVideo().stopVideo(callback);
        myVideoOn = false;
        MeetEventBus.VideoEvent event = new MeetEventBus.VideoEvent(1032);
        event.data = Boolean.FALSE;
        MeetEventBus.post(event);
        Log.i(TAG, "turnOffMyVideo successfully!");
    }

    /**
     * No session fails with 274. No video handle fails with 1296.
     */
    public void turnOnMyVideo(VideoCapture.MeetEventSink captureSource, final MeetCallback<Void> callback) {
        Log.i(TAG, "turnOnMyVideo begin");
        logFormatted(TAG, "turnOnMyVideo(), videoCaptureSource={}", captureSource);
        if (getMeetSession() == null) {
            Log.e(TAG, "turnOnMyVideo,  mSessionProvider is null");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "Has not joined video yet!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(1296));
            }
            return;
        }
        MeetVideo videoProvider = getVideoProvider();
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
            // Set right after the start request, so it reads true while the camera is starting. A
            // failure sets it back to false.
            myVideoOn = true;
        }
    }

    /**
     * Returns STOPPED when there is no session.
     */
    public MeetSession.SessionStatus getMeetState() {
        if (getMeetSession() == null) {
            return MeetSession.SessionStatus.STOPPED;
        }
        return getMeetSession().getState();
    }

    /**
     * Join the meet with the session id.
     *
     * @param meetId The session id of meet.
     */
    public void joinMeetWithAccount(final String meetId, final String token, final boolean autoJoinAudio,
                                     final MeetStatusListener listener, final AudioJoinCallback audioMuted) {
        logFormatted(TAG, "joinMeetWithAccount(), meetId={}, speakOn={}", meetId, autoJoinAudio);
        // Joining the meet that is already current just shows it full screen.
        if (instance.getMeetId().equals(meetId)) {
            FloatingMeetManager.getInstance().showFullScreen();
            return;
        } else {

            // Another meet in progress, or an offline account, is reported to the listener and
            // stops the join.
            final MeetError error = checkMeetPreconditions(null);
            if (error != null) {
                if (listener != null) {
                    listener.onError(error.getCode(), error.getMessage());
                }
                return;
            }
        }
        MeetSession.JoinParams joinParams = new MeetSession.JoinParams();
        joinParams.sessionId = meetId;
        joinParams.password = token;
        try {
            Log.i(TAG, "joinMeetWithAccount begin!");
            MeetSessionManager.getInstance().joinSession(application,
                    "https://www.meetserver.example", AccountProvider.getBinderSdk(),
                    joinParams, sessionEventsListener, new MeetCallback<MeetSessionImpl2>() {
                        @Override
                        public void onCompleted(final MeetSessionImpl2 session) {
                            Log.i(TAG, "joinMeetWithAccount successfully!");
                            logWithTag(TAG, "joinMeetWithAccount() onCompleted");
                            // Success follows the same order as startSession: foreground listener,
                            // session, then listeners.
                            foreground.addListener(LiveMeetManager.this);
                            meetSession = session;
                            session.setPresenterListener(roleChangeListener);
                            session.setStatusListener(expirationListener);
                            setProximityEnabled(true);
                            if (listener != null) {
                                listener.onHostAvailable(session.getSessionId());
                            }
                            // The audio and chat part of the join is packed into a task so it can
                            // wait for the host.
                            meetListener = LiveMeetManager.this.new JoinCallTask(session, listener, autoJoinAudio, audioMuted);
                            // clear the notifications if it is opened
                            NotificationManager2.getInstance().cancelNotification(meetId);
                            List<MeetParticipant> participants = meetSession.getParticipants();
                            // Looks for any online roster. Example: a personal room whose
                            // participants are all offline keeps the task pending and reports
                            // WAITING.
                            boolean hasAnyOnlineRoster = false;
                            if (participants != null) {
                                for (MeetParticipant r : participants) {
                                    if (r == null) continue;
                                    if (((MeetRecording) r).isOnline()) {
                                        hasAnyOnlineRoster = true;
                                        break;
                                    }
                                }
                            }
                            Binder binder = session.getBinder();
                            if (binder != null && binder.isPersonalRoom()
                                    && !hasAnyOnlineRoster) {
                                Log.i(TAG, "joinMeetWithAccount: completed, it is personal room.");
                                if (listener != null) {
                                    listener.onHostStateChanged(HostStatus.WAITING);
                                }
                                return;
                            }

                            // In every other case the task runs at once and is dropped, so
                            // invokePendingJoin finds nothing afterwards.
                            meetListener.invokeJoin();
                            meetListener = null;
                        }

                        @Override
                        public void onFailed(final MeetError error) {
                            Log.e(TAG, "JoinSessionWithAccountForApp failed and error code is " + error.getCode() + ", error message is " + error.getMessage());
                            logFormatted(TAG, "joinMeetWithAccount() onFailed, error={}", error);
                            resetAudioFlag();
                            resetVideoOnFlag();
                            // An invalid session only hides the progress indicator; the listener
                            // is told about every other error.
                            if (CurrentSession.isSessionError(meetId, error.getCode())) { //Session is not valid
                                ProgressHelper.hide();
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

    /**
     * speakOn is used as the auto-join-audio flag.
     */
    public void joinMeetWithAutoAudio(String meetId, boolean speakOn, MeetStatusListener listener, AudioJoinCallback audioMuted) {
        retrieveMeetBinder(meetId, null, speakOn, listener, audioMuted);
    }

    /**
     * Drops the join waiting for the host; it will not run.
     */
    public void cancelPendingJoin() {
        // A cancelled pending join will not run its audio or chat join.
        meetListener = null;
    }

    /**
     * Runs the pending join at most once and then clears it.
     */
    public void invokePendingJoin() {
        JoinCallTask task = meetListener;
        if (task != null) {
            task.invokeJoin();
            meetListener = null;
        }
    }

    /**
     * A null binder returns quietly. A started meet whose session key matches the current one is
     * shown full screen; anything else joins by session key with no audio callback.
     */
    public void joinScheduledMeet(final UserBinder meetBinder, final MeetStatusListener listener) {
        if (meetBinder == null) {
            Log.w(TAG, "joinScheduledMeet(), <meet> cannot be null!");
            return;
        }
        if (meetBinder.isMeetStarted() && StringUtils.equals(meetBinder.getMeetSessionKey(), this.getMeetId())) {
            Log.i(TAG, "joinScheduledMeet(), the meet has already started, swith to fullscreen.");
            FloatingMeetManager.getInstance().showFullScreen();
            return;
        }
        joinMeetByMeetId(meetBinder.getMeetSessionKey(), listener, null);
    }

    /**
     * Passed to the session only while one exists.
     */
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

    /**
     * Does nothing, and calls no callback, when there is no session.
     */
    public void stopSession(Callback<Void> callback) {
        if (getMeetSession() != null) {
            getMeetSession().stop(callback);
        }
    }

    /**
     * No session fails with 259. Otherwise the session unmutes the given participants.
     */
    public void unmuteParticipants(List<MeetParticipant> peers, MeetCallback<Void> callback) {
        logWithTag(TAG, "unmutePeers()");
        if (getMeetSession() == null) {
            Log.w(TAG, "unmutePeers failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            return;
        }

        getMeetSession().unmutePeers(peers, callback);
    }


    /**
     * Returns None when there is no session.
     */
    public MeetStatus getRecordingStatus() {
        if (getMeetSession() == null) {
            Log.w(TAG, "Get recording status failed for session provider is null!");
            return MeetStatus.None;
        }

        return getMeetSession().getRecordingStatus();
    }

    public MeetRecording getPresenterRoster() {
        if (getMeetSession() == null) {
            return null;
        }

        return getMeetSession().getPresenterRoster();
    }

    /**
     * Returns quietly when there is no session.
     */
    public void setPresenter(final MeetRecording roster) {
        logFormatted(TAG, "setPresenterTo(), roster={}", roster);
        if (getMeetSession() == null) {
            Log.w(TAG, "setPresenterTo failed for session provider is null!");
            return;
        }
        Log.i(TAG, "set presenter to " + roster);
        getMeetSession().setPresenterTo(roster);
    }

    /**
     * A null call is ignored and the listener is not called.
     */
    public void joinPhoneCall(Call call, ApiCallback<CallSession> listener) {
        Log.i(TAG, "joinPBXCall, call={}", call);
        if (call != null) {
            ChatClientImpl.getInstance().joinCall(call, listener);
        }
    }

    /**
     * Converts each local meet setting into a binder tag and writes them all in one request.
     * Settings left at 2 are skipped.
     */
    public void applyMeetSettings() {
        if (getMeetSession() == null) {
            return;
        }
        Binder binder = getMeetSession().getBinder();
        BinderInteractorContract interactor = new BinderInteractorImpl(binder);
        MeetSettingsManager.MeetSettings settings = MeetSettingsManager.getInstance().getMeetSettings();
        HashMap<String, String> flags = new HashMap<>();
        // a value of 2 leaves the flag unchanged
        int withoutShareFile = settings.withoutShareFile;
        // For direct flags, 1 writes "1" and any other value except 2 writes "0". Example:
        // withoutShareFile 1 gives MEET_WITHOUT_SHARE_FILE "1".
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
        if (participantListEnabled != 2) {
            // Inverted: participantListEnabled 0 writes MEET_WITHOUT_PARTICIPANT "1", and 1 writes
            // "0".
            flags.put("MEET_WITHOUT_PARTICIPANT", participantListEnabled == 0 ? "1" : "0");
        }
        int manualJoinAudio = settings.manualJoinAudio;
        if (manualJoinAudio != 2) {
            // Inverted: manualJoinAudio 0 writes MEET_AUTO_JOIN_AUDIO "1".
            flags.put("MEET_AUTO_JOIN_AUDIO", manualJoinAudio == 0 ? "1" : "0");
        }
        int attendeeAudioWithoutUnmute = settings.attendeeAudioWithoutUnmute;
        if (attendeeAudioWithoutUnmute != 2) {
            flags.put("MEET_ATTENDEE_AUDIO_WITHOUT_UNMUTE", attendeeAudioWithoutUnmute == 1 ? "1" : "0");
        }
        int attendeeAudioUnmuteOnEntry = settings.attendeeAudioUnmuteOnEntry;
        if (attendeeAudioUnmuteOnEntry != 2) {
            // Inverted: attendeeAudioUnmuteOnEntry 0 writes "1".
            flags.put("MEET_ATTENDEE_AUDIO_MUTEONENTRY", attendeeAudioUnmuteOnEntry == 0 ? "1" : "0");
        }
        int attendeeWithoutVideo = settings.attendeeWithoutVideo;
        if (attendeeWithoutVideo != 2) {
            flags.put("MEET_ATTENDEE_WITHOUT_VIDEO", attendeeWithoutVideo == 1 ? "1" : "0");
        }
        int hostUnmuteAllDisabled = settings.hostUnmuteAllDisabled;
        if (hostUnmuteAllDisabled != 2) {
            // Inverted: hostUnmuteAllDisabled 0 enables unmute-all ("1"); the presenter flag below
            // works the same way.
            flags.put("MEET_HOST_ENABLE_UNMUTE_ALL", hostUnmuteAllDisabled == 0 ? "1" : "0");
        }
        int presenterUnmuteAllDisabled = settings.presenterUnmuteAllDisabled;
        if (presenterUnmuteAllDisabled != 2) {
            flags.put("MEET_PRESENTER_ENABLE_UNMUTE_ALL", presenterUnmuteAllDisabled == 0 ? "1" : "0");
        }
        // A request is sent only when at least one flag was set, and its result is not acted on.
        if (flags.size() > 0) {
            interactor.createUniqueTags(flags, new Callback<Void>() {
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


    /**
     * Cleared by quitVideo.
     */
    private boolean videoActive;
    /**
     * When set, its sharing and call flags override the SDK configuration in isSharingAllowed and
     * isInCall.
     */
    private com.belrazo.binder.sdk.meet.MeetOptions meetOptions;
    /**
     * Set by setScreenShareHidden. checkToJoinScreenShare skips joining while it is true, and
     * joinScreenShare quits right after joining if it is true.
     */
    private boolean screenShareHidden = false;

    /**
     * No session fails with 274. An existing handle counts as done.
     */
    public void joinScreenShare(final MeetCallback<Void> completion) {
        logWithTag(TAG, "joinScreenShare()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Failed to join screen share for has not joined session yet!");
            if (completion != null) {
                completion.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        if (getScreenShareSession() != null) {
            Log.w(TAG, "Join screen share failed for we has joined screen share already!");
            if (completion != null) {
                completion.onCompleted(null);
            }
            return;
        }

        try {
            Log.i(TAG, "join screen share begin!");
            getMeetSession().joinScreenShare(new ScreenShare.ScreenShareListener() {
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

                    // Checked after the handle is stored, so quitScreenShare finds it and leaves.
                    if (screenShareHidden) {
                        Log.i(TAG, "Screen share was blocked while joining; exiting to avoid race condition.");
                        quitScreenShare(null);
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
            // The listener is attached right after the request, to the provider the session
            // already holds.
            if (getMeetSession().getScreenShareProvider() != null) {
                getMeetSession().getScreenShareProvider().setListener(screenShareListener);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps the four statuses to recording requests with no callbacks. Any other status, or no
     * session, does nothing.
     */
    public void setRecordingStatus(MeetSession.SessionStatus newStatus) {
        Log.i(TAG, "setRecordingStatus(), newStatus=" + newStatus);
        if (getMeetSession() == null) {
            Log.w(TAG, "setRecordingStatus(), session provider cannot be null!");
            return;
        }

        if (newStatus == MeetSession.SessionStatus.STARTED) {
            getMeetSession().startRecording(null);
        } else if (newStatus == MeetSession.SessionStatus.RESUMED) {
            getMeetSession().resumeRecording(null);
        } else if (newStatus == MeetSession.SessionStatus.PAUSED) {
            getMeetSession().pauseRecording(null);
        } else if (newStatus == MeetSession.SessionStatus.STOPPED) {
            getMeetSession().stopRecording(null);
        }
    }

    /**
     * Both a page and a non-empty path are needed. The vector update result is only logged.
     */
    public void updateWebNote(BinderPage page, String path) {
        if (page != null && !StringUtils.isEmpty(path)) {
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

    /**
     * Joins anonymously with no email and no note.
     */
    @Deprecated
    public void joinSessionAnonymous(String meetId, String userName, MeetStatusListener listener) {
        joinSessionAsAnonymousForApp(meetId, userName, null, null, listener);
    }

    /**
     * meetOptions takes precedence over the SDK configuration.
     */
    public boolean isSharingAllowed() {
        if (meetOptions != null) {
            return meetOptions.sharingEnabled;
        }
        return MeetSdkConfig.isSharingEnabled();
    }

    /**
     * A proximity reading of 0, meaning near, acquires the screen-off wake lock. Any other value,
     * such as 5.0, releases it.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] its = event.values;
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_PROXIMITY) {
            if (its[0] == 0) {
                acquireWakeLock();
            } else {
                releaseWakeLock();
            }
        }
    }

    /**
     * ActionEvent 167 resets screen share and video. The handler runs on the posting thread.
     */
    @Subscribe
    public void onSubscribeEvent(ActionEvent event) {
        if (event.getType() == 167) {
            resetSession();
        }
    }

    /**
     * An active call makes this true. Without one, the result comes from meetOptions or the SDK
     * configuration.
     */
    public boolean isInCall() {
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

    /**
     * A meet already in progress fails with 258. Otherwise AnonymousJoinStep continues the join.
     */
    public void joinSessionAsAnonymousForApp(String meetId, String userName, String emailAddress, String note, MeetStatusListener listener) {
        logFormatted(TAG, "joinSessionAsAnonymousForApp(), meetId={}, userName={}, email={}",
                meetId, userName, emailAddress);

        if (isMeetInProgress()) {
            if (listener != null) {
                listener.onError(258, "Another meet is in progress");
            }
            return;
        }

        AnonymousJoinInteractor.getInstance().join(meetId, false, new AnonymousJoinStep(this, meetId, userName, emailAddress, note, listener));
    }

    /**
     * Binder properties are cached in participants on first use and reused until cleanup clears
     * them. Without a session or binder, the default is returned.
     */
    public String getEntityValueByName(String entityName, String defaultValue) {
        if (getMeetSession() != null && getBinderObject() != null) {
            if (participants == null) {
                participants = getBinderObject().getProperties();
            }
            if (participants != null) {
                for (BinderProperty entity : participants) {
                    if (entity.getName().equals(entityName)) {
                        return entity.getValue();
                    }
                }
            }
        }
        return defaultValue;
    }

    /**
     * No session fails with 274. When the session already reports video on, success is reported
     * without joining.
     */
    public void joinVideo(final MeetCallback<Void> completion) {
        logWithTag(TAG, "joinVideo()");
        if (getMeetSession() == null) {
            Log.e(TAG, "Session not joined, join video failed!");
            if (completion != null) {
                completion.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        if (!isVideoOn()) {
            try {
                Log.d(TAG, "joinVideo...");
                // Set before the request so checkToJoinOrLeaveVideo does not post another join
                // meanwhile.
                videoStatus = VideoStatus.VideoStatusJoining;
                if (videoMainView == null) {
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
                        videoSession = video;
                        MeetEventBus.PayloadEvent event = new MeetEventBus.PayloadEvent(1033);
                        event.payload = Boolean.TRUE;
                        MeetEventBus.post(event);
                        if (completion != null) {
                            completion.onCompleted(null);
                        }
                        // After the join, the decision runs again in case video stopped while
                        // joining.
                        checkToJoinOrLeaveVideo();
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        Log.i(TAG, "joinVideo failed!");
                        logFormatted(TAG, "joinVideo() onFailed, error={}", error);
                        // A failed join returns to Unspecified, so a later check can try again.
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

    /**
     * Posts 263 and then leaves the meet.
     */
    public void cancelReconnect() {
        // Callback when user click Cancel button in the "Reconnect" dialog
        Log.i(TAG, "cancelReconnect: user click Cancel button");
        MeetEventBus.post(new MeetEventBus.StateEvent(263));
        leaveMeet(null);
    }

    /**
     * Returns a new empty list when there is no session.
     */
    public List<MeetDialInNumber> getTelephoneNumbers() {
        if (getMeetSession() == null) {
            return new ArrayList<>();
        }
        return getMeetSession().getTelephonyCallinNumbers();
    }

    /**
     * Releases the audio client first, then leaves, clears the handle and posts 1795 without
     * waiting for the leave. With no audio, this counts as done.
     */
    public void leaveAudio(MeetCallback<Void> callback) {
        Log.i(TAG, "leaveAudio");
        logDebug("leaveAudio callback=" + callback);
        if (coreClient != null) {
            coreClient.release();
            coreClient = null;
        }
        MeetAudio audio = getAudioProvider();
        if (audio != null) {
            audio.leave(callback);
            audioProvider = null;
            MeetEventBus.post(new MeetEventBus.BaseEvent(1795));
        } else if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Returns 258 when another meet is in progress and 4 when the account is offline, showing an
     * alert for each. Null means a join may go ahead.
     */
    public MeetError checkMeetPreconditions(MXAlertDialog.AlertCallback callback) {
        if (isMeetInProgress()) {
            Log.w(TAG, "checkMeetPreconditions: in-progress meet id: {}", getInstance().getMeetId());
            MXAlertDialog.showAlert(AppResources.getAppContext(),
                    AppResources.getString(R.string.Unable_to_make_the_call_Another_meet_is_in_progress), callback);
            return MeetErrorCodes.create(258);
        }
        if (AccountProvider.getBinderSdk().getConnectionState() != ConnectionState.CONNECTED) {
            Log.w(TAG, "checkMeetPreconditions: offline");
            MXAlertDialog.showAlert(AppResources.getAppContext(),
                    AppResources.getString(R.string.Err_User_Not_Online), callback);
            return MeetErrorCodes.create(4);
        }
        return null;
    }

    /**
     * The number of chat messages received since the last reset.
     */
    public int getCounter() {
        return pendingCount.get();
    }

    /**
     * Joins co-browse with no callback. An existing handle makes this a no-op.
     */
    public void checkToJoinCoBrowse() {
        Log.d(TAG, "checkToJoinCoBrowse");
        joinCoBrowse(null);
    }

    public MeetVideo getVideoProvider() {
        return videoSession;
    }

    /**
     * Leaves without forcing an end for everyone.
     */
    public void leaveOrEndMeet(MeetCallback<Void> callback) {
        leaveOrEndMeet(false, callback);
    }

    /**
     * A presenter gets onFailed with a null error, so callers must not assume a non-null error.
     */
    public void checkToJoinFileShare(final MeetCallback<Void> callback) {
        Log.d(TAG, "checkToJoinFileShare");
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join fileSharing");
            if (callback != null) {
                callback.onFailed(null);
            }
            return;
        }
        // An active screen share is quit before file sharing starts. The quit gets no callback,
        // and joinFileShare does not wait for it.
        if (getScreenShareSession() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit screenshare firstly");
            quitScreenShare(null);
        }
        joinFileShare(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void result) {
                Log.d(TAG, "joinFileShare completed");
                if (callback != null) {
                    callback.onCompleted(result);
                }
                // Records that file sharing joined, which isFileSharing reports.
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

    /**
     * Returns the view created by joinVideo, or null.
     */
    public VideoMainView getVideoMainView() {
        return videoMainView;
    }

    /**
     * Not in progress counts as done. A call session ends for both sides. Otherwise forceEnd
     * chooses between endMeet, which is host-only, and leaveMeet.
     */
    public void leaveOrEndMeet(boolean forceEnd, MeetCallback<Void> callback) {
        Log.i(TAG, "leaveOrEndMeet: forceEnd={}", Boolean.valueOf(forceEnd));
        if (isMeetInProgress()) {
            if (instance.isCallSession()) {
                endCallSession(callback);
            } else if (forceEnd) {
                endMeet(callback);
            } else {
                leaveMeet(callback);
            }
        } else {
            if (callback != null) {
                callback.onCompleted(null);
            }
            Log.w(TAG, "leaveOrEndMeet failed for no meet in progress");
        }
    }

    public MeetAudio getAudioProvider() {
        return audioProvider;
    }

    /**
     * The view is dropped first, even when there is no session or no video.
     */
    public void quitVideo() {
        logWithTag(TAG, "quitVideo()");
        if (videoMainView != null) {
            videoMainView.setOwnerView(null);
            videoMainView = null;
        }
        if (getMeetSession() == null) {
            Log.e(TAG, "leaveVideo,  mSessionProvider is null");
            return;
        }
        if (getVideoProvider() == null) {
            Log.e(TAG, "leaveVideo failed for video provider is already null!");
            return;
        }
        // Leaving, then Left, set within this call. The leave result is not awaited.
        videoStatus = VideoStatus.VideoStatusLeaving;
        MeetVideo video = getVideoProvider();
        if (video != null) {
            video.leave(null);
        }
        videoSession = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (MeetSdkHooks.getVideoListener() != null) {
            MeetSdkHooks.getVideoListener().onVideoLeft();
        }
        videoActive = false;
        MeetEventBus.PayloadEvent event = new MeetEventBus.PayloadEvent(1033);
        event.payload = Boolean.FALSE;
        MeetEventBus.post(event);
    }

    /**
     * Presenters never join. A hidden share is skipped. Active file presenting is quit first,
     * without waiting.
     */
    public void checkToJoinScreenShare() {
        Log.d(TAG, "checkToJoinScreenShare");
        if (isPresenter()) {
            Log.w(TAG, "checkToJoinFileShare presenter can't join screenshare");
            return;
        }
        if (screenShareHidden) {
            Log.w(TAG, "checkToJoinFileShare screenshare is currently being hidden");
            return;
        }
        if (getFileShareProvider() != null) {
            Log.d(TAG, "checkToJoinFileShare need quit filepresenting firstly");
            quitFileShare(null);
        }
        joinScreenShare(new MeetCallback<Void>() {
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

    /**
     * True only when there is a session, the telephony feature is on, dial-in numbers exist and
     * the telephony status is None.
     */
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
        if (getMeetSession().getTelephonyCallinNumbers().size() <= 0) {
            Log.w(TAG, "No telephone numbers!");
            return false;
        }
        Log.i(TAG, "telephony status:" + getMeetSession().getTelephony().getStatus());
        return getMeetSession().getTelephony().getStatus() == Telephony.Status.None;
    }

    /**
     * Chooses a logging callback that matches the direction, lock or unlock.
     */
    public void lockWebEditor(BinderPage page, boolean lock) {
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

    /**
     * The flag is always stored. Presenters are not changed. Hiding quits a started share and
     * unhiding rejoins one.
     */
    public void setScreenShareHidden(boolean hidden) {
        screenShareHidden = hidden;
        if (isPresenter()) {
            return;
        }
        if (hidden) {
            if (isScreenSharingStarted()) {
                quitScreenShare(null);
            }
        } else if (isScreenSharingStarted()) {
            joinScreenShare(null);
        }
    }

    /**
     * A null page returns without calling the callback.
     */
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

    /**
     * No session fails with 259. Otherwise the session mutes every participant.
     */
    public void muteAll(MeetCallback<Void> callback) {
        logWithTag(TAG, "muteAll()");
        if (getMeetSession() == null) {
            Log.w(TAG, "muteAll failed for session provider is null!");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(259));
            }
            return;
        }
        getMeetSession().muteAllPeers(callback);
    }

    /**
     * Runs on the main thread. Only an unhandled 5001, while the meet runs and floatingShown is
     * false, shows the floating view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSubscribeEvent(BinderEvent event1) {
        if (event1.type == 5001 && !floatingShown && isMeetInProgress() && !event1.handled) {
            FloatingMeetManager.getInstance().show();
            // Reposts 5001 marked handled, so this handler ignores it and other subscribers can
            // see it was handled.
            BinderEvent event = BinderEvent.create(5001);
            event.handled = true;
            EventBus.getDefault().post(event);
        }
    }

    /**
     * Intentionally empty; cleanup still calls it.
     */
    @Deprecated
    public void setFloatingEnabled(boolean enabled) {
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Judged from this user's roster. With no session it returns false.
     */
    public boolean isHost() {
        MeetRecording myself = getMyRoster();
        return myself != null && myself.isHost();
    }

    /**
     * Judged from the roster, unlike the isPresenter field, which tracks this device's own screen
     * share.
     */
    public boolean isPresenter() {
        MeetRecording myself = getMyRoster();
        return myself != null && myself.isPresenter();
    }

    private boolean isVideoJoined() {
        return videoStatus == VideoStatus.VideoStatusJoined;
    }

    /**
     * Returns myVideoOn, which turnOnMyVideo and turnOffMyVideo set.
     */
    private boolean isMyVideoStarted() {
        return myVideoOn;
    }

    /**
     * Video is joined while anyone in the meet has started video.
     */
    private boolean shouldJoinVideo() {
        MeetSessionImpl2 session = getMeetSession();
        return session != null && session.isComponentStarted(MeetFeature.Video);
    }

    /**
     * Audio is locked when the meet does not let this user turn it on.
     */
    public boolean isAudioLocked() {
        return !isAudioEnabled();
    }

    /**
     * The user's entry of the meet in progress, or null.
     */
    public UserBinder getMeetInfo() {
        return getMeetSession() == null ? null : getMeetSession().getSessionSettings();
    }

    /**
     * A call (not a meet) is in progress.
     */
    public boolean isCallSession() {
        MeetSessionImpl2 session = getMeetSession();
        return session != null && session.getLiveSessionInteractor() != null
                && session.getLiveSessionInteractor().isUCMeet();
    }

    /**
     * A call ends for both sides.
     */
    private void endCallSession(MeetCallback<Void> callback) {
        forceEndMeet(callback);
    }

    /**
     * fileSharing mirrors whether a file presenting provider is held.
     */
    private void updateFileShareHelper() {
        fileSharing = getFileShareProvider() != null;
    }

    /**
     * Holds the session, whether audio should join, and the audio callback, so the join can run
     * later.
     */
    private class JoinCallTask {
        private MeetSessionImpl2 sessionProvider;
        private AudioJoinCallback joinCallback;
        private boolean needToJoinAudio;

        public JoinCallTask(MeetSessionImpl2 sessionProvider, MeetStatusListener listener, boolean needToJoinAudio, AudioJoinCallback joinCallback) {
            this.sessionProvider = sessionProvider;
            this.needToJoinAudio = needToJoinAudio;
            this.joinCallback = joinCallback;
        }

        /**
         * Chat always joins first. hasCallFlag is only logged.
         */
        public void invokeJoin() {
            joinChat();
            MeetSettingsInteractor meetSettings = sessionProvider == null ? null : sessionProvider.getLiveSessionInteractor();
            boolean hasCallFlag = meetSettings != null && meetSettings.isUCMeet();
            Log.i(TAG, "invoke: hasCallFlag={}", Boolean.valueOf(hasCallFlag));

            // When joinCallback is set, each invoke calls exactly one of its two methods: failure
            // when VoIP is disabled, else the result of the audio join when one is asked for.
            if (!MeetSdkConfig.isVoipEnabled()) {
                Log.w(TAG, "invoke: VoIP disabled!");
                if (joinCallback != null) {
                    joinCallback.onJoinFailed(MeetErrorCodes.create(1025, "no VoIP privilege."));
                }
            } else if (needToJoinAudio) {
                // The mute and speaker settings are read when the task runs, so suspend or resume
                // calls made earlier in between take effect.
                joinAudio(MeetOptions.getInstance().getSettings().audioMuted,
                        MeetOptions.getInstance().getSettings().speakerOn, joinCallback);
            } else if (joinCallback != null) {
                joinCallback.onJoined();
            }
        }
    }
}
