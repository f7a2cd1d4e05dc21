/*
 * Turns each meet operation into an ApiRequest: newRequest builds it, putTimes and putInvitees
 * fill it, and send dispatches it. send maps the reply to a UserBinder for the callback and then
 * notifies the listener. createMeet addresses its request to the device id; every other call
 * addresses it to the meet's board id, so meet must be non-null for them. All pending requests
 * share the listener field: whichever listener is set when a reply arrives is told, and after
 * cleanup none is.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Sends the meet requests. A created or updated meet comes back as the user's timeline entry for
 * it ("id" of the reply); the listener is told after each successful change.
 */
public class MeetInteractorImpl implements MeetInteractor {
    private static final String TAG = "MeetInteractorImpl";
    /**
     * Fetched once at construction and used for every request, and for the device id in the
     * UserBinder built from a reply.
     */
    private final BinderSdk binderSdk = AccountProvider.getBinderSdk();
    private Listener listener;

    @Override
    public void init(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void createMeet(String topic, long startTime, long endTime, String timezone, String originalBoardId,
                           String agenda, boolean autoRecording, String rrule, Map<String, String> options,
                           Callback<UserBinder> callback) {
        // Addressed to the device id with no meet to pass, so change 0 makes the listener hear
        // onMeetsCreated.
        ApiRequest req = newRequest("SCHEDULE_MEET", binderSdk.getDeviceId());
        putTimes(req, topic, startTime, endTime, timezone, agenda, autoRecording, rrule);
        if (originalBoardId != null) {
            req.putData("original_board_id", originalBoardId);
        }
        if (options != null) {
            // The whole map goes under "tags"; a null map sends no tags.
            req.putData("tags", options);
        }
        send(req, null, 0, callback);
    }

    @Override
    public void updateMeet(UserBinder meet, String originalBoardId, String topic, long startTime, long endTime,
                           String timezone, String agenda, boolean autoRecording, String rrule, String exDates,
                           boolean resetAcceptState, boolean skipNotification, boolean hostVideoOn,
                           boolean participantVideoOn, Callback<UserBinder> callback) {
        ApiRequest req = newRequest("UPDATE_MEET", meet.getBoardId());
        putTimes(req, topic, startTime, endTime, timezone, agenda, autoRecording, rrule);
        // Unlike in createMeet, original_board_id is sent even when it is null.
        req.putData("original_board_id", originalBoardId);
        // Together with agenda and rrule in putTimes, a null here becomes an empty string, so each
        // of these keys is always present.
        req.putData("exdate", exDates == null ? "" : exDates);
        req.putData("reset_accept_state", resetAcceptState);
        req.putData("suppress_notification", skipNotification);
        req.putData("host_video_on", hostVideoOn);
        req.putData("participant_video_on", participantVideoOn);
        send(req, meet, 1, callback);
    }

    @Override
    public void inviteToMeet(UserBinder meet, String message, InviteesVO invitees, boolean directly,
                             boolean skipNotification, final Callback<Void> callback) {
        ApiRequest req = newRequest("INVITE_TO_MEET", meet.getBoardId());
        putInvitees(req, invitees);
        if (message != null) {
            req.putData("message", message);
        }
        req.putData("invite_directly", directly);
        req.putData("suppress_notification", skipNotification);
        // The UserBinder from send is discarded. callback must be non-null, since the wrapper
        // calls it without a check, and the listener still hears onMeetsUpdated.
        send(req, meet, 1, new Callback<UserBinder>() {
            @Override
            public void onCompleted(UserBinder result) {
                callback.onCompleted(null);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void addInvitees(UserBinder meet, InviteesVO invitees, Callback<UserBinder> callback) {
        // Same request type as inviteToMeet, but message, invite_directly and
        // suppress_notification are not sent.
        ApiRequest req = newRequest("INVITE_TO_MEET", meet.getBoardId());
        putInvitees(req, invitees);
        send(req, meet, 1, callback);
    }

    @Override
    public void cancelMeet(UserBinder meet, Callback<UserBinder> callback) {
        send(newRequest("CANCEL_MEET", meet.getBoardId()), meet, 1, callback);
    }

    @Override
    public void deleteMeet(UserBinder meet, Callback<UserBinder> callback) {
        // change 2 triggers onMeetsDeleted. If the reply carries an id, the meet reported is built
        // from that id instead of meet.
        send(newRequest("DELETE_MEET", meet.getBoardId()), meet, 2, callback);
    }

    @Override
    public void cleanup() {
        listener = null;
    }

    private static ApiRequest newRequest(String type, String objectId) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(objectId);
        return req;
    }

    private static void putTimes(ApiRequest req, String topic, long startTime, long endTime, String timezone,
                                 String agenda, boolean autoRecording, String rrule) {
        req.putData("topic", topic);
        req.putData("scheduled_start_time", startTime);
        req.putData("scheduled_end_time", endTime);
        req.putData("timezone", timezone);
        req.putData("agenda", agenda == null ? "" : agenda);
        req.putData("auto_recording", autoRecording);
        req.putData("rrule", rrule == null ? "" : rrule);
    }

    private static void putInvitees(ApiRequest req, InviteesVO invitees) {
        // Null invitees or null lists add nothing, so an invite with no invitees is still sent.
        if (invitees == null) {
            return;
        }
        if (invitees.getUserIds() != null) {
            req.putData("user_ids", invitees.getUserIds());
        }
        if (invitees.getEmails() != null) {
            req.putData("emails", invitees.getEmails());
        }
        if (invitees.getTeamIds() != null) {
            req.putData("team_ids", invitees.getTeamIds());
        }
        if (invitees.getPhoneNumbers() != null) {
            req.putData("phone_numbers", invitees.getPhoneNumbers());
        }
    }

    /**
     * change: 0 created, 1 updated, 2 deleted; it picks the listener call.
     */
    private void send(ApiRequest req, final UserBinder meet, final int change, final Callback<UserBinder> callback) {
        Log.d(TAG, "send(), req={}", req);
        binderSdk.execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                // Any status other than SUCCESS is an error, and the listener is not told.
                if (response.getStatus() != JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                    return;
                }
                // Example: an UPDATE_MEET reply with data {"id":"u1"} gives new
                // UserBinder(deviceId, "u1") in place of meet. With no id the passed meet is used;
                // for createMeet that is null, so the callback gets null and the listener is
                // skipped.
                UserBinder result = meet;
                JsonData data = response.getData();
                if (data != null && data.getString("id") != null) {
                    result = new UserBinder(binderSdk.getDeviceId(), data.getString("id"));
                }
                // The callback runs before the listener, so the caller sees its own result first.
                if (callback != null) {
                    callback.onCompleted(result);
                }
                if (listener != null && result != null) {
                    List<UserBinder> meets = Collections.singletonList(result);
                    // Any value other than 0 or 1 counts as a delete.
                    if (change == 0) {
                        listener.onMeetsCreated(meets);
                    } else if (change == 1) {
                        listener.onMeetsUpdated(meets);
                    } else {
                        listener.onMeetsDeleted(meets);
                    }
                }
            }
        });
    }
}
