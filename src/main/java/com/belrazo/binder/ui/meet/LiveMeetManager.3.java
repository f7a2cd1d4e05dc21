package com.belrazo.binder.ui.meet;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.widget.Toast;

import com.belrazo.binder.core.config.FeatureConfig;
import com.belrazo.binder.common.event.MeetRoomEvent;
import com.belrazo.binder.common.video.VideoFiles;
import com.belrazo.binder.core.AppConfig;
import com.belrazo.binder.sdk.ChatManager;
import com.belrazo.binder.core.MeetOptions;
import com.belrazo.binder.core.PolicyManager;
import com.belrazo.binder.model.entity.RosterMember;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.binder.ui.call.impl.AudioCallImpl;
import com.belrazo.binder.ui.call.impl.CallSessionHolder;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.video.main.VideoMainView;
import com.belrazo.binder.ui.util.UiUtils;
import com.belrazo.binder.ui.util.UserUtils;
import com.belrazo.core.bluetooth.CoreClient;
import com.belrazo.meetsdk.Camera;
import com.belrazo.meetsdk.ChatSession;
import com.belrazo.meetsdk.CoBrowseSession;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetComponent;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.audio.AudioProvider;
import com.belrazo.meetsdk.errors.MeetErrorCodes;
import com.belrazo.meetsdk.roster.MeetRoster;
import com.belrazo.meetsdk.screenshare.ScreenShareSession;
import com.belrazo.meetsdk.session.MeetSession;
import com.belrazo.meetsdk.share.FilePresentingProvider;
import com.belrazo.meetsdk.video.VideoSession;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveMeetManager implements Foreground.Listener, SensorEventListener {
    private static final String TAG = "LiveMeetManager";
    private static final String KEY_NO_ORG = "key_no_org";

    private AudioCall audioCall;
    private JoinCallTask meetListener;
    private MeetSettingsInteractor.Listener cobrowseListener;
    private Toast toast;
    private PowerManager powerManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * speakerOn and audioMuted hold the values saved by suspendAudioSettings() until
     * resumeAudioSettings() restores them.
     */
    private boolean speakerOn;
    private boolean audioMuted;
    private boolean audioSettingsSuspended;
    MeetSession meetSession;
    private ChatSession chatSession;
    private FilePresentingProvider filePresenter;
    private VideoSession videoSession;
    private AudioProvider audioProvider;
    private CoreClient coreClient;
    private ScreenShareSession screenShareSession;
    private CoBrowseSession coBrowseSession;
    private boolean videoConnected;
    private boolean localMuted;
    private boolean sessionStarted;
    private Camera.Facing cameraFacing;
    private MeetOptions.Settings callSettings;
    private VideoMainView videoMainView;
    private List<Tag> participants;
    private boolean cobrowseStarted = false;
    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;
    private AudioManager audioManager = (AudioManager) AppResources.getAppContext().getSystemService(Context.AUDIO_SERVICE);
    /**
     * Cleared in cleanup(), so entries never carry over from one meeting to the next.
     */
    private HashMap<String, MeetRoster> memberMap = new HashMap<>();
    private Object lock = new Object();
    private boolean joinInProgress = false;
    private boolean expiredNotified = false;
    private boolean fileSharing = false;
    private Map<String, List<String>> inviteeGroups = new HashMap<>();
    private String currentMeetId = null;
    private long joinTimestamp = 0L;
    private long lastEventTime = 0L;
    Foreground foreground;

    public interface JoinMeetCallback {
        void onFailed(MeetError error);

        void onCompleted();
    }

    /**
     * Tracks the video join lifecycle. It is reset to Unspecified in cleanup() and set to Left on
     * disconnect.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }

    private void leaveMeet(final MeetCallback<Void> callback) {
        // When no meet is in progress this returns without calling the callback at all.
        if (!isMeetInProgress()) {
            Log.e(TAG, "Leave meet failed, meet not in progress");
            return;
        }
        Log.i(TAG, "Leave meet begin");
        logWithTag(TAG, "leaveMeet()");

        MeetSession session = getMeetSession();
        final String meetId = getMeetId();
        // Success and failure run the same teardown: cleanup(), then the 257 message, and the
        // caller always gets onCompleted, never onFailed. Read the id before quitting, because
        // cleanup() clears meetSession and currentMeetId and the message still needs it.
        session.quitSession(new MeetCallback<Void>() {
            @Override
            public void onCompleted(Void aVoid) {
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
     * Same pattern as the other share methods: the caller is notified first, then sendMeetEvent()
     * runs. A failure only reaches the caller and sends no meet event.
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
                // Runs after the caller's callback, even when the caller passed null.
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
     * Joins video only when not already joined or joining, so repeat calls post no duplicate 1030
     * events. Leaves only when our own video is off and video is joined. If our own video is on,
     * it stays joined.
     */
    private void checkToJoinOrLeaveVideo() {
        Log.d(TAG, "checkToJoinOrLeaveVideo");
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
     * Puts every per-meeting field back to its starting state so the next join starts fresh. Both
     * outcomes of leaveMeet() call it. foreground must be non-null by the time this runs.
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
        resetVideoOnFlag();
        resetAudioFlag();
        stopScreenShareService();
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
        joinInProgress = false;
        chatSession = null;
        audioProvider = null;
        if (coreClient != null) {
            coreClient.disconnect();
            coreClient = null;
        }
        releaseWakeLock();
        videoSession = null;
        screenShareSession = null;
        filePresenter = null;
        coBrowseSession = null;
        localMuted = false;
        // Reset to the front camera rather than to null.
        cameraFacing = Camera.Facing.Front;
        meetSession = null;
        foreground.removeListener(this);
        meetListener = null;
        setFloatingEnabled(false);
        resetRetryCount();
        inviteeGroups.clear();
        // Release only if still held, and null the field in finally even when release throws, so
        // initWakeLock() builds a new lock for the next meeting.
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
        cobrowseListener = null;
    }

    /**
     * Follows the same success and failure order as shareUrlFile().
     */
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

    private void onCobrowseStarted(CoBrowseSession coBrowseSession) {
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

    private void onCobrowseStopped(MeetError error) {
        // Without an active cobrowse session this returns early, so the 529 event is posted at
        // most once per session.
        if (coBrowseSession == null) {
            return;
        }
        this.coBrowseSession = null;
        MeetEventBus.MeetStatusEvent event = new MeetEventBus.MeetStatusEvent(529);
        event.error = error;
        MeetEventBus.post(event);
        // The switch to full screen happens only if the cobrowseStarted flag was set. The flag is
        // then cleared.
        if (cobrowseStarted) {
            Log.i(TAG, "cobrowseStopped: meet ended? " + !isMeetInProgress());
            switchToFullScreenIfNeeded();
            cobrowseStarted = false;
        }
    }

    /**
     * Keeps any existing AudioCall, so startAudioCallWithUser() always has a non-null one. A null
     * callback leaves the stored hash in CallSessionHolder unchanged.
     */
    private void prepareAudioCall(ApiCallback<CallSession> callback) {
        if (audioCall == null) {
            audioCall = new AudioCallImpl();
        }
        if (callback != null) {
            // The hash, not the callback itself, is what CallSessionHolder keeps.
            CallSessionHolder.getInstance().setCallbackHash(callback.hashCode());
            Log.i(TAG, "startAudioCall: callback hash={}", Integer.valueOf(callback.hashCode()));
        }
    }

    /**
     * Order matters: having left audio wins over mute state. "Unmuted" needs both VoIP and
     * telephony unmuted, and otherwise the member is reported muted. Our own member and members
     * not in audio are skipped, as is everything until the meet is ready.
     */
    private void announceAudioStatus(RosterMember member) {
        if (!isMeetReady()) {
            return;
        }
        if (member == null || member.isMyself() || !member.isAudioJoined()) {
            return;
        }
        if (!member.isVoipActive()
                && !member.isTelephonyActive()) {
            showToast(AppResources.getString(R.string._left_audio_session, UserUtils.getDisplayName(member)));
            return;
        }
        if (!member.isVoipMuted()
                && !member.isTelephonyMuted()) {
            showToast(AppResources.getString(R.string._is_unmuted, UserUtils.getDisplayName(member)));
            return;
        }
        showToast(AppResources.getString(R.string._is_muted, UserUtils.getDisplayName(member)));
    }

    /**
     * Creates the proximity wake lock lazily and only once, until cleanup() nulls it. This does
     * not acquire it.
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
     * With no session this fails with 259 instead of passing the call to the session.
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
     * Built only once. If no session or settings exist on the first call, the listener is kept but
     * never attached, and later calls skip attaching because the field is already set.
     */
    public void registerCobrowseListener() {
        if (cobrowseListener == null) {
            cobrowseListener = new MeetSettingsInteractor.Listener() {
                @Override
                public void onRequest(String viewId, MeetSettingsInteractor.Responder responder) {
                    // When the meet is locked, meetings are allowed and the meet is active, a 5001
                    // room event is posted and the responder gets no answer here. In every other
                    // case it is answered with true.
                    if (isMeetLocked() && AppConfig.isMeetAllowed() && isMeetActive()) {
                        MeetRoomEvent event = MeetRoomEvent.create(5001);
                        EventBus.getDefault().post(event);
                    } else {
                        if (responder != null) {
                            responder.handle(true);
                        }
                    }
                }
            };
            if (getMeetSession() != null && getMeetSession().getSessionSettings() != null) {
                getMeetSession().getSessionSettings().setListener(cobrowseListener);
            }
        }
    }

    /**
     * invitees must be non-null. Each list is forwarded as is, and the callback is only used if a
     * session exists.
     */
    public void inviteInvitees(InviteesVO invitees, String message, final MeetCallback<Void> cb) {
        this.inviteToMeet(invitees.getUserIds(),
                invitees.getContactIds(),
                invitees.getEmails(),
                invitees.getNonOrgEmails(),
                invitees.getExternalIds(),
                invitees.getGroups(),
                message,
                cb);
    }

    public void notifySaveMeetFilesResult(boolean success) {
        Log.i(TAG, "notifySaveMeetFilesHandler: result={}", success);
        if (getMeetSession() != null) {
            final MeetSettingsInteractor cobrowse = getMeetSession().getSessionSettings();
            if (cobrowse != null) {
                cobrowse.notifySaveFilesResult(success);
            }
        }
    }

    /**
     * Saves the current speaker and mute values before forcing both to false. Calling this twice
     * without resumeAudioSettings() in between saves the already-forced false values over the
     * first saved pair.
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

    public void inviteToMeet(List<String> myUserIds,
                             List<String> contactIds,
                             List<String> addressEmails,
                             List<String> nonOrgEmails,
                             List<String> externalIds,
                             Map<String, List<String>> groups,
                             String meetingMsg,
                             MeetCallback<Void> callback) {
        logWithTag(TAG, "inviteToMeet()");
        // With no session this returns without calling the callback, and nothing is recorded in
        // inviteeGroups.
        if (getMeetSession() == null) {
            Log.w(TAG, "Invite to meet failed for session provider is null!");
            return;
        }

        if (nonOrgEmails != null && !nonOrgEmails.isEmpty()) {
            // Non-org emails go under KEY_NO_ORG, so a group passed with that same key replaces
            // them. Entries build up across calls until cleanup() clears them.
            inviteeGroups.put(KEY_NO_ORG, nonOrgEmails);
        }
        if (groups != null && !groups.isEmpty()) {
            inviteeGroups.putAll(groups);
        }

        getMeetSession().updateSessionParams(myUserIds, contactIds, addressEmails, nonOrgEmails, externalIds, groups, meetingMsg, callback);
    }

    public void showConnecting() {
        UiUtils.showLoading(AppResources.getAppContext(), AppResources.getString(R.string.Connecting));
    }

    public boolean isMeetEnabled() {
        return AppConfig.isMeetFeatureOn();
    }

    public void onVideoDisconnected(MeetError error) {
        Log.e(TAG, "VideoDisconnected and error is " + error);
        videoSession = null;
        videoStatus = VideoStatus.VideoStatusLeft;
        if (ChatManager.getInstance() != null) {
            // ChatManager is told about the disconnect only when an instance exists.
            ChatManager.getInstance().handleVideoDisconnected();
        }
        videoConnected = false;
        MeetEventBus.VideoStatusEvent leftEvent = new MeetEventBus.VideoStatusEvent(1033);
        leftEvent.joined = Boolean.FALSE;
        MeetEventBus.post(leftEvent);
        // Only error code 1286 shows the network toast. State is reset and the 1033 event is
        // posted for any error, including null.
        if (error != null && error.getCode() == 1286) {
            UiUtils.showToast(AppResources.getAppContext(), R.string.Unable_To_Join_Video_Please_Check_Your_Network_Connectivity);
        }
    }

    public void resumeAudioSettings() {
        // Only a preceding suspend restores the saved values. Without one, both settings are set
        // to true.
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

    /**
     * With no session this reports false rather than failing.
     */
    public boolean isAttendee() {
        if (getMeetSession() == null) {
            Log.e(TAG, "isAttendee failed for session provider is null!");
            return false;
        }
        return getMeetSession().isAttendee();
    }

    public void startAudioCallWithUser(String username, User user, AudioCall.CallOptions options,
                                       ApiCallback<CallSession> callback) {
        Log.i(TAG, "startAudioCall");
        prepareAudioCall(callback);
        // The first argument is always null on this path.
        audioCall.start(null,user,username,options, callback);
    }

    public void endFilePresenting(final MeetCallback<Void> callback) {
        logWithTag(TAG, "endFilePresenting()");
        // No session fails with 274. A missing provider is handled separately below as success.
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.create(274));
            }
            return;
        }

        // Without a file share provider there is nothing to end, so the caller is told it
        // completed.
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
                // Code 260 counts as success here: the presenter is dropped and the caller gets
                // onCompleted, not onFailed.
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

    /**
     * With no session this reports false.
     */
    public boolean isPresentingAudio() {
        if (getMeetSession() == null) {
            return false;
        }
        return getMeetSession().isComponentStarted(MeetComponent.Feature.Audio);
    }
}
