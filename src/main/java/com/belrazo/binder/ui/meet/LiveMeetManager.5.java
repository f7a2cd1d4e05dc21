package com.belrazo.binder.ui.meet;
import android.app.Application;
import android.content.Context;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.Uri;
import android.os.PowerManager;
import android.text.TextUtils;
import com.belrazo.binder.common.video.VideoFiles;
import com.belrazo.binder.config.MeetConfig;
import com.belrazo.binder.model.entity.AccountEntity;
import com.belrazo.binder.model.entity.BinderItem;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.AccountInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MeetSettingsInteractor;
import com.belrazo.binder.model.vo.FileInfo;
import com.belrazo.binder.sdk.BinderApp;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.common.SharedPrefs;
import com.belrazo.binder.ui.meet.floating.FloatingMeetManager;
import com.belrazo.binder.ui.meet.video.main.VideoMainView;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.CurrentSession;
import com.belrazo.core.bluetooth.CoreClient;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetComponent;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetEvents;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.MeetVideo;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.event.MeetEventHandler;
import com.belrazo.meetsdk.roster.MeetRoster;
import com.belrazo.meetsdk.session.SessionProvider;
import com.belrazo.meetsdk.share.FilePresentingProvider;
import com.belrazo.meetsdk.video.VideoSession;
import com.belrazo.util.Log;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

public class LiveMeetManager implements Foreground.Listener, SensorEventListener {
    private boolean speakerOn;
    private boolean audioMuted;
    SessionProvider meetSession;
    private boolean sensorRegistered;
    private PowerManager powerManager;

    private VideoMainView videoMainView;
    private boolean floatingShown;

    private MeetEvents.MeetEventSink cameraFacing;

    private VideoStatus videoStatus = VideoStatus.VideoStatusUnspecified;

    private MeetConfig.MeetOptions callSettings;
    private AudioManager audioManager = (AudioManager) AppResources.getAppContext().getSystemService(Context.AUDIO_SERVICE);

    private HashMap<String, MeetRoster> memberMap = new HashMap<String, MeetRoster>();

    /**
     * Guards reads of meetSession in getHostRoster.
     */
    private Object lock = new Object();

    /**
     * Counter cleared by resetRetryCount.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);
    private MeetProvider chatSession;
    private FilePresentingProvider filePresenter;
    private VideoSession callManager;
    private MeetEventHandler audioProvider;
    private CoreClient contentProvider;
    private AudioProvider coBrowseSession;
    private boolean sharingActive;
    private boolean fileSharing = false;
    private boolean endingMeet = false;

    /**
     * Remembers the thumbnail view mode across backgrounding, and starts collapsed.
     */
    private MXVideoThumbsContainerView.ViewMode thumbsMode = MXVideoThumbsContainerView.ViewMode.COLLAPSED_MODE;
    Application application;

    /**
     * Returns null when there is no video provider.
     */
    public MeetEvents.MeetEventSink getScreenShareInfo() {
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
     * Status of the video call.
     */
    private enum VideoStatus {
        VideoStatusUnspecified,
        VideoStatusJoining,
        VideoStatusJoined,
        VideoStatusLeaving,
        VideoStatusLeft
    }


    public interface MeetStatusListener {
        void onError(int errorCode, String errorMessage);

        void onHostStateChanged(HostStatus hostStatus);

        void onHostAvailable(String hostID);
    }

    /**
     * Sets the counter back to zero. Calling it when it is already zero has no effect.
     */
    public void resetRetryCount() {
        pendingCount.set(0);
    }

    /**
     * Every share entry point follows the same order. Error 274 is returned when there is no meet
     * session. If no file presenter exists yet, file share is joined first and the share runs only
     * in that join's onCompleted. A join failure is passed to the caller's callback unchanged. The
     * callback may be null throughout.
     */
    public void startShareBinderFiles(final String fileIDs, final List<FileEntity> entities, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareBinderFiles");

        final SessionProvider m = getMeetSession();
        if (m == null) {
            Log.e("LiveMeetManager", "startShareBinderFiles sessionProvider is invalid");
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        // The share is not attempted after a failed join, so the caller gets either the join error
        // or the share result, never both.
        if (p == null) {
            startFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share binder files, join file share successfully!");
                    doShareBinderFiles(fileIDs, entities, callback);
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
            doShareBinderFiles(fileIDs, entities, callback);
        }

    }

    public MeetProvider getMediaProvider() {
        return chatSession;
    }

    /**
     * The result comes from the session's isSharingEnabled. It is false when there is no session.
     */
    public boolean isMuted() {
        SessionProvider m = getMeetSession();
        if (m == null) {
            return false;
        }

        return m.isSharingEnabled();
    }

    /**
     * Does nothing when callSettings is null.
     */
    public void resetVideoOnFlag() {
        if (callSettings != null) {
            Log.i("LiveMeetManager", "reset 'video on' flag.");
            callSettings.videoOn = false;
        }
    }

    public void shareExistedFiles(final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareExistedFiles");

        SessionProvider m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }


        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            startFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share existed files, join file share successfully!");
                    doShareExistedFiles(callback);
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
            doShareExistedFiles(callback);
        }
    }

