package com.belrazo.binder.ui.meet;

import android.content.Intent;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.os.Build;
import android.os.PowerManager;
import android.text.TextUtils;
import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.common.MeetStateHelper;
import com.belrazo.binder.theme.BrandingManager;
import com.belrazo.binder.model.entity.MeetDialInNumber;
import com.belrazo.binder.model.entity.Tag;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.ui.app.AppResources;
import com.belrazo.binder.ui.call.AudioCallHandler;
import com.belrazo.binder.ui.call.impl.AudioCallHandlerImpl;
import com.belrazo.binder.ui.common.Foreground;
import com.belrazo.binder.ui.meet.video.main.MainVideoView;
import com.belrazo.binder.ui.meet.video.thumbs.MXVideoThumbsContainerView;
import com.belrazo.binder.ui.util.CommonHelper;
import com.belrazo.binder.ui.util.PathUtil;
import com.belrazo.binder.ui.util.ShareUtils;
import com.belrazo.binder.ui.util.StringHelper;
import com.belrazo.core.bluetooth.CoreClient;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.AudioProvider;
import com.belrazo.meetsdk.ChatMember;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.MeetProvider;
import com.belrazo.meetsdk.MeetRosterManager;
import com.belrazo.meetsdk.VideoProvider;
import com.belrazo.meetsdk.error.MeetErrorCodes;
import com.belrazo.meetsdk.session.MeetSessionImpl2;
import com.belrazo.meetsdk.share.FilePresentingProvider;
import com.belrazo.meetsdk.voip.VoipAudioProvider;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.ActionListenerManager;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.impl.MeetSessionControllerImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the per-meet providers for audio, chat, co-browse and file share. Each join method fails
 * when no session exists and treats an existing provider as already joined.
 */
public class LiveMeetManager implements Foreground.Listener, SensorEventListener {
    private AudioCallHandler audioCall;
    private PowerManager powerManager;
    private boolean audioPending;
    private boolean videoPending;
    private boolean chatPending;
    private MeetProvider chatSession;
    private FilePresentingProvider fileShareProvider;
    private VoipAudioProvider audioProvider;
    private CoreClient audioCall2;
    private AudioProvider coBrowseSession;
    private boolean screenSharePending;
    private boolean meetEnding;
    private MeetStateHelper.Listener meetStateListener;
    private MainVideoView videoMainView;
    private List<Tag> tags;
    private boolean meetEnded = false;
    /**
     * "audio" is the AUDIO_SERVICE name, so the cast to AudioManager holds.
     */
    private AudioManager audioManager = (AudioManager) AppResources.getAppContext().getSystemService("audio");
    private HashMap<String, MeetRosterManager.MeetRoster> memberMap = new HashMap<>();
    private Object lock = new Object();
    private AtomicInteger pendingCount = new AtomicInteger(0);
    /**
     * The thumbnail mode starts collapsed and is reapplied to the main video view on return to
     * foreground.
     */
    private MXVideoThumbsContainerView.ThumbsMode thumbsMode = MXVideoThumbsContainerView.ThumbsMode.COLLAPSED_MODE;
    /**
     * An error during co-browse stops file presenting with that error.
     */
    private final AudioProvider.EventListener coBrowseListener = new AudioProvider.EventListener() {
        @Override
        public void onError(MeetError error) {
            stopFilePresenting(error);
        }
    };
    /**
     * Stays 0 until a join time is recorded.
     */
    private long joinTimestamp = 0L;

    public interface AudioJoinCallback {
        void onJoined();
        void onJoinFailed(MeetError error);
    }

    public interface MeetJoinCallback {
        void onError(int code, String message);

        void onSuccess(String result);

        void onStateChanged(HostState state);
    }

    public enum HostState {
        WAITING,
        HOST_NOT_AVAILABLE,
        HOST_JOINED
    }

    public interface MeetStartCallback {
        void onSuccess(String result);

        void onError(int code, String message);
    }

