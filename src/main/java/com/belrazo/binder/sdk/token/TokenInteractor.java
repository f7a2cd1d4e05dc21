package com.belrazo.binder.sdk.token;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;

import java.util.UUID;

/**
 * Live chat tokens: the chat of a routing channel known by name.
 */
public class TokenInteractor {

    /**
     * Completes with the id of the channel's live chat for the signed-in user.
     */
    public static void fetchToken(final Callback<String> callback, String token, String channelName) {
        ApiRequest req = new ApiRequest("FETCH_LIVE_CHAT_TOKEN");
        req.setRequestId(UUID.randomUUID().toString());
        req.putData("token", token);
        req.putData("channel_name", channelName);
        AccountProvider.getBinderSdk().execute(req, (response, tag) -> {
            if (callback == null) {
                return;
            }
            if (response.isSuccess()) {
                JsonData data = response.getData();
                callback.onCompleted(data == null ? null : data.getString("board_id"));
            } else {
                callback.onError(response.getErrorCode(), response.getErrorDescription());
            }
        });
    }
}
