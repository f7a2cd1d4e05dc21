/*
 * Declares the operations on the signed-in user's client relations: creating one from contact
 * details or a QR token, inviting an internal user, asking for e-mail verification, and opening or
 * confirming the relation's channel. Each result comes back through a Callback. ConversationHelper
 * calls initialize with the SDK before it calls confirmRelation.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.BinderSdk;

import java.util.Map;

/**
 * The signed-in user's relations with clients and the invitations that make them.
 */
public interface UserRelationInteractor {

    interface Listener {
    }

    void initialize(BinderSdk sdk, Listener listener);

    void createRelation(String firstName, String lastName, String extId, String email, String unionId,
                         String phoneNumber, String welcomeMessage, Callback<UserRelation> callback);

    /**
     * The argument order differs from createRelation: here email comes before extId, so callers
     * must not swap them.
     */
    void createRelationWithoutDisplayId(String firstName, String lastName, String email, String extId,
                                        String phoneNumber, String inviteMsg, Callback<UserRelation> callback);

    void createRelationViaQrToken(String qrToken, Callback<Map.Entry<UserRelation, String>> callback);

    void inviteInternal(String firstName, String lastName, String email, String phoneNumber, String displayId,
                         Callback<Void> callback);

    void requestEmailVerification(String clientUserId, Callback<Void> callback);

    void createInternalChannel(UserRelation relation, String welcomeMessage, boolean resendInvitation,
                               Callback<String> callback);

    /**
     * ConversationHelper passes false for resendInvitationNotification and gives the callback's
     * string to its caller as the conversation's binder id.
     */
    void confirmRelation(UserRelation relation, boolean resendInvitationNotification, Callback<String> callback);

    void cleanup();
}
