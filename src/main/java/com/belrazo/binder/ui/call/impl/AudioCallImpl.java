/*
 * Starts a one-to-one audio call as a chain of three asynchronous steps. A meet marked as an audio
 * call is started, the user is invited by id, and then the chat client joins the call. A failure
 * in either meet step ends the chain and passes its code and message to the callback. The join's
 * own result reaches the callback directly.
 */
package com.belrazo.binder.ui.call.impl;

import android.content.Context;

import com.belrazo.binder.ui.call.AudioCall;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.meetsdk.MeetCallback;
import com.belrazo.meetsdk.MeetError;
import com.belrazo.meetsdk.session.MeetSessionCore.JoinParams;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

import java.util.Collections;

/**
 * Starts an audio call: an instant meet flagged as a call is started and joined, the user is
 * invited to it, then the chat client joins its call.
 */
public class AudioCallImpl implements AudioCall {

    @Override
    public void start(Context context, final User user, String userName, CallOptions options, final ApiCallback<CallSession> callback) {
        JoinParams params = new JoinParams();
        // The callee's display name serves as the topic, and the two flags mark the meet as audio
        // only.
        params.topic = userName;
        params.withAudio = true;
        params.isAudioCall = true;
        LiveMeetManager.getInstance().startMeetWithConfig(params, null, new LiveMeetManager.MeetStartCallback() {
            @Override
            public void onCompleted(String meetId) {
                // The user must be a UserImpl for the cast, and the singleton list makes them the
                // only invitee; the six nulls leave the other invite arguments unset.
                LiveMeetManager.getInstance().inviteToMeet(Collections.singletonList(((UserImpl) user).getUserId()),
                        null, null, null, null, null, null, new MeetCallback<Void>() {
                    @Override
                    public void onCompleted(Void result) {
                        // Only after the invite succeeds does the chat client join, with a fresh
                        // Call object.
                        ChatClientImpl.getInstance().joinCall(new Call(), callback);
                    }

                    @Override
                    public void onFailed(MeetError error) {
                        // The MeetError is turned into the code and message form that ApiCallback
                        // takes.
                        callback.onError(error.getCode(), error.getMessage());
                    }
                });
            }

            @Override
            public void onFailed(int errorCode, String errorMsg) {
                // If the meet fails to start, no invite is sent and no call is joined.
                callback.onError(errorCode, errorMsg);
            }
        });
    }
}
