/*
 * Runs one user's side of a live meet against the server through the SDK. startMeet or joinMeet
 * sends the entry request, and on success enter records the meet's binder id and subscribe opens
 * two subscriptions: one on the binder's rosters list and one on the meet's events. Roster changes
 * update the rosters map and reach the RosterListener, while events reach the PresenterListener or
 * the InteractorListener. Commands such as leave, end and host or presenter changes go through
 * send with the binder id as their object, and the getters read binder properties from the SDK's
 * local data. cleanup ends both subscriptions and drops every listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.MeetRecording;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.meetsdk.LiveSession;
import com.belrazo.meetsdk.MeetParticipant;
import com.belrazo.meetsdk.session.MeetSessionCore;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The live session of a meet, kept on the meet's binder: the session values are properties of the
 * binder, each participant an item of its "rosters" list. Actions are requests to the server; the
 * roster list and the session's events come back through two subscriptions on the binder.
 */
public class MeetSettingsInteractorImpl implements MeetSettingsInteractor {

    /**
     * Tag for the local log lines written by postServerLog.
     */
    private static final String TAG = "MeetSettingsInteractor";

    /**
     * Set by init; every request, subscription and property query goes through it, so init must
     * come first.
     */
    private BinderSdk sdk;
    private RosterListener rosterListener;
    private PresenterListener presenterListener;
    private InteractorListener interactorListener;
    private Listener listener;
    private Callback<Void> saveFilesListener;
    private Callback<Void> loadFilesListener;
    /**
     * Binder id of the meet, null until an entry request succeeds; it is the object id of every
     * later request and the key of every property query, and cleanup leaves it set.
     */
    private String boardId;
    /**
     * Request ids of the two open subscriptions, null when none is open; cleanup unsubscribes by
     * them.
     */
    private String rosterSubscribeId;
    private String eventSubscribeId;
    /**
     * Rosters keyed by roster id, in the order each id was first seen; this order fixes the order
     * of getParticipants and of the search in getMyself.
     */
    private final Map<String, MeetRecording> rosters = new LinkedHashMap<>();
    /**
     * Read only by joinMeet, so setGuest must run before joining for the guest details to be sent.
     */
    private String guestName;
    private String guestEmail;

    @Override
    public void init(BinderSdk sdk, RosterListener rosterListener, PresenterListener presenterListener) {
        this.sdk = sdk;
        this.rosterListener = rosterListener;
        this.presenterListener = presenterListener;
    }

