/*
 * Joins a meet's audio call in two asynchronous steps. LiveMeetManager joins the meet by its
 * session key. Once a host is reported available, the chat client joins a call and answers the
 * caller's callback directly. An error from the first step goes to the same callback.
 */
package com.belrazo.binder.ui.call.impl;

import com.belrazo.binder.ui.call.AudioCallHandler;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.chat.impl.ChatClientImpl;
import com.belrazo.sdk2.meet.CallSession;
import com.belrazo.sdk2.meet.model.Call;

/**
 * Joins a meet's audio call: the meet's session is joined, then the chat client joins its call.
 */
public class AudioCallHandlerImpl implements AudioCallHandler {

    @Override
    public void joinCall(Meet meet, final ApiCallback<CallSession> callback) {
        // The meet must be a MeetImpl, or the cast throws ClassCastException.
        LiveMeetManager.getInstance().joinMeetByMeetId(((MeetImpl) meet).getSessionKey(), new LiveMeetManager.MeetStatusListener() {
            @Override
            public void onError(int errorCode, String reason) {
                callback.onError(errorCode, reason);
            }

            // Host state changes are ignored, and only host availability moves the join on.
            @Override
            public void onHostStateChanged(LiveMeetManager.HostStatus state) {
            }

            @Override
            public void onHostAvailable(String hostName) {
                // Each time this fires, a new Call is joined with the caller's callback.
                ChatClientImpl.getInstance().joinCall(new Call(), callback);
            }
        }, null);
    }
}
