package com.belrazo.sdk.meet.impl;

import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.MeetExpiredData;
import com.belrazo.sdk.meet.model.MeetSession;

import java.util.List;

/**
 * The meet session an app follows: the listeners it set for invited users and for the meet's
 * expiry.
 */
public class MeetSessionImpl implements MeetSession {

    private EventListener<List<User>> onUsersInvitedEventListener;
    private EventListener<Integer> onMeetExpiredEventListener;
    private EventListener<MeetExpiredData> onMeetWillExpiredEventListener;

    public EventListener<List<User>> getOnUsersInvitedEventListener() {
        return onUsersInvitedEventListener;
    }

    public EventListener<Integer> getOnMeetExpiredEventListener() {
        return onMeetExpiredEventListener;
    }

    public EventListener<MeetExpiredData> getOnMeetWillExpiredEventListener() {
        return onMeetWillExpiredEventListener;
    }
}