    public void joinAudio(boolean isMuted, boolean speakOn, final AudioJoinCallback callback) {
        logFormatted("LiveMeetManager", "joinAudioWithVoip(), isMuted={}, speakOn={}", isMuted, speakOn);
        if (null == getMeetSession()) {
            Log.e("LiveMeetManager", "Not in session, joinAudio failed!");
            if (null != callback) {
                callback.onJoinFailed(MeetErrorCodes.createError(1));
            }
            return;
        }

        // An existing voip provider counts as success, so callers go on as if the join had just
        // finished.
        if (null != getAudioProvider()) {
            Log.e("LiveMeetManager", "Already joined voip, join voip failed!");
            if (null != callback){
                callback.onJoined();
            }
            return;
        }

        Log.i("LiveMeetManager", "joinAudio");
        try {
            getMeetSession().joinAudio(isMuted, new MeetRosterManager.RosterListener() {

                @Override
                public void onRostersUpdated(MeetRosterManager manager, List<MeetRosterManager.MeetRoster> rosterList) {
                    if (rosterList == null){
                        return;
                    }

                    for (MeetRosterManager.MeetRoster roster : rosterList) {
                        // Rosters are keyed by participant id, so a later update for the same
                        // participant replaces the earlier entry.
                        memberMap.put(roster.participant.getParticipantId(), roster);
                    }
                    // An empty roster list still updates nothing and posts no event.
                    if (!rosterList.isEmpty()) {
                        MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1797);
                        eventHandler.setItems(rosterList);
                        MeetEventBus.post(eventHandler);
                    }
                }

                @Override
                public void onAudioJoined(MeetRosterManager manager) {
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1794);
                    MeetEventBus.post(eventHandler);
                }

                @Override
                public void onAudioLeft(MeetRosterManager manager, MeetError error) {
                    Log.e("LiveMeetManager", "onAudioLeft and error is " + error);
                    // Clearing the provider on leave lets a later joinAudio get past the "already
                    // joined" check and join again.
                    audioProvider = null;
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1795);
                    eventHandler.payload = error;
                    MeetEventBus.post(eventHandler);
                }

                @Override
                public void onSpeakersChanged(MeetRosterManager manager, List<MeetParticipant> speakingList) {
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1802);
                    eventHandler.setItems(speakingList);
                    MeetEventBus.post(eventHandler);

                    // The speakers event is always posted. Only the speaking toast is suppressed
                    // during a call.
                    if (isInCall()) {
                        return;
                    }

                    showSpeakingToast(speakingList);

                }

