/*
 * Sends relation, invitation and social-connection requests through the BinderSdk client and turns
 * each JSON reply into a Callback result. initialize must run first, since every request method
 * reads sdkClient. Each method builds an ApiRequest with a random UUID request id and adds most
 * optional fields only when they are non-empty. It answers through the callback with the result on
 * success, or with the server's error code and description on failure; a null callback leaves the
 * reply unreported. createInternalChannel hands its reply to InternalChannelCallback, which may
 * start the binder notification setup.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import org.apache.commons.lang3.StringUtils;

import com.belrazo.binder.model.entity.UserRelation;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The implementation of UserRelationInteractor
 */
public final class UserRelationInteractorImpl implements UserRelationInteractor {
    static final String TAG = "UserRelationInteractorImpl";

    /**
     * Set by initialize; it is null before that, so any request made earlier fails on its first
     * sdkClient call.
     */
    private com.belrazo.isdk.BinderSdk sdkClient;
    private String pendingRequestId = null;
    private final Map<String, UserRelation> relationCache = new HashMap<>();


    /**
     * Shared by createSocialConnection and resendSocialInvitation. type and email are always put;
     * phone, names and user id only when non-empty. reSendInvitationCode has three states: null
     * leaves resend_invitation_code out, as for a new connection, while true is what a resend
     * sends. The success result is the reply's board_id, or null if the reply has no data.
     */
    private void createSocialConnectionRequest(String email, String phoneNumber, int accountType,
                                               String firstName, String lastName, String userId,
                                               Boolean reSendInvitationCode,
                                               final Callback<String> callback) {
        ApiRequest request = new ApiRequest("CREATE_SOCIAL_CONNECTION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdkClient.getDeviceId());
        request.putData("type", accountType);
        request.putData("email", email);
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.putData("phone_num", phoneNumber);
        }
        if (!TextUtils.isEmpty(firstName)) {
            request.putData("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.putData("last_name", lastName);
        }
        if (!TextUtils.isEmpty(userId)) {
            request.putData("user_id", userId);
        }
        if(reSendInvitationCode != null) {
            request.putData("resend_invitation_code", reSendInvitationCode);
        }

        Log.d(TAG, "createSocialChannel, req={}", request);
        sdkClient.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "createSocialChannel(), response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    JsonData jd = response.getData();
                    if (jd != null) {
                        boardId = jd.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Unsubscribes only when an id is held, then clears it so a second call does nothing.
     */
    private void cancelPendingRequest() {
        if (!StringUtils.isEmpty(pendingRequestId)) {
            sdkClient.unsubscribe(pendingRequestId);
            pendingRequestId = null;
        }
    }

    /**
     * no_relation_board is always sent as true. Failures are checked in order: an error reply
     * forwards the server's code, and a reply with no data or with no relation_id each report -1
     * with its own message. The board id is not checked, so a success can pair a relation with a
     * null board id.
     */
    @Override
    public void createRelationViaQrToken(String qrToken, final Callback<Map.Entry<UserRelation, String>> callback) {
        ApiRequest request = new ApiRequest("CREATE_RELATION_VIA_QR_TOKEN");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdkClient.getDeviceId());
        request.putData("no_relation_board", Boolean.TRUE);
        request.putData("qr_token", qrToken);
        Log.d(TAG, "createRelation, req={}", request);
        sdkClient.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                // With no callback the reply is dropped before any check, so even errors are not
                // logged.
                if (callback == null) {
                    return;
                }

                if (!response.isSuccess()) {
                    Log.d(TAG, "createRelation failed, error response[{}] received", response);
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                    return;
                }

                JsonData jd = response.getData();
                if (jd == null) {
                    Log.d(TAG, "createRelation failed, no data field in response[{}]", response);
                    callback.onError(-1, "no relation nor board found");
                    return;
                }

                String relationId = jd.getString("relation_id");
                String boardId = jd.getString("board_id");
                if (TextUtils.isEmpty(relationId)) {
                    Log.d(TAG, "createRelation failed, no relation in response[{}]", response);
                    callback.onError(-1, "no relation found");
                    return;
                }
                UserRelation relation = new UserRelation(sdkClient.getDeviceId(), relationId);
                // The relation is the entry's key and the board id its value.
                callback.onCompleted(new AbstractMap.SimpleEntry<>(relation, boardId));
            }
        });
    }

    /**
     * The argument order shifts here: "" fills createRelation's extId slot, so display_id is left
     * out, and this method's extId fills unionId and is sent as unique_id.
     */
    @Override
    public void createRelationWithoutDisplayId(String firstName, String lastName, String email,
                                               String extId, String phoneNumber,
                                               String inviteMsg,
                                               final Callback<UserRelation> callback) {
        createRelation(firstName, lastName, "", email, extId, phoneNumber, inviteMsg, callback);
    }

    /**
     * Throws IllegalArgumentException synchronously when both email and phone number are empty,
     * before any request is built. Unlike the other requests here, the object id is the
     * organisation id from MyProfileInteractorImpl, not the device id. Success carries no value,
     * so onCompleted gets null.
     */
    @Override
    public void inviteInternal(String firstName, String lastName, String email, String phoneNumber, String displayId, final Callback<Void> callback) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "inviteInternal(), email={}, phoneNumber={}", email, phoneNumber);

        ApiRequest request = new ApiRequest("INVITE_INTERNAL_USER");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(MyProfileInteractorImpl.getInstance().getOrgId());
        if (!TextUtils.isEmpty(firstName)) {
            request.putData("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.putData("last_name", lastName);
        }
        if (!TextUtils.isEmpty(email)) {
            request.putData("email", email);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(displayId)) {
            request.putData("display_id", displayId);
        }

        sdkClient.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.i(TAG, "inviteInternal(), response={}", response);

                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Drops any held subscription and the cached relations; later requests still go through the
     * same sdkClient.
     */
    @Override
    public void cleanup() {
        cancelPendingRequest();
        relationCache.clear();
    }


    /**
     * The client user id is sent as given, with no empty check; success reports null.
     */
    @Override
    public void requestEmailVerification(String clientUserId, final Callback<Void> callback) {
        ApiRequest request = new ApiRequest("RESEND_VERIFY_EMAIL");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdkClient.getDeviceId());
        request.putData("client_user_id", clientUserId);

        Log.d(TAG, "requestEmailVerification(), req={}", request);
        sdkClient.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                if (response.isSuccess()) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Sends CONFIRM_RELATION for the relation's id, so relation must be non-null.
     * supress_invite_feed goes as an option, not as data. With resendInvitation the request asks
     * the server to resend the email and the reply handler skips the binder notification setup;
     * otherwise a returned board id starts that setup. The result is the reply's board_id.
     */
    @Override
    public void createInternalChannel(UserRelation relation, String welcomeMessage, boolean resendInvitation, final Callback<String> callback) {
        ApiRequest request = new ApiRequest("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdkClient.getDeviceId());
        request.putData("relation_id", relation.getId());
        request.putOption("supress_invite_feed", Boolean.TRUE);

        if (!TextUtils.isEmpty(welcomeMessage)) {
            request.putData("welcome_message", welcomeMessage);
        }
        if (resendInvitation) {
            request.putData("resend_email", Boolean.TRUE);
        }

        Log.d(TAG, "createInternalChannel, req={}", request);
        // A new lookup object on each call, held by the InternalChannelCallback that uses it for
        // the follow-up fetch.
        UserBindersInteractorImpl binderLookup = new UserBindersInteractorImpl();
        sdkClient.execute(request, new InternalChannelCallback(this, resendInvitation, binderLookup, callback));
    }

    /**
     * Needs an email or a phone number, or it throws before sending. extId goes out as display_id
     * and unionId as unique_id; empty fields are left out. On success the relation pairs the
     * device id with relation_id; a reply without data gives onCompleted(null). Unlike
     * createRelationViaQrToken, relation_id is not checked for emptiness here.
     */
    @Override
    public void createRelation(String firstName, String lastName, String extId,
                                String email, String unionId, String phoneNumber,
                                String welcomeMessage, final Callback<UserRelation> callback) {
        if (TextUtils.isEmpty(email) && TextUtils.isEmpty(phoneNumber)) {
            throw new IllegalArgumentException("Email and phone number cannot be empty at the same time!");
        }

        Log.i(TAG, "createRelation(), email={}, phoneNumber={}", email, phoneNumber);

        ApiRequest request = new ApiRequest("CREATE_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdkClient.getDeviceId());
        if (!TextUtils.isEmpty(firstName)) {
            request.putData("first_name", firstName);
        }
        if (!TextUtils.isEmpty(lastName)) {
            request.putData("last_name", lastName);
        }
        if (!TextUtils.isEmpty(extId)) {
            request.putData("display_id", extId);
        }
        if (!TextUtils.isEmpty(email)) {
            request.putData("email", email);
        }
        if (!TextUtils.isEmpty(unionId)) {
            request.putData("unique_id", unionId);
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            request.putData("phone_number", phoneNumber);
        }
        if (!TextUtils.isEmpty(welcomeMessage)) {
            request.putData("welcome_message", welcomeMessage);
        }
        request.putOption("supress_invite_feed", Boolean.TRUE);

        sdkClient.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.i(TAG, "createRelation(), response={}", response);

                if (response.isSuccess()) {
                    UserRelation userRelation = null;
                    JsonData jd = response.getData();
                    if (jd != null) {
                        String relationId = jd.getString("relation_id");
                        userRelation = new UserRelation(sdkClient.getDeviceId(), relationId);
                    }

                    if (callback != null) {
                        callback.onCompleted(userRelation);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    @Override
    public void initialize(BinderSdk sdkClient, Listener listener) {
        this.sdkClient = sdkClient;
    }

    /**
     * Sends the same request as createInternalChannel with no welcome message, so welcome_message
     * is omitted.
     */
    @Override
    public void confirmRelation(UserRelation relation, boolean resendInvitationNotification, Callback<String> callback) {
        createInternalChannel(relation, null, resendInvitationNotification, callback);
    }

    public void createSocialConnection(String email, String firstName, String lastName,
                                       String phoneNumber, String userId,
                                       int accountType, Callback<String> callback) {
        createSocialConnectionRequest(email, phoneNumber, accountType, firstName, lastName, userId, null, callback);
    }

    /**
     * Reuses the social connection request with the resend flag true and no names. The wrapper
     * drops the board id, so the caller gets null on success; with a null callback no wrapper is
     * made and the request is still sent.
     */
    public void resendSocialInvitation(String userId, String email, String phoneNumber, int accountType, Callback<Void> callback) {
        Callback<String> wrapperCallback = null;
        if (callback != null) {
            wrapperCallback = new Callback<String>() {
                @Override
                public void onCompleted(String result) {
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int errorCode, String errorMessage) {
                    callback.onError(errorCode, errorMessage);
                }
            };
        }
        createSocialConnectionRequest(email, phoneNumber, accountType, null, null, userId, true, wrapperCallback);
    }

    /**
     * Success is judged by the response status being SUCCESS; the caller then gets null, or the
     * server's error otherwise.
     */
    public void reactivateSocialConnection(String socialBoardId, int accountType, Callback<Void> callback) {
        ApiRequest request = new ApiRequest("REACTIVATE_SOCIAL_CONNECTION");
        request.setObjectId(sdkClient.getDeviceId());
        request.setRequestId(UUID.randomUUID().toString());
        request.putData("board_id", socialBoardId);
        request.putData("type", accountType);
        Log.i(TAG, "reactivateSocialConnection: req={}", request);
        sdkClient.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.i(TAG, "reactivateSocialConnection: response={}", response);
                if (response.getStatus() == JsonResponse.ResponseCode.SUCCESS) {
                    if (callback != null) {
                        callback.onCompleted(null);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }

    /**
     * Throws at once on a null relation. Sends the same CONFIRM_RELATION as createInternalChannel,
     * but can ask for an SMS as well as an email resend and never sends a welcome message. It
     * handles the reply itself, so no binder notification setup follows. Returns the board_id, or
     * null when the reply has no data.
     */
    public void resendInvitationForInternalChannel(UserRelation relation, boolean reSendEmail, boolean sendSMS, final Callback<String> callback) {
        if (relation == null) {
            throw new IllegalArgumentException("relation cannot be empty!");
        }
        ApiRequest request = new ApiRequest("CONFIRM_RELATION");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(sdkClient.getDeviceId());
        request.putData("relation_id", relation.getId());
        request.putOption("supress_invite_feed", Boolean.TRUE);

        if (reSendEmail) {
            request.putData("resend_email", Boolean.TRUE);
        }
        if (sendSMS) {
            // The email and SMS flags are independent; with both false the request still goes out
            // and only confirms the relation.
            request.putData("resend_sms", Boolean.TRUE);
        }

        Log.d(TAG, "resendInvitationForInternalChannel, req={}", request);
        sdkClient.execute(request, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String requestId) {
                Log.d(TAG, "resendInvitationForInternalChannel: response={}", response);
                if (response.isSuccess()) {
                    String boardId = null;
                    JsonData jd = response.getData();
                    if (jd != null) {
                        boardId = jd.getString("board_id");
                    }
                    if (callback != null) {
                        callback.onCompleted(boardId);
                    }
                } else {
                    if (callback != null) {
                        callback.onError(response.getErrorCode(), response.getErrorDescription());
                    }
                }
            }
        });
    }
}