    public AudioProvider getFilesProvider() {
        return coBrowseSession;
    }

    /**
     * False when there is no session.
     */
    public boolean isVideoOn() {
        SessionProvider m = getMeetSession();
        if (m == null) {
            return false;
        }

        return m.isVideoOn();
    }

    /**
     * Restores the audio state that saveAndLeaveVoip stored. Both saved keys are read and then
     * removed before any check, so a saved state is used at most once. A mismatched session or a
     * user already in audio still discards it.
     */
    public void restoreVoip() {

        boolean mute = SharedPrefs.getBoolean("KEY_MEET_SAVED_MUTE_STATUS", false);
        String sessionId = SharedPrefs.getString("KEY_MEET_SAVED_SESSION_ID", "");
        // remove after restore.
        SharedPrefs.remove("KEY_MEET_SAVED_MUTE_STATUS");
        SharedPrefs.remove("KEY_MEET_SAVED_SESSION_ID");

        SessionProvider m = getMeetSession();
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
                            // Audio mode is set back to MODE_NORMAL before joinAudio, so the join
                            // starts from the normal mode. The saved mute flag is passed through,
                            // so a user who left muted comes back muted.
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            joinAudio(mute, true, null);
                        }
                    }
                }
            }
        }
    }

    public void startShareGeoLocation(final String label, final String address, final long latitude, final long longitude,
                                      final String note, final Map<String, String> extras, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareGeoLocation");

        SessionProvider m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            startFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share geo location, join file share successfully!");
                    doShareGeoLocation(label, address, latitude, longitude, note, extras, callback);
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
            doShareGeoLocation(label, address, latitude, longitude, note, extras, callback);
        }
    }

    public FilePresentingProvider getFileShareProvider() {
        return filePresenter;
    }

    public boolean isFileSharing() {
        return fileSharing;
    }

    /**
     * Looks up a meet's binder for the account whose user id matches userId. An unknown user gets
     * error 404 "account not found" and no request is sent.
     */
    public void retrieveMeetBinder(final String userId,
                                   final String meetKey,
                                   final Callback<BinderItem> callback) {

        final String LOG = "LiveMeetManager";

        AccountInteractor ai = new AccountInteractor();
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
        // Each query carries a fresh random request id.
        r.setRequestId(UUID.randomUUID().toString());
        // account_id and meet_key are put in the request only when non-empty. An empty meetKey
        // sends the request without that field.
        if (!TextUtils.isEmpty(currentAccount.getAccountId())) {
            r.putData("account_id", currentAccount.getAccountId());
        }

        if (!TextUtils.isEmpty(meetKey)) {
            r.putData("meet_key", meetKey);
        }

        BinderSdk sdk = BinderApp.getSdk();
        if (sdk != null) {
            sdk.execute(r, new BinderSdk.ResultCallback() {
                @Override
                public void onComplete(JsonResponse response, String token) {

                    if (response.isSuccess()) {
                        BinderItem binder = null;
                        // A successful response with no data still completes, with a null binder,
                        // so callers must handle null.
                        if (response.getData() != null) {
                            binder = new BinderItem(response.getData().getString("board_id"));

                            String status = response.getData().getString("meet_status");
                            Log.d(LOG, "retrieveMeetBinder: status={}", status);
                            // Only the exact status "MEET_ENDED" marks the binder as ended. Any
                            // other or missing status leaves it unmarked.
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

    public void startShareUrlFile(final String name, final String link, final MeetCallback<Void> c) {

        String I = "startShareUrlFile";
        Log.d("LiveMeetManager", I);
        SessionProvider m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            startFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share url files, join file share successfully!");
                    doShareUrlFile(name, link, c);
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
            doShareUrlFile(name, link, c);
        }

    }

    /**
     * Reads meetSession under lock so the check and the use see the same value. Returns null when
     * there is no session. The result is cast to MeetRecording, so a roster of another type throws
     * ClassCastException.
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

    /**
     * With video on but no screen-share provider, this reports false even if the ScreenShare
     * component is marked started. Otherwise the session's component state decides.
     */
    public boolean isScreenSharingStarted() {
        SessionProvider m = getMeetSession();
        if (m == null) {
            return false;
        }

        if (isVideoOn() && getScreenShareProvider() == null) {
            Log.d("LiveMeetManager", "isScreenSharingStarted, false as ScreenShareProvider does not exist");
            return false;
        }
        return m.isComponentStarted(MeetComponent.MeetFeature.ScreenShare);
    }

    /**
     * Always joins with the third doJoinVoip flag set to false.
     */
    public void joinVoip(String binderId, boolean audio, Callback<UserBinder> j) {

        doJoinVoip(binderId, audio, false, j);
    }

    public void shareVideoBinderFile(VideoFiles.VideoBinderFile videoFile, final MeetCallback<Void> callback) {
        // An empty path fails with error 772 before the session is even looked up. Validation
        // errors therefore take precedence over error 274.
        if (CurrentSession.isNullOrEmpty(videoFile.getPath())) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.getError(772));
            }
            return;
        }

        // Final copy so the asynchronous join callback can share the same file.
        final VideoFiles.VideoBinderFile r = videoFile;
        SessionProvider m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {
            startFileShare(new MeetCallback<Void>() {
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
     * Checks are evaluated left to right and stop at the first true, so later checks may not run.
     */
    public boolean isAnySharingActive() {
        return isFileSharingStarted() || isScreenSharingStarted() || isCoBrowsing();
    }

    public void startShareVideoFile(final String path, final String vid, final MeetCallback<Void> c) {
        final String I = "startShareVideoFile";
        Log.d("LiveMeetManager", I);

        // The path is checked with isNullOrBlank here, while shareVideoBinderFile uses
        // isNullOrEmpty.
        if (CurrentSession.isNullOrBlank(path)) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.getError(772));
            }
            return;
        }

        SessionProvider m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            startFileShare(new MeetCallback<Void>() {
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
     * True whenever callManager is set, regardless of any other state.
     */
    public boolean hasWhiteBoardProvider() {
        VideoSession v = callManager;
        return v != null;
    }

    /**
     * Counterpart of restoreVoip, and the key names must stay identical in both. State is saved
     * only when there is a session id and the user is in audio. Otherwise nothing is written and
     * audio is not left.
     */
    public void saveAndLeaveVoip() {
        if (getMeetSession() != null && getMeetSession().getSessionId() != null) {
            MeetParticipant i = getMeetSession().getMyself();
            if (i != null) {
                Log.i("LiveMeetManager", "saveAndLeaveVoip: myself={}", i);
                // only for in VoIP.
                if (i.getAudioState() != MeetParticipant.AudioState.None) {
                    // True only for AudioState.Mute. Any other non-None audio state is saved as
                    // unmuted.
                    boolean userMuted = (i.getAudioState() == MeetParticipant.AudioState.Mute);
                    // save user mute status when exit voip, so that we can restore it when "Resume Meet".
                    SharedPrefs.putBoolean("KEY_MEET_SAVED_MUTE_STATUS", userMuted);
                    // The session id is stored next to the mute flag so that restoreVoip can
                    // refuse to apply it to a different session.
                    SharedPrefs.putString("KEY_MEET_SAVED_SESSION_ID", getMeetSession().getSessionId());
                    leaveAudio(null);
                }
            }
        }
    }

    public void startShareWebNote(final String name, final String url, final MeetCallback<Void> c) {
        String I = "startShareWebNote";
        Log.d("LiveMeetManager", I);

        // A web note needs a non-blank name. The url is not checked here.
        if (CurrentSession.isNullOrBlank(name)) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.getError(772));
            }
            return;
        }

        SessionProvider m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            startFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share web note, join file share successfully!");
                    doShareWebNote(name, url, c);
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
            doShareWebNote(name, url, c);
        }
    }

    public boolean isVideoJoining() {
        return videoStatus == VideoStatus.VideoStatusJoining;
    }

    /**
     * Returns the endingMeet field.
     */
    public boolean isVideoFlagSet() {
        return endingMeet;
    }

    public void startShareWhiteBoard(String name, final MeetCallback<Void> c) {
        String I = "startShareWhiteBoard";
        Log.d("LiveMeetManager", I);
        SessionProvider m = getMeetSession();
        if (m == null) {
            if (c != null) {
                c.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            // Final copy of name for use inside the join callback.
            final String cn = name;
            startFileShare(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "Start share WhiteBoard, join file share successfully!");
                    // The screen size is read from application only once the join has completed,
                    // so it reflects the time of sharing, not the time of the request.
                    int[] w = CommonHelper.getScreenSize(application);
                    doShareWhiteBoard(w[0], w[1], cn, c);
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
            doShareWhiteBoard(w[0], w[1], name, c);
        }
    }

    public CoreClient getContentProvider() {
        return contentProvider;
    }

    public void shareFile(final Uri uri, final MeetCallback<Void> callback) {
        Log.d("LiveMeetManager", "startShareWithFile() uri=" + uri);

        // The uri is resolved to a FileInfo first, and an empty result fails with 772 before any
        // session check.
        if (CurrentSession.isEmpty(FileInfo.fromUri(AppResources.getAppContext(), uri))) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.getError(772));
            }
            return;
        }

        SessionProvider m = getMeetSession();
        if (m == null) {
            if (callback != null) {
                callback.onFailed(MeetErrorCodes.getError(274));
            }
            return;
        }

        FilePresentingProvider p = getFileShareProvider();
        if (p == null) {

            startFileShare(new MeetCallback<Void>() {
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
     * On backgrounding, the thumbnail view mode is kept first. Then, while callManager is still
     * set, the current screen-share sink and flag are recorded before leaveVideo runs. The
     * floating view is shown only for a meet that is in progress but not available.
     */
    @Override
    public void onBecameBackground() {

        Log.d("LiveMeetManager", "onBecameBackground: ");
        logWithTag("LiveMeetManager", "onBecameBackground()");


        if (videoMainView != null) {
            // save the view mode
            thumbsMode = videoMainView.getViewMode();
        }

        if (hasWhiteBoardProvider()) {
            if (isSharingActive()) {
                // getScreenShareInfo is read before leaveVideo so the sink comes from the video
                // provider as it stands while video is still joined.
                setMeetSettings(getScreenShareInfo());
                setScreenShareFlag(true);
            }
            leaveVideo();
        }

        if (isMeetInProgress() && !isMeetAvailable()) {
            Log.d("LiveMeetManager", "onBecameBackground showFloatView=");
            FloatingMeetManager.getInstance().show();
        }
    }

    /**
     * Returns an empty string when there is no session or no settings. Otherwise the title is
     * returned as the settings give it.
     */
    public String getSessionTitle() {

        if (getMeetSession() == null) {
            return "";
        }

        MeetSettingsInteractor s = getMeetSession().getSettings();
        if (s != null) {
            return s.getTitle();
        } else {
            return "";
        }

    }

}
