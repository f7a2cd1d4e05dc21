package com.belrazo.binder.ui.call;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.meet.model.Meet;
import com.belrazo.sdk2.meet.CallSession;

/**
 * Joins the audio call of a meet.
 */
public interface AudioCallHandler {
    void joinCall(Meet meet, ApiCallback<CallSession> callback);
}
