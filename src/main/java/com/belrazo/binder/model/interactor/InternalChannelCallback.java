/*
 * Handles the reply to a confirm-relation request. On success it reads board_id and hands it to
 * the caller's callback; unless this was an invitation resend, it also asks binderLookup for that
 * binder so QueryBinderCallback can apply default notification settings. On failure the error code
 * and description go to the callback.
 */
package com.belrazo.binder.model.interactor;

import android.text.TextUtils;

import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

class InternalChannelCallback implements BinderSdk.ResultCallback {
    final boolean resendInvitation;
    final BinderLookup binderLookup;
    final Callback callback;

    InternalChannelCallback(UserRelationInteractorImpl userRelationInteractor, boolean resendInvitation, BinderLookup binderLookup, Callback callback) {
        this.resendInvitation = resendInvitation;
        this.binderLookup = binderLookup;
        this.callback = callback;
    }

    @Override
    public void onComplete(JsonResponse response, String requestId) {
        Log.i(UserRelationInteractorImpl.TAG, "createInternalChannel(), response={}", response);
        if (response.isSuccess()) {
            String boardId = null;
            JsonData jd = response.getData();
            if (jd != null) {
                boardId = jd.getString("board_id");
            }
            Log.d(UserRelationInteractorImpl.TAG, "createInternalChannel: boardId={}, isResendInvitation={}", boardId, resendInvitation);
            // The lookup is not awaited: the callback below fires at once. A null board id, as
            // when the reply has no data, skips the lookup but is still passed on.
            if(!TextUtils.isEmpty(boardId) && !resendInvitation) {
                // fetch the user binder
                binderLookup.getBinder(boardId, new QueryBinderCallback(this));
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
}
