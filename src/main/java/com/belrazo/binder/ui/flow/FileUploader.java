/*
 * Builds upload requests and sends each as one BOARD_UPLOAD_RESOURCE call through the account's
 * binder SDK. A Request comes from one of the two factory methods and is then passed to upload
 * with the binder id. The response goes only to that request's callback.
 */
package com.belrazo.binder.ui.flow;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.interactor.FileUploadCallback;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;

import java.io.File;
import java.util.UUID;

/**
 * Uploads a local file, or the file behind a url, into a binder. The callback hears of the new
 * file's descriptor first, then of the uploaded file.
 */
public class FileUploader {

    /**
     * One upload, made by createFileRequest or createUrlRequest.
     */
    public static class Request {
        final String requestId;
        final Folder folder;
        final String path;
        final String url;
        final String name;
        final boolean createFeed;
        final FileUploadCallback<FileEntity> callback;

        Request(String requestId, Folder folder, String path, String url, String name, boolean createFeed,
                FileUploadCallback<FileEntity> callback) {
            // A caller that passes no id gets a random UUID; the same id goes out with the API
            // request and comes back in onFileDescriptorCompleted.
            this.requestId = requestId == null ? UUID.randomUUID().toString() : requestId;
            this.folder = folder;
            this.path = path;
            this.url = url;
            this.name = name;
            this.createFeed = createFeed;
            this.callback = callback;
        }
    }

    public Request createFileRequest(Folder folder, File file, String name, boolean createFeed, String requestId,
                                     FileUploadCallback<FileEntity> callback) {
        // Without a name the file's own name is used: a file at /cache/photo1.jpg uploads as
        // photo1.jpg.
        return new Request(requestId, folder, file.getAbsolutePath(), null, name == null ? file.getName() : name,
                createFeed, callback);
    }

    public Request createUrlRequest(Folder folder, String url, String name, boolean createFeed, String requestId,
                                    FileUploadCallback<FileEntity> callback) {
        return new Request(requestId, folder, null, url, name, createFeed, callback);
    }

    public void upload(final String binderId, final Request request) {
        ApiRequest req = new ApiRequest("BOARD_UPLOAD_RESOURCE");
        req.setRequestId(request.requestId);
        req.setObjectId(binderId);
        req.putData("name", request.name);
        // A path wins over a url; a request from createUrlRequest has a null path, so its url is
        // sent instead.
        if (request.path != null) {
            req.putData("path", request.path);
        } else {
            req.putData("url", request.url);
        }
        if (request.folder != null) {
            req.putData("folder_id", request.folder.getId());
        }
        req.putData("create_feed", request.createFeed);
        AccountProvider.getBinderSdk().execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                // With no callback the response is dropped, success or error.
                if (request.callback == null) {
                    return;
                }
                if (resp.isSuccess()) {
                    // On success the callback hears the descriptor first, then gets a FileEntity
                    // holding only the binder id and the id the server returned.
                    request.callback.onFileDescriptorCompleted(request.requestId);
                    FileEntity file = new FileEntity();
                    file.setObjectId(binderId);
                    file.setId(resp.getData().getString("id"));
                    request.callback.onCompleted(file);
                } else {
                    request.callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
    }
}