                @Override
                public void onSpeakersCleared(MeetRosterManager manager) {
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1800);
                    MeetEventBus.post(eventHandler);
                }
            }, new MeetCallback<MeetRosterManager>() {
                @Override
                public void onCompleted(MeetRosterManager manager) {
                    logWithTag("LiveMeetManager", "joinAudioWithVoip() onCompleted");
                    resetAudioFlag();
                    // The provider is stored only here, on completion. Until then the "already
                    // joined" check above does not see an audio join that is still in progress.
                    audioProvider = (VoipAudioProvider) manager;
                    MeetEventBus.MeetEventHandler eventHandler = new MeetEventBus.MeetEventHandler(1794);
                    MeetEventBus.post(eventHandler);

                    MeetSessionControllerImpl meetSessionControllerImpl =
                            (MeetSessionControllerImpl) ActionListenerManager.getInstance().
                                    getObject(getMeetId(), "MeetSessionController");

                    // Any earlier CoreClient is released before it is replaced, so at most one
                    // client is held per join.
                    if (null != audioCall2) {
                        audioCall2.release();
                    }
                    audioCall2 = new CoreClient(AppResources.getAppContext(), true,
                            CommonHelper.hasTelephonyFeature(AppResources.getAppContext()));
                    // Proximity sensing is on by default when no session controller is registered
                    // for this meet id. It is off only when the controller's config disables it.
                    if (meetSessionControllerImpl == null ||
                            meetSessionControllerImpl.getMeetSessionConfig().isProximityMonitoringEnabled()) {
                        audioCall2.setSensorListener(LiveMeetManager.this);
                    }
                    audioCall2.setScoStateListener(new CoreClient.ScoStateListener() {
                        @Override
                        public void onStateUpdated(int state) {
                            logDebug("SCO Audio state updated: " + state);
                        }
                    });
                    audioCall2.setSpeakerOn(speakOn);
                    // With the speaker off, audio routing is also disabled on the new client.
                    if (!speakOn) {
                        audioCall2.setAudioRouteEnabled(false);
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
        // The path is validated before the session, so an invalid path fails with 772 even when no
        // session exists.
        if (PathUtil.isInvalid(filePath)) {
            if (null != callback) {
                callback.onFailed(MeetErrorCodes.createError(772));
            }
            return;
        }

        if (null == getMeetSession()) {
            if (null != callback) {
                callback.onFailed(MeetErrorCodes.createError(274));
            }
            return;
        }
        // File share is joined on demand, and the file is shared only after that join succeeds.
        if (null == getFileShareProvider()) {
            startFileShare(new MeetCallback<Void>() {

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
                            + error.getErrorCode() + ", error message is " + error.getErrorMessage());
                }
            });
        } else {
            shareWithFilePath(filePath, callback);
        }
    }

    @Override
    public void onBecameForeground2() {
        Log.d("LiveMeetManager", "onBecameForeground: ");
        logWithTag("LiveMeetManager", "onBecameForeground()");
        // Video is rejoined on return to foreground only when muted or screen sharing was flagged,
        // and only without a whiteboard provider. In that case video is started directly
        // elsewhere.
        if ((isMuted() || isScreenShareFlag()) && !hasWhiteBoardProvider()) {
            joinVideo2(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    if (isScreenShareFlag()) {
                        if (null != getMeetSettings()) {
                            startMyVideo(getMeetSettings(), new MeetCallback<Void>() {
                                @Override
                                public void onCompleted(Void aVoid) {

                                }

                                @Override
                                public void onFailed(MeetError error) {
                                    Log.e("LiveMeetManager", "Reopen camera failed after switching from background");
                                }
                            });
                            // The flag is cleared only when settings exist and the camera restart
                            // was attempted. Otherwise it stays set, so the next return to
                            // foreground tries again.
                            setScreenShareFlag(false);
                        }
                    }
                    // Restores the thumbnail layout saved in thumbsMode after video is rejoined.
                    if (null != videoMainView) {
                        videoMainView.setViewMode(thumbsMode);
                    }
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "joinVideo() after switching back from background, errorCode={}, errorMessage={}", error.getErrorCode(), error.getErrorMessage());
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
        // An empty string, not null, stands for "no session". The controller lookup in joinAudio
        // uses this value as its key.
        if (getMeetSession() == null) {
            return "";
        }
        return getMeetSession().getSessionKey();
    }

    /**
     * Get Meet object with meet session id
     *
     * @param callback - callback
     */
    public void getMeet(final Callback<Meet> callback) {
        // Having no session is not an error here: the callback completes with null.
        if (getMeetSession() == null) {
            if (callback != null) {
                callback.onCompleted(null);
            }
            return;
        }
        final String meetSessionKey = getMeetSession().getSessionKey();
        Log.i("LiveMeetManager", "getMeetObj: meetId={}", meetSessionKey);

        // A linked client builds the Meet from the session binder at once. Otherwise an anonymous
        // user is fetched first, and that fetch is skipped when there is no callback.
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

    public void joinChat2() {
        logWithTag("LiveMeetManager", "joinChat()");
        if (null == getMeetSession()) {
            Log.e("LiveMeetManager", "Session not joined and join chat failed!");
            return;
        }
        // No callback is taken, so a missing session, an existing chat or a join failure is only
        // logged.
        if (null != chatSession) {
            Log.e("LiveMeetManager", "Already joined chat and join chat failed!");
            return;
        }
        try {
            getMeetSession().joinChat(new MeetProvider.ChatListener() {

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
                    // The chat session is stored only on success, so a failed join leaves the
                    // "already joined" check open for a retry.
                    chatSession = provider;
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "Join chat failed and error code is " + error.getErrorCode()
                            + ", error message is " + error.getErrorMessage());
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
    public void setHostTo2(MeetParticipant participant) {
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
    public void stopMeetService2() {
        Log.i("LiveMeetManager", "stopMeetService()");
        // Ending goes through MeetService via the END_MEET action, so the meet ends when the
        // service handles the intent, not when this method returns.
        Intent intent = new Intent(AppResources.getAppContext(), MeetService.class);
        intent.setAction("belrazo.intent.action.END_MEET");
        AppResources.getAppContext().startService(intent);
    }

    /**
     * Get join Live Meet timestamp.
     */
    public long getJoinTimestamp() {
        return joinTimestamp;
    }

    /**
     * Join CoBrowse
     */
    public void joinCoBrowse2(final MeetCallback<Void> callback) {
        logWithTag("LiveMeetManager", "joinCoBrowse");
        final MeetSessionImpl2 meetSession = getMeetSession();
        if (null == meetSession) {
            Log.i("LiveMeetManager", "join co-browse failed, not in session!");
            if (null != callback) {
                callback.onFailed(MeetErrorCodes.createError(274));
            }
            return;
        }

        // An existing co-browse session is reported to the caller as success.
        if (null != coBrowseSession) {
            Log.i("LiveMeetManager", "join co-browse failed, already in co-browse!");
            if (null != callback) {
                callback.onCompleted(null);
            }
            return;
        }

        try {
            Log.i("LiveMeetManager", "join co-browse...");
            // The co-browse config is built from this meet's share link and the branding color.
            meetSession.joinCoBrowse(AudioProvider.CoBrowseConfig.create(ShareUtils.getMeetLink(LiveMeetManager.getInstance().getMeetInfo()),
                    BrandingManager.getInstance().getBrandingColor2()), coBrowseListener, new MeetCallback<AudioProvider>() {
                @Override
                public void onCompleted(AudioProvider provider) {
                    Log.d("LiveMeetManager", "join co-browse successfully!");
                    logWithTag("LiveMeetManager", "joinCoBrowse() onCompleted");
                    // The caller's onCompleted runs before setFilePresenter stores the provider,
                    // so work done inside that callback happens before the presenter is set.
                    if (null != callback) {
                        callback.onCompleted(null);
                    }
                    setFilePresenter(provider);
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
    public void stopScreenShareService2() {
        Log.d("LiveMeetManager", "stopScreenShareService()");
        // The screen share service is stopped only on Android 10 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final Intent intent = new Intent(AppResources.getAppContext(), ScreenShareService.class);
            AppResources.getAppContext().stopService(intent);
        }
    }

    /**
     * Without a session the tone is dropped with only a warning.
     */
    public void sendDtmf(char c) {
        if (getMeetSession() != null) {
            getMeetSession().sendDtmfCode(c);
        } else {
            Log.w("LiveMeetManager", "sendDtmfCode: session provider is invalid");
        }
    }

    public void turnOnMyVideo2(final int cameraId, final MeetCallback<Void> resultCallback) {
        // -1 marks no camera and is rejected with error code 2 before any index lookup.
        if (cameraId == -1) {
            logDebug("<cameraId> invalid!");
            if (resultCallback != null) {
                resultCallback.onFailed(new MeetError() {
                    @Override
                    public String getErrorMessage() {
                        return "<cameraId> invalid!";
                    }

                    @Override
                    public int getErrorCode() {
                        return 2;
                    }
                });
            }
            return;
        }

        // With a whiteboard provider, the camera starts directly. Otherwise video must be joined
        // first, and a join failure goes to the caller's callback.
        if (hasWhiteBoardProvider()) {
            // cameraId is used as an ordinal into MeetEventSink.values(), so it must lie within
            // that array's range. A null resultCallback is swapped for one that only logs.
            startMyVideo(VideoProvider.MeetEventSink.values()[cameraId], resultCallback == null ? new MeetCallback<Void>() {

                @Override
                public void onCompleted(Void v) {
                    Log.i("LiveMeetManager", "turnOnMyVideo(), success");
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "turnOnMyVideo(), code={}, message={}", error.getErrorCode(), error.getErrorMessage());
                }
            } : resultCallback);
        } else {
            // Holds the caller's callback so a join failure can be reported even though
            // startMyVideo gets a logging fallback.
            MeetCallback<Void> callback = resultCallback;
            joinVideo2(new MeetCallback<Void>() {
                @Override
                public void onCompleted(Void aVoid) {
                    startMyVideo(VideoProvider.MeetEventSink.values()[cameraId], resultCallback == null ? new MeetCallback<Void>() {

                        @Override
                        public void onCompleted(Void v) {
                            Log.i("LiveMeetManager", "turnOnMyVideo(), success");
                        }

                        @Override
                        public void onFailed(MeetError error) {
                            Log.e("LiveMeetManager", "turnOnMyVideo(), code={}, message={}", error.getErrorCode(), error.getErrorMessage());
                        }
                    } : resultCallback);
                }

                @Override
                public void onFailed(MeetError error) {
                    Log.e("LiveMeetManager", "joinVideo(), errorCode={}, errorMessage={}", error.getErrorCode(), error.getErrorMessage());
                    if (callback != null) {
                        callback.onFailed(error);
                    }
                }
            });
        }
    }

    public void joinAudioCall(Meet meet, ApiCallback<CallSession> callback) {
        Log.i("LiveMeetManager", "joinAudioCall");
        // The audio call handler is created on first use and reused for later calls.
        if (null == audioCall) {
            audioCall = new AudioCallHandlerImpl();
        }
        audioCall.joinCall(meet, callback);
    }

    public void getMeetTelConf2(String sessionKey, final Callback<List<MeetDialInNumber>> callback) {
        // An empty session key returns without calling the callback.
        if (TextUtils.isEmpty(sessionKey)) {
            Log.w("LiveMeetManager", "getMeetTelConf(), <sessionKey> cannot be empty!");
            return;
        }

        final BinderSdk client = AccountProvider.getBinderSdk();
        if (client != null) {
            ApiRequest request = new ApiRequest("READ_ORG_TELEPHONY_DOMAIN");
            // Each request gets a fresh random id.
            request.setRequestId(UUID.randomUUID().toString());
            Log.i("LiveMeetManager", "getMeetTelConf(), req={}", request);
            client.sendRequest(request, new BinderSdk.ResultCallback() {
                @Override
                public void onResponse(JsonResponse response, String clientSn) {
                    Log.i("LiveMeetManager", "getMeetTelConf(), response={}", response);
                    // Only a non-success response reaches onError. A success with no data, an
                    // empty "telephone_conf" or unparsable JSON completes with null. An empty
                    // "numbers" array completes with an empty list.
                    if (response.getType() == JsonResponse.ResponseCode.SUCCESS) {
                        JsonData data = response.getData();
                        if (null != data) {
                            String meetConfStr = data.getString("telephone_conf");
                            if (!StringHelper.isEmpty(meetConfStr)) {
                                try {
                                    JSONObject meetConfJson = new JSONObject(meetConfStr);
                                    List<MeetDialInNumber> meetDialInNumbers = new ArrayList<>();
                                    JSONArray numbersJsonArray = (JSONArray) meetConfJson.opt("numbers");
                                    // Each entry of "numbers" must carry a "number" string, or
                                    // getString throws and the whole list is dropped for a null
                                    // result. "is_default" falls back to false and "location" to
                                    // an empty string. For example,
                                    // {"numbers":[{"number":"123","location":"A"}]} gives one
                                    // non-default entry.
                                    for (int i = 0; i < numbersJsonArray.length(); i++) {
                                        MeetDialInNumber number = new MeetDialInNumber();
                                        JSONObject numberJso = numbersJsonArray.optJSONObject(i);
                                        number.setDefault(numberJso.optBoolean("is_default"));
                                        number.setLocation(numberJso.optString("location"));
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
                            callback.onError(response.getErrorCode(), response.getErrorMessage());
                        }
                    }
                }
            });
        } else {
            Log.e("LiveMeetManager", "Binder SDK is not ");
        }
    }

}
