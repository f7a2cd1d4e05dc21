/*
 * Sends one MEET_FETCH_OWNER_CAP request for a meet's session key, with a flag for joining as
 * host, and reports the server's answer to the caller.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import java.util.UUID;

/**
 * Before a user without an account joins a meet: asks the server whether the meet's owner lets
 * such users in.
 */
public class AnonymousJoinInteractor {

    /**
     * Created eagerly. The class holds no other state, so one instance serves every caller.
     */
    private static final AnonymousJoinInteractor instance = new AnonymousJoinInteractor();

    public static AnonymousJoinInteractor getInstance() {
        return instance;
    }

    /**
     * The callback must not be null, since the reply handler calls it without checking.
     */
    public void join(String sessionKey, boolean asHost, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("MEET_FETCH_OWNER_CAP");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("session_key", sessionKey);
        req.putData("as_host", asHost);
        AccountProvider.getBinderSdk().execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else if (response.isFinished()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
