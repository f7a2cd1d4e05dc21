/*
 * Receives a token from an earlier request and uses it with the user id to query the anonymous
 * meet, and MeetQueryCallback handles the query result. A failure to get the token, or a failure
 * of the query, reaches the caller's callback as onCompleted(null) rather than onError.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.sdk.common.impl.InteractorFactory;
import com.belrazo.util.Log;

class AnonymousUserCallback implements Callback<String> {

    final String userId;
    /**
     * Raw Callback; MeetQueryCallback reads it through this field to deliver the final result.
     */
    final Callback callback;

    AnonymousUserCallback(LiveMeetManager liveMeetManager, String userId, Callback callback) {
        this.userId = userId;
        this.callback = callback;
    }

    @Override
    public void onCompleted(String token) {
        InteractorFactory.getInstance().makeUserBindersInteractor().queryMeetAnonymous(userId, token, new MeetQueryCallback(this));
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e("LiveMeetManager", "getAnonymousUser: errCode {} errMsg {} ", errCode, errMsg);
        if (callback != null) {
            // The failure becomes a null result, so the caller must treat null as "no meet".
            callback.onCompleted(null);
        }
    }
}
