package com.belrazo.binder.ui.app;

/**
 * Local broadcast actions the app's screens send each other.
 */
public class AppActions {
    /**
     * A voice message starts or stops recording (extra "key_voice_message_record").
     */
    public static final String ACTION_VOICE_RECORD_STATE = "com.belrazo.binder.action.VOICE_RECORD_STATE";
    /**
     * Forward a feed of a binder (extras "UserBinderVO", "BinderFeedVO").
     */
    public static final String ACTION_FORWARD = "com.belrazo.binder.action.FORWARD";
    /**
     * Show a member's profile (extra "BinderMemberVO").
     */
    public static final String ACTION_MEMBER_PROFILE = "com.belrazo.binder.action.MEMBER_PROFILE";
}
