package com.belrazo.binder.common.event;

import com.belrazo.binder.model.entity.UserBinder;

/**
 * Asks for a call in a chat: a video or voice meeting now, or the call-now screen, for the chat
 * (its object id) and its binder.
 */
public class MeetActionEvent {

    public enum Action {
        VIDEO_MEET_NOW, VOICE_MEET_NOW, NAVIGATE_TO_CALL_NOW
    }

    public final Action action;
    public final String objectId;
    public final UserBinder binder;

    public MeetActionEvent(Action action, String objectId, UserBinder binder) {
        this.action = action;
        this.objectId = objectId;
        this.binder = binder;
    }
}
