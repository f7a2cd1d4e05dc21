/*
 * Last stage of the anonymous meet lookup started by AnonymousUserCallback. It wraps the loaded
 * UserBinder in a MeetImpl and delivers it to the callback held by the parent. A query error is
 * delivered as onCompleted(null), so the caller must check for null rather than wait for onError.
 */
package com.belrazo.binder.ui.meet;

import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.sdk.meet.impl.MeetImpl;
import com.belrazo.util.Log;

class MeetQueryCallback implements Callback<UserBinder> {

    final AnonymousUserCallback parent;

    MeetQueryCallback(AnonymousUserCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(UserBinder userBinder) {
        Log.i("LiveMeetManager", "queryMeetAnonymous: userBinder = {}", userBinder);
        // With no callback on the parent, the result is only logged.
        if (parent.callback != null) {
            // userBinder is wrapped as received, without a null check.
            parent.callback.onCompleted(new MeetImpl(userBinder));
        }
    }

    @Override
    public void onError(int errCode, String errMsg) {
        Log.e("LiveMeetManager", "queryMeetAnonymous: errCode {} errMsg {} ", errCode, errMsg);
        if (parent.callback != null) {
            parent.callback.onCompleted(null);
        }
    }
}
