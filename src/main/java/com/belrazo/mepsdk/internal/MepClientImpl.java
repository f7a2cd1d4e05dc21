package com.belrazo.mepsdk.internal;

import android.content.Context;

import com.belrazo.mepsdk.ClientCallbacks;
import com.belrazo.sdk.chat.model.ChatMember;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

/** The SDK client: holds the listener told when a login finishes. */
public class MepClientImpl {
    private EventListener<Context> loginListener;
    private ActionListener<Meet> onEditMeetListener;
    private ActionListener<Meet> onJoinMeetListener;
    private ClientCallbacks.ResendInviteCallback resendInviteCallback;
    private ActionListener<Void> logoutListener;
    private ActionListener<User> callListener;
    private ActionListener<ChatMember> removeMemberListener;
    private ActionListener<String> addMemberListener;

    public EventListener<Context> getLoginListener() {
        return loginListener;
    }

    public void setLoginListener(EventListener<Context> listener) {
        loginListener = listener;
    }

    /**
     * Set by an app that edits meets itself instead of the built-in editor.
     */
    public ActionListener<Meet> getOnEditMeetListener() {
        return onEditMeetListener;
    }

    /**
     * Set by an app that starts and joins meets itself.
     */
    public ActionListener<Meet> getOnJoinMeetListener() {
        return onJoinMeetListener;
    }

    /**
     * Set by an app that resends pending invitations itself.
     */
    public ClientCallbacks.ResendInviteCallback getResendInviteCallback() {
        return resendInviteCallback;
    }

    /**
     * Set by an app that logs out itself when the profile's log-out is tapped.
     */
    public ActionListener<Void> getLogoutListener() {
        return logoutListener;
    }

    /**
     * Set by an app that places calls itself when a profile's call button is tapped.
     */
    public ActionListener<User> getCallListener() {
        return callListener;
    }

    /**
     * Set by an app that removes chat members itself.
     */
    public ActionListener<ChatMember> getRemoveMemberListener() {
        return removeMemberListener;
    }

    /**
     * Set by an app that adds chat members itself; it gets the chat id.
     */
    public ActionListener<String> getAddMemberListener() {
        return addMemberListener;
    }
}
