/*
 * Creates files in a binder folder. Link files go out as one request, while image and note uploads
 * pass through upload, which asks the content filter first when one is set. setBinder must be
 * called before any create, because request and file read the binder's object id. Each reply's
 * "id" becomes a FileEntity in that binder.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;
import com.belrazo.sdk.chat.model.ChatContent;

import java.io.File;

/**
 * File creation as "BOARD_UPLOAD_RESOURCE" (a local file) and "BOARD_CREATE_URL_FILE" requests
 * on the binder. An upload first goes past the app's content filter, if one is set.
 */
public class FileInteractorImpl implements FileInteractor {

    private Binder binder;
    private OnChatContentFilteredListener filter;

    @Override
    public void setBinder(Binder binder) {
        this.binder = binder;
    }

    @Override
    public void setChatContentFilteredListener(OnChatContentFilteredListener listener) {
        this.filter = listener;
    }

    @Override
    public void createUrlFile(Folder folder, String url, String name, boolean suppressFeed, Callback<FileEntity> callback) {
        ApiRequest req = request("BOARD_CREATE_URL_FILE", folder, suppressFeed);
        req.putData("url", url);
        // Unlike in the image and note requests, a null name is left out here rather than sent.
        // Link files also skip the content filter.
        if (name != null) {
            req.putData("name", name);
        }
        ApiRequests.send(req, callback, data -> file(data.getString("id")));
    }

    @Override
    public void createImageFile(Folder folder, String path, String name, long width, long height, String extension,
                                String orientation, boolean suppressFeed, String clientUuid, Callback<FileEntity> callback) {
        ApiRequest req = request("BOARD_UPLOAD_RESOURCE", folder, suppressFeed);
        req.putData("path", path);
        req.putData("name", name);
        req.putData("width", width);
        req.putData("height", height);
        if (orientation != null) {
            req.putData("orientation", orientation);
        }
        // extension is not put into the request; it only reaches the content filter.
        upload(req, path, extension, clientUuid, callback);
    }

    @Override
    public void createNoteFile(Folder folder, String path, String name, int width, int height, String extension,
                               boolean suppressFeed, String clientUuid, int exportPage, Callback<FileEntity> callback) {
        ApiRequest req = request("BOARD_UPLOAD_RESOURCE", folder, suppressFeed);
        req.putData("path", path);
        req.putData("name", name);
        req.putData("width", width);
        req.putData("height", height);
        req.putData("export_page", exportPage);
        upload(req, path, extension, clientUuid, callback);
    }

    /**
     * Every request targets the binder's object with no item id and always carries suppress_feed.
     * folder_id is added only when a folder is given.
     */
    private ApiRequest request(String type, Folder folder, boolean suppressFeed) {
        ApiRequest req = ApiRequests.build(type, binder.getObjectId(), null);
        if (folder != null) {
            req.putData("folder_id", folder.getId());
        }
        req.putData("suppress_feed", suppressFeed);
        return req;
    }

    private void upload(final ApiRequest req, String path, final String extension, String clientUuid,
                        final Callback<FileEntity> callback) {
        if (clientUuid != null) {
            req.putData("client_uuid", clientUuid);
        }
        // Without a filter, including after cleanup, the request is sent with no check.
        if (filter == null) {
            ApiRequests.send(req, callback, data -> file(data.getString("id")));
            return;
        }
        // File.length gives 0 for a path that does not exist, so such a file reaches the filter
        // with size 0.
        final long size = new File(path).length();
        filter.onChatContentFiltered(new ChatContent() {
            @Override
            public long getSize() {
                return size;
            }

            @Override
            public String getExtension() {
                return extension;
            }
        }, accepted -> {
            // A rejected upload is never sent. The caller gets error 403 "Content not allowed" if
            // there is a callback.
            if (accepted) {
                ApiRequests.send(req, callback, data -> file(data.getString("id")));
            } else if (callback != null) {
                callback.onError(403, "Content not allowed");
            }
        });
    }

    /**
     * The new file belongs to the binder set by setBinder; the folder only went into the request.
     */
    private FileEntity file(String id) {
        FileEntity file = new FileEntity();
        file.setObjectId(binder.getObjectId());
        file.setItemId(id);
        return file;
    }

    @Override
    public void cleanup() {
        filter = null;
    }
}
