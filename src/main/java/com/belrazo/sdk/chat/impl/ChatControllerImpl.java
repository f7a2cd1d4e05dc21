package com.belrazo.sdk.chat.impl;

import android.view.View;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.sdk.chat.controller.ChatConfig;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.chat.model.ShareData;
import com.belrazo.sdk.chat.model.Todo;
import com.belrazo.sdk.common.ActionListener;
import com.belrazo.sdk.common.EventListener;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk.meet.model.Meet;

/**
 * What an app configures for one chat: its ChatConfig and the listeners that take over the chat
 * screen's actions. The chat screens find it in ActionListenerManager under the chat's id and the
 * type "ChatController"; an unset listener leaves the action to the screen. This app registers none, so the
 * screens keep every action.
 */
public class ChatControllerImpl {

    /**
     * Decides whether the chat screen offers "resend invitation".
     */
    public interface ResendInviteCallback {
        boolean canShowResendInviteView();
    }

    /**
     * Takes over resending a client's invitation; true when it handled it.
     */
    public interface ResendRelationInvitationListener {
        boolean onResendRelationInvite(Chat chat, UserEntity2 user);
    }

    /**
     * Takes over the call button; true when it handled the tap.
     */
    public interface CallButtonListener {
        boolean onCallTapped(View view, Chat chat);
    }

    /**
     * Rewrites a message before it is sent.
     */
    public interface ChatMessageFilter {
        String filter(String message);
    }

    private ChatConfig chatConfig;
    private EventListener<Void> onChatDeleteEventListener;
    private ActionListener<ShareData> shareActionListener;
    private ResendInviteCallback resendInviteCallback;
    private ActionListener<Void> addFilesActionListener;
    private ActionListener<User> memberAvatarClickedActionListener;
    private ActionListener<User> memberAvatarLongClickedActionListener;
    private ResendRelationInvitationListener resendRelationInvitationListener;
    private ChatMessageFilter chatMessageFilter;
    private ActionListener<UserBinder> resendInvitationActionListener;
    private ActionListener<Meet> joinMeetActionListener;
    private ActionListener<Meet> editMeetActionListener;
    private ActionListener<User> onMissedCallClickedListener;
    private CallButtonListener callButtonListener;
    private EventListener<Chat> copyFileEventListener;
    private EventListener<Long> onMessageHistoryBeyondPermissionEventListener;
    private OnChatContentFilteredListener chatContentFilteredListener;
    private ActionListener<Todo> openTodoActionListener;
    private ActionListener<String> openSignatureActionListener;
    private ActionListener<String> openTodoSequenceActionListener;

    public ChatConfig getChatConfig() {
        return chatConfig;
    }

    public EventListener<Void> getOnChatDeleteEventListener() {
        return onChatDeleteEventListener;
    }

    public ActionListener<ShareData> getShareActionListener() {
        return shareActionListener;
    }

    public ResendInviteCallback getResendInviteCallback() {
        return resendInviteCallback;
    }

    public ActionListener<Void> getAddFilesActionListener() {
        return addFilesActionListener;
    }

    public ActionListener<User> getMemberAvatarClickedActionListener() {
        return memberAvatarClickedActionListener;
    }

    public ActionListener<User> getMemberAvatarLongClickedActionListener() {
        return memberAvatarLongClickedActionListener;
    }

    public ResendRelationInvitationListener getResendRelationInvitationListener() {
        return resendRelationInvitationListener;
    }

    public ChatMessageFilter getChatMessageFilter() {
        return chatMessageFilter;
    }

    public ActionListener<UserBinder> getResendInvitationActionListener() {
        return resendInvitationActionListener;
    }

    public ActionListener<Meet> getJoinMeetActionListener() {
        return joinMeetActionListener;
    }

    public ActionListener<Meet> getEditMeetActionListener() {
        return editMeetActionListener;
    }

    public ActionListener<User> getOnMissedCallClickedListener() {
        return onMissedCallClickedListener;
    }

    public CallButtonListener getCallButtonListener() {
        return callButtonListener;
    }

    public EventListener<Chat> getCopyFileEventListener() {
        return copyFileEventListener;
    }

    public EventListener<Long> getOnMessageHistoryBeyondPermissionEventListener() {
        return onMessageHistoryBeyondPermissionEventListener;
    }

    public OnChatContentFilteredListener getChatContentFilteredListener() {
        return chatContentFilteredListener;
    }

    public ActionListener<Todo> getOpenTodoActionListener() {
        return openTodoActionListener;
    }

    /**
     * Opens the chat's signature file with this sequence: the app's listener takes it over when
     * set; otherwise the chat screen, which the caller opened at the file's feed, shows it.
     */
    public void openSignature(String sequence) {
        if (openSignatureActionListener != null) {
            openSignatureActionListener.onAction(null, sequence);
        }
    }

    /**
     * Opens the chat's to-do with this sequence, the same way as openSignature.
     */
    public void openTodo(String sequence) {
        if (openTodoSequenceActionListener != null) {
            openTodoSequenceActionListener.onAction(null, sequence);
        }
    }

    private ActionListener<com.belrazo.sdk.common.ApiCallback<Boolean>> twoFAActionListener;

    /**
     * Asks the app for a second factor before the chat's details or a delete; the callback gets
     * true to go on.
     */
    public ActionListener<com.belrazo.sdk.common.ApiCallback<Boolean>> get2FAActionListener() {
        return twoFAActionListener;
    }
}
