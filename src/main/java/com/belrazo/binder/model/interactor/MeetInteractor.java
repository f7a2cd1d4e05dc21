/*
 * Declares the calls for scheduling and changing meets, each reporting its own outcome through a
 * Callback. Separately, the Listener given to init or setListener hears about the changed meets.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.vo.InviteesVO;

import java.util.List;
import java.util.Map;

/**
 * Scheduled meets: create, update (one occurrence or a series), delete, cancel and invite. The
 * listener hears of the meets changed through this interactor.
 */
public interface MeetInteractor {

    /**
     * In MeetInteractorImpl each list holds exactly one meet.
     */
    interface Listener {
        void onMeetsCreated(List<UserBinder> meets);

        void onMeetsUpdated(List<UserBinder> meets);

        void onMeetsDeleted(List<UserBinder> meets);
    }

    void init(Listener listener);

    void setListener(Listener listener);

    /**
     * Options are sent as meet tags, e.g. "API_host_video_on" = "1".
     */
    void createMeet(String topic, long startTime, long endTime, String timezone, String originalBoardId, String agenda,
                    boolean autoRecording, String rrule, Map<String, String> options, Callback<UserBinder> callback);

    /**
     * In MeetInteractorImpl a null agenda, rrule or exDates is sent as an empty string. An id in
     * the reply replaces meet in the callback.
     */
    void updateMeet(UserBinder meet, String originalBoardId, String topic, long startTime, long endTime, String timezone,
                    String agenda, boolean autoRecording, String rrule, String exDates, boolean resetAcceptState,
                    boolean skipNotification, boolean hostVideoOn, boolean participantVideoOn, Callback<UserBinder> callback);

    /**
     * directly and skipNotification go to the server as invite_directly and suppress_notification;
     * the callback carries no value.
     */
    void inviteToMeet(UserBinder meet, String message, InviteesVO invitees, boolean directly, boolean skipNotification,
                      Callback<Void> callback);

    /**
     * In MeetInteractorImpl this sends the same INVITE_TO_MEET request as inviteToMeet, but with
     * only the invitees, and returns a meet.
     */
    void addInvitees(UserBinder meet, InviteesVO invitees, Callback<UserBinder> callback);

    void cancelMeet(UserBinder meet, Callback<UserBinder> callback);

    void deleteMeet(UserBinder meet, Callback<UserBinder> callback);

    void cleanup();
}
