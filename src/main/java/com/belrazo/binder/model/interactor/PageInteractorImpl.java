/*
 * Sends edits for the page given to setup through the account's binder SDK. Each request carries a
 * fresh random request id, the page's binder id as object and the page id as item. setup must run
 * before any edit, since building a request reads the page. The callbacks may be null, and then
 * responses are dropped.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.sdk.common.ApiCallback;

import java.util.UUID;

/**
 * Page edits as requests on the page's binder.
 */
public class PageInteractorImpl implements PageInteractor {

    private BinderPage page;

    @Override
    public void setup(BinderPage page, Callback<Void> callback) {
        // setup only stores the page and completes at once; nothing is fetched.
        this.page = page;
        if (callback != null) {
            callback.onCompleted(null);
        }
    }

    @Override
    public void updateVector(String path, boolean keepEditor, ApiCallback<Void> callback) {
        ApiRequest req = request("PAGE_UPDATE_VECTOR");
        req.putData("path", path);
        req.putData("keep_editor", keepEditor);
        send(req, callback);
    }

    @Override
    public void requestEditor(ApiCallback<Void> callback) {
        // Editor requests carry no data beyond the page's ids.
        send(request("PAGE_REQUEST_EDITOR"), callback);
    }

    @Override
    public void removeEditor(ApiCallback<Void> callback) {
        send(request("PAGE_REMOVE_EDITOR"), callback);
    }

    private ApiRequest request(String type) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(page.getObjectId());
        req.setItemId(page.getId());
        return req;
    }

    private void send(ApiRequest req, final ApiCallback<Void> callback) {
        AccountProvider.getBinderSdk().execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                if (callback == null) {
                    return;
                }
                // Success completes with null. A failed response reaches onError only once it
                // reports finished, so a response that is neither successful nor finished is not
                // passed on.
                if (response.isSuccess()) {
                    callback.onCompleted(null);
                } else if (response.isFinished()) {
                    callback.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }
}
