/*
 * Declares one operation, starting a call to a user, and the options object a caller fills for it.
 * The resulting CallSession or an error comes back through an ApiCallback.
 */
package com.belrazo.binder.ui.call;

import android.content.Context;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.entity.UserEntity2;

import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.model.User;
import com.belrazo.sdk2.meet.CallSession;

/**
 * An audio call this user starts with another user.
 */
public interface AudioCall {

    /**
     * A mutable holder with public fields, all false or null until set; CallData extends it.
     */
    class CallOptions {
        public boolean startNow;
        public boolean allVideoOn;
        public boolean isPersonal;
        public boolean videoAllowed;
        public UserBinder userBinder;
        public boolean audio;
        public boolean videoEnabled;
        public boolean recording;
        public boolean requireConfirm;
        public boolean groupCall;
        public String topic;
        public UserEntity2 caller;
    }

    /**
     * The callback receives either the session or an error code and reason.
     */
    void start(Context context, User user, String userName, CallOptions options, ApiCallback<CallSession> callback);
}
