package com.belrazo.binder.account.sync;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Brings a binder kept only on this device (a local board) onto the server. The server answers
 * with the id of the binder that now holds it.
 */
public class BoardSyncService {

    private static final Set<String> pending = new HashSet<>();

    public static void fetchBoard(String binderId, final Callback<String> callback) {
        final String requestId = UUID.randomUUID().toString();
        ApiRequest req = new ApiRequest("SYNC_LOCAL_BOARD");
        req.setRequestId(requestId);
        req.setObjectId(binderId);
        synchronized (pending) {
            pending.add(requestId);
        }
        AccountProvider.getBinderSdk().execute(req, (resp, tag) -> {
            synchronized (pending) {
                if (!pending.contains(requestId)) {
                    return;
                }
                if (resp.isFinished()) {
                    pending.remove(requestId);
                }
            }
            JsonData data = resp.getData();
            if (resp.isSuccess()) {
                callback.onCompleted(data == null ? binderId : data.getString("id"));
            } else if (resp.isFinished()) {
                callback.onError(resp.getErrorCode(), resp.getErrorDescription());
            }
        });
    }

    /**
     * Answers of the fetches still running are dropped.
     */
    public static void cancel() {
        synchronized (pending) {
            pending.clear();
        }
    }
}