    @Override
    public void setInteractorListener(InteractorListener listener) {
        interactorListener = listener;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void startMeet(MeetSessionCore.JoinParams params, Callback<String> callback) {
        // request sets the object id to boardId, which is still null before the first entry and
        // still the previous binder after an earlier meet.
        ApiRequest req = request("MEET_START");
        req.putData("topic", params.topic);
        req.putData("board_id", params.boardId);
        req.putData("meet_key", params.meetKey);
        req.putData("password", params.password);
        req.putData("with_audio", params.withAudio);
        req.putData("video_enabled", params.videoEnabled);
        req.putData("auto_recording", params.autoRecording);
        // is_call is true when the meet is either an audio call or a VoIP call; a meet that is
        // neither sends false.
        req.putData("is_call", params.isAudioCall || params.isVoipCall);
        // The personal room's binder id is sent only when a room is given; otherwise the field is
        // left out.
        if (params.personalRoom != null) {
            req.putData("personal_room_id", params.personalRoom.getBoardId());
        }
        enter(req, callback);
    }

    @Override
    public void joinMeet(String sessionId, String sessionKey, String password, String passcode, Callback<String> callback) {
        ApiRequest req = request("MEET_JOIN");
        req.putData("session_id", sessionId);
        req.putData("session_key", sessionKey);
        req.putData("password", password);
        req.putData("passcode", passcode);
        // Guest name and email are null unless setGuest ran first.
        req.putData("name", guestName);
        req.putData("email", guestEmail);
        enter(req, callback);
    }

    @Override
    public void setGuest(String name, String email) {
        guestName = name;
        guestEmail = email;
    }

    /**
     * On success the meet's binder is known: its rosters and events are subscribed, the caller
     * gets the session key, and then the key and the start are reported to the session.
     */
    private void enter(ApiRequest req, final Callback<String> callback) {
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                // Only a success or a finished failure is acted on; a response that is neither is
                // passed over.
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    // boardId must be set before subscribe, which uses it as the object id of both
                    // subscription requests.
                    boardId = data.getString("board_id");
                    String key = data.getString("session_key");
                    subscribe();
                    callback.onCompleted(key);
                    if (interactorListener != null) {
                        interactorListener.onSessionKeyReceived(key);
                        interactorListener.onSessionStarted();
                    }
                } else if (response.isFinished()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private void subscribe() {
        // The handler is registered under the new id before the request with that id is sent, so
        // responses to it have a handler from the start.
        rosterSubscribeId = UUID.randomUUID().toString();
        sdk.subscribe(rosterSubscribeId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                onRosters(response);
            }

            @Override
            public void onFailure(JsonResponse response, String id) {
                // Failures go to the same handler, which drops any response that is not a success.
                onRosters(response);
            }
        });
        ApiRequest rosterReq = new ApiRequest("RETRIEVE_LIST");
        rosterReq.setRequestId(rosterSubscribeId);
        rosterReq.setObjectId(boardId);
        rosterReq.putData("property", "rosters");
        rosterReq.setSubscribe(true);
        sdk.send(rosterReq);

        eventSubscribeId = UUID.randomUUID().toString();
        sdk.subscribe(eventSubscribeId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                onEvents(response);
            }

            @Override
            public void onFailure(JsonResponse response, String id) {
                onEvents(response);
            }
        });
        ApiRequest eventReq = new ApiRequest("SUBSCRIBE_MEET");
        eventReq.setRequestId(eventSubscribeId);
        eventReq.setObjectId(boardId);
        eventReq.setSubscribe(true);
        sdk.send(eventReq);
    }

    private void onRosters(JsonResponse response) {
        // A null response, a failure or a response without data is ignored, and the map stays as
        // it was.
        if (response == null || !response.isSuccess() || response.getData() == null) {
            return;
        }
        List<JsonData> items = response.getData().getObjectList("rosters");
        if (items == null) {
            return;
        }
        for (JsonData item : items) {
            String id = item.getString("id");
            String operation = item.getString("operation");
            // DELETE removes the roster and reports that it left only if it was known; deleting an
            // unknown id does nothing.
            if ("DELETE".equals(operation)) {
                MeetRecording roster = rosters.remove(id);
                if (roster != null && rosterListener != null) {
                    rosterListener.onRosterLeft(roster);
                }
            } else if (rosters.containsKey(id)) {
                if (rosterListener != null) {
                    rosterListener.onRosterUpdate(rosters.get(id));
                }
            } else {
                // A new id is always stored, but it is reported as entered only when the item
                // carries an operation, so items without one join the map silently.
                MeetRecording roster = new MeetRecording(sdk, boardId, id);
                rosters.put(id, roster);
                if (operation != null && rosterListener != null) {
                    rosterListener.onRosterEnter(roster);
                }
            }
        }
    }

    private void onEvents(JsonResponse response) {
        if (response == null || !response.isSuccess() || response.getData() == null) {
            return;
        }
        List<JsonData> events = response.getData().getObjectList("event");
        if (events == null) {
            return;
        }
        for (JsonData event : events) {
            String name = event.getString("name");
            // The listener is read once per event. HOST_CHANGED and PRESENTER_CHANGED need only
            // the presenter listener, every other event is skipped when no interactor listener is
            // set, and names that match no branch are ignored.
            InteractorListener l = interactorListener;
            if ("HOST_CHANGED".equals(name)) {
                if (presenterListener != null) {
                    presenterListener.onPresenterUpdated();
                }
            } else if ("PRESENTER_CHANGED".equals(name)) {
                if (presenterListener != null) {
                    presenterListener.onPresenterChanged();
                }
            } else if (l == null) {
                continue;
            } else if ("SESSION_UPDATED".equals(name)) {
                l.onSessionUpdated();
            } else if ("SESSION_ENDED".equals(name)) {
                l.onSessionEnded();
            } else if ("SESSION_EXPIRED".equals(name)) {
                l.onSessionExpired();
            } else if ("SESSION_TIME_ELAPSED".equals(name)) {
                l.onSessionTimeElapsed(event.getLong("elapsed"));
            } else if ("RECORDING_STATE_CHANGED".equals(name)) {
                l.onRecordStateChanged(event.getInt("state"));
            } else if ("COMPONENT_STARTED".equals(name)) {
                // valueOf needs the feature string to match a MeetFeature constant exactly; any
                // other value throws IllegalArgumentException and a missing one throws
                // NullPointerException, which leaves onEvents before the rest of the batch.
                l.onComponentStarted(LiveSession.MeetFeature.valueOf(event.getString("feature")));
            } else if ("COMPONENT_STOPPED".equals(name)) {
                l.onComponentStopped(LiveSession.MeetFeature.valueOf(event.getString("feature")));
            }
        }
    }

    @Override
    public void leaveMeet(Callback<Boolean> callback) {
        // Leave, end and reclaim carry nothing but the binder id, and the callback gets true on
        // success.
        send(request("MEET_LEAVE"), callback);
    }

    @Override
    public void endMeet(Callback<Boolean> callback) {
        send(request("MEET_END"), callback);
    }

    @Override
    public void reclaimHost(Callback<Boolean> callback) {
        send(request("MEET_RECLAIM_HOST"), callback);
    }

    @Override
    public void setHostTo(MeetParticipant participant, Callback<Boolean> callback) {
        ApiRequest req = request("MEET_SET_HOST");
        // The participant is named to the server by its participant id, sent as roster_id.
        req.putData("roster_id", participant.getParticipantId());
        send(req, callback);
    }

    @Override
    public void setPresenterTo(MeetParticipant participant, Callback<Boolean> callback) {
        ApiRequest req = request("MEET_SET_PRESENTER");
        req.putData("roster_id", participant.getParticipantId());
        send(req, callback);
    }

    @Override
    public void updateRosterStatus(MeetRecording roster, final Callback<Void> callback) {
        ApiRequest req = request("MEET_UPDATE_ROSTER");
        req.putData("roster_id", roster.getId());
        // The roster's current status property is what gets sent, so the new status must already
        // be set on the roster before this call.
        req.putData("status", roster.getIntProperty("status"));
        // With no callback, send is given null and ignores the response; otherwise the Boolean
        // result is turned into a Void completion.
        send(req, callback == null ? null : new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void updateSessionParams(List<String> userIds, List<String> contactIds, List<String> emails,
                                    List<String> nonOrgEmails, List<String> externalIds,
                                    Map<String, List<String>> groups, String message, final Callback<Void> callback) {
        ApiRequest req = request("MEET_INVITE");
        req.putData("user_ids", userIds);
        req.putData("contact_ids", contactIds);
        req.putData("emails", emails);
        req.putData("non_org_emails", nonOrgEmails);
        req.putData("external_ids", externalIds);
        req.putData("groups", groups);
        req.putData("message", message);
        // Unlike updateRosterStatus, a wrapper is always passed here, and the wrapper itself
        // checks the caller's callback for null.
        send(req, new Callback<Boolean>() {
            @Override
            public void onCompleted(Boolean result) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Reads the meet's invitation links: the invitation gets the view, picture and download URLs.
     */
    @Override
    public void sendInvitation(final InvitationInteractor invitation) {
        sdk.execute(request("MEET_GET_INVITATION"), new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                // On failure the invitation gets the server's error code and description instead
                // of links.
                if (response.isSuccess()) {
                    JsonData data = response.getData();
                    invitation.sendInvitation(data.getString("url"), data.getString("picture_url"), data.getString("download_url"));
                } else if (response.isFinished()) {
                    invitation.reportError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    @Override
    public void getRecordingUrl(final Callback<String> callback) {
        sdk.execute(request("MEET_READ_RECORDING_URL"), new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                if (response.isSuccess()) {
                    // A success without data yields a null URL rather than an error.
                    callback.onCompleted(response.getData() == null ? null : response.getData().getString("url"));
                } else if (response.isFinished()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Completes at once without sending any request; a null callback is allowed.
     */
    @Override
    public void save(Callback<Void> callback) {
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    /**
     * Every request gets a fresh random request id and the meet's binder id as its object.
     */
    private ApiRequest request(String type) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(boardId);
        return req;
    }

    private void send(ApiRequest req, final Callback<Boolean> callback) {
        sdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                // With no callback the response is dropped, so callers that need no result may
                // pass null.
                if (callback == null) {
                    return;
                }
                if (response.isSuccess()) {
                    callback.onCompleted(true);
                } else if (response.isFinished()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    /**
     * Reads a binder property from the SDK's local data with an empty second key; returns null
     * when no binder is known.
     */
    private String string(String key) {
        return boardId == null ? null : sdk.queryString(boardId, "", key);
    }

    /**
     * Returns false when no binder is known, so a negated getter such as isAudioEnabled returns
     * true before entry.
     */
    private boolean flag(String key) {
        return boardId != null && sdk.queryBoolean(boardId, "", key);
    }

    /**
     * A null id, as when the host or presenter property is unset, gives null, and so does an id
     * whose roster has not arrived.
     */
    private MeetRecording roster(String id) {
        return id == null ? null : rosters.get(id);
    }

    @Override
    public MeetParticipant getMyself() {
        // Returns the first roster, in arrival order, that is flagged as this user; null until
        // this user's own roster has arrived.
        for (MeetRecording roster : rosters.values()) {
            if (roster.isMyself()) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public List<MeetParticipant> getParticipants() {
        // Returns a copy, so the caller may change it without touching the map.
        return new ArrayList<MeetParticipant>(rosters.values());
    }

    @Override
    public MeetParticipant getParticipantByRosterId(String rosterId) {
        return roster(rosterId);
    }

    @Override
    public MeetParticipant getParticipantBySsrc(long ssrc) {
        for (MeetRecording roster : rosters.values()) {
            // The roster id's String hash is read as an unsigned 32-bit value and compared with
            // the SSRC: a hash of -1 becomes 4294967295, so only SSRCs from 0 to that value can
            // match.
            if ((roster.getId().hashCode() & 0xffffffffL) == ssrc) {
                return roster;
            }
        }
        return null;
    }

    @Override
    public MeetParticipant getHostRoster() {
        // host_roster holds a roster id; the result is null while that roster is not in the map.
        return roster(string("host_roster"));
    }

    @Override
    public MeetParticipant getPresenterRoster() {
        return roster(string("presenter_roster"));
    }

    @Override
    public String getActionRosterId() {
        return string("action_roster");
    }

    @Override
    public String getSessionId() {
        return string("session_id");
    }

    @Override
    public String getSessionKey() {
        return string("session_key");
    }

    @Override
    public String getBoardId() {
        return boardId;
    }

    @Override
    public String getBinderId() {
        // Returns the same field as getBoardId.
        return boardId;
    }

    @Override
    public String getTitle() {
        return string("topic");
    }

    @Override
    public Binder getBinder() {
        if (boardId == null) {
            return null;
        }
        // Each call builds a new Binder holding only the id, so two calls never return the same
        // object.
        Binder binder = new Binder();
        binder.setObjectId(boardId);
        return binder;
    }

    @Override
    public UserBinder getUserBinder() {
        Binder binder = getBinder();
        return binder == null ? null : binder.getUserBinder();
    }

    @Override
    public BinderPage getCurrentPage() {
        // The current page id is a binder property; the page built from it carries the binder id
        // as its object and the page id as its id.
        String pageId = string("current_page");
        if (pageId == null) {
            return null;
        }
        BinderPage page = new BinderPage();
        page.setObjectId(boardId);
        page.setId(pageId);
        return page;
    }

    @Override
    public List<FileEntity> getAttachments() {
        List<FileEntity> files = new ArrayList<>();
        if (boardId != null) {
            // Builds one new FileEntity per id in the binder's files list; with no binder the list
            // is empty.
            for (String id : sdk.queryList(boardId, "", "files")) {
                FileEntity file = new FileEntity();
                file.setObjectId(boardId);
                file.setId(id);
                files.add(file);
            }
        }
        return files;
    }

    @Override
    public List<BaseEntity> getBoundFiles() {
        List<BaseEntity> pages = new ArrayList<>();
        if (boardId != null) {
            // Bound files are the binder's pages, returned as new BinderPage objects built the
            // same way as the attachments.
            for (String id : sdk.queryList(boardId, "", "pages")) {
                BinderPage page = new BinderPage();
                page.setObjectId(boardId);
                page.setId(id);
                pages.add(page);
            }
        }
        return pages;
    }

    @Override
    public int getRecordingState() {
        // Returns 0 before any entry.
        return boardId == null ? 0 : sdk.queryInt(boardId, "", "recording_state");
    }

    @Override
    public boolean isSessionReady() {
        // Needs both a binder and this user's own roster, so it stays false between the entry
        // response and the first roster list that contains the user.
        return boardId != null && getMyself() != null;
    }

    @Override
    public boolean isSessionTerminated() {
        return flag("session_ended");
    }

    @Override
    public boolean isFlexibleSession() {
        return flag("is_flexible");
    }

    @Override
    public boolean isAudioOn() {
        return flag("audio_on");
    }

    @Override
    public boolean isAudioEnabled() {
        return !flag("without_audio");
    }

    @Override
    public boolean isSharingEnabled() {
        return !flag("without_sharing");
    }

    @Override
    public boolean isUCMeet() {
        return flag("is_uc_meet");
    }

    @Override
    public boolean isAudioStarted() {
        return flag("audio_started");
    }

    @Override
    public boolean isVideoStarted() {
        return flag("video_started");
    }

    @Override
    public boolean isScreenShareStarted() {
        return flag("screen_share_started");
    }

    @Override
    public boolean isFilePresentingStarted() {
        return flag("file_presenting_started");
    }

    @Override
    public boolean isChatStarted() {
        return flag("chat_started");
    }

    @Override
    public boolean isCoBrowseStarted() {
        return flag("co_browse_started");
    }

    @Override
    public void setSaveFilesListener(Callback<Void> listener) {
        saveFilesListener = listener;
    }

    @Override
    public void removeSaveMeetFilesListener(Callback<Void> listener) {
        // Clears the save listener whatever listener is passed.
        saveFilesListener = null;
    }

    @Override
    public void setLoadFilesListener(Callback<Void> listener) {
        loadFilesListener = listener;
    }

    @Override
    public void notifySaveFilesResult(boolean success) {
        // A failure reaches the listener as error code 0 with a null message.
        Callback<Void> l = saveFilesListener;
        if (l != null) {
            if (success) {
                l.onCompleted(null);
            } else {
                l.onError(0, null);
            }
        }
    }

    @Override
    public void postServerLog(String tag, String log) {
        // Written to the local log at info level, with the tag in brackets before the text.
        Log.i(TAG, "[{}] {}", tag, log);
    }

    @Override
    public void cleanup() {
        // Each subscription is ended only if it is open, and its id is cleared, so a second
        // cleanup does nothing more for it.
        if (rosterSubscribeId != null) {
            sdk.unsubscribe(rosterSubscribeId);
            rosterSubscribeId = null;
        }
        if (eventSubscribeId != null) {
            sdk.unsubscribe(eventSubscribeId);
            eventSubscribeId = null;
        }
        // boardId is kept, so the property getters still read the last binder after cleanup.
        rosters.clear();
        rosterListener = null;
        presenterListener = null;
        interactorListener = null;
        listener = null;
        saveFilesListener = null;
        loadFilesListener = null;
    }
}
