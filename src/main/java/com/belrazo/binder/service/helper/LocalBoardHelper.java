package com.belrazo.binder.service.helper;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.json.ApiRequest;

/**
 * Binders kept only on this device (local boards) until they are synced.
 */
public class LocalBoardHelper {

    /**
     * Drops a local board from the device.
     */
    public static void deleteLocalBoard(String boardId, final Callback<Void> callback) {
        ApiRequest req = new ApiRequest("DELETE_LOCAL_BOARD");
        req.setObjectId(boardId);
        AccountProvider.getBinderSdk().execute(req, (resp, tag) -> {
            if (resp.isSuccess()) {
                callback.onCompleted(null);
            } else if (resp.isFinished()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }
}
