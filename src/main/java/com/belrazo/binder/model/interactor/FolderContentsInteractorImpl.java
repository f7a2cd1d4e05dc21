/*
 * Reads and changes the folders and files of the binder given to init, each as a request on that
 * binder's object id. List reads use "RETRIEVE_LIST", with the folder's id as item and a property
 * naming the list. Signature files come through a subscription. subscribeSignatureFiles keeps its
 * request id so that cleanup can end it; the first reply answers the callback, and later replies
 * go to the signature listener.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Folder contents as requests on the binder; the signature files through a "signatures" list
 * subscription.
 */
public class FolderContentsInteractorImpl implements FolderContentsInteractor {

    private Binder binder;
    private FolderContentsListener listener;
    private SignatureLoadListener signatureListener;
    /**
     * Id of the live signature subscription, or null when there is none. subscribeSignatureFiles
     * sets it and cleanup clears it.
     */
    private String signatureRequestId;

    @Override
    public void init(Binder binder, FolderContentsListener listener, SignatureLoadListener signatureListener) {
        this.binder = binder;
        this.listener = listener;
        this.signatureListener = signatureListener;
    }

    @Override
    public void cleanup() {
        // Unsubscribing and clearing the id make a second cleanup do nothing. With the listeners
        // null, replies that still arrive are read but reported to no one.
        if (signatureRequestId != null) {
            AccountProvider.getBinderSdk().unsubscribe(signatureRequestId);
            signatureRequestId = null;
        }
        listener = null;
        signatureListener = null;
    }

    /**
     * A null binder, as before init, gives null, so requests are built without an object id.
     */
    private String binderId() {
        return binder == null ? null : binder.getObjectId();
    }

    @Override
    public void fetchSubFolders(Folder folder, Callback<List<Folder>> callback) {
        // A null folder leaves the item id null. Each folder returned under "folders" is stamped
        // with the binder's object id.
        ApiRequest req = ApiRequests.build("RETRIEVE_LIST", binderId(), folder == null ? null : folder.getId());
        req.putData("property", "folders");
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "folders", id -> {
            Folder f = new Folder();
            f.setObjectId(binderId());
            f.setItemId(id);
            return f;
        }));
    }

    @Override
    public void loadFolderFiles(Folder folder, Callback<List<FileEntity>> callback) {
        // loadFolderFiles differs only in the "files" property and in building each FileEntity
        // through file.
        ApiRequest req = ApiRequests.build("RETRIEVE_LIST", binderId(), folder == null ? null : folder.getId());
        req.putData("property", "files");
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "files", this::file));
    }

    private FileEntity file(String id) {
        FileEntity f = new FileEntity();
        f.setObjectId(binderId());
        f.setItemId(id);
        return f;
    }

    private SignatureFile signatureFile(String id) {
        SignatureFile f = new SignatureFile();
        f.setObjectId(binderId());
        f.setItemId(id);
        return f;
    }

    @Override
    public void subscribeSignatureFiles(final Callback<List<SignatureFile>> callback) {
        BinderSdk sdk = AccountProvider.getBinderSdk();
        // A fresh id is made on each call. It names both the handler registration and the request
        // below, which ties the two together.
        signatureRequestId = UUID.randomUUID().toString();
        // The handler is registered under the id before the request with that id is sent, so the
        // replies have a handler waiting for them.
        sdk.subscribe(signatureRequestId, new BinderSdk.ErrorCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                // Later replies carry the changes, each with its operation.
                List<SignatureFile> created = new ArrayList<>();
                List<SignatureFile> updated = new ArrayList<>();
                List<SignatureFile> deleted = new ArrayList<>();
                JsonData data = resp.getData();
                if (data == null) {
                    return;
                }
                // Example: items with operations "UPDATE", "DELETE" and none give one updated, one
                // deleted and one created file. Any operation other than DELETE or UPDATE counts
                // as a creation.
                for (JsonData item : data.getObjectList("signatures")) {
                    SignatureFile f = signatureFile(item.getString("id"));
                    String op = item.getString("operation");
                    if ("DELETE".equals(op)) {
                        deleted.add(f);
                    } else if ("UPDATE".equals(op)) {
                        updated.add(f);
                    } else {
                        created.add(f);
                    }
                }
                // Each non-empty group is reported in turn: created, then updated, then deleted.
                // Empty groups and a missing listener report nothing.
                if (signatureListener != null) {
                    if (!created.isEmpty()) {
                        signatureListener.onSignatureFilesCreated(created);
                    }
                    if (!updated.isEmpty()) {
                        signatureListener.onSignatureFilesUpdated(updated);
                    }
                    if (!deleted.isEmpty()) {
                        signatureListener.onSignatureFilesDeleted(deleted);
                    }
                }
            }

            @Override
            public void onFailure(JsonResponse resp, String tag) {
                // The first reply is the whole list, or the error.
                if (callback == null) {
                    return;
                }
                if (resp.isSuccess()) {
                    // The whole list is mapped from "signatures" the same way, each id stamped
                    // with the binder's object id.
                    callback.onCompleted(ApiRequests.items(resp.getData(), "signatures", id -> signatureFile(id)));
                } else {
                    callback.onError(resp.getErrorCode(), resp.getErrorDescription());
                }
            }
        });
        ApiRequest req = ApiRequests.build("RETRIEVE_LIST", binderId(), null);
        // The request reuses the subscription's id, so its replies reach the handler above.
        req.setRequestId(signatureRequestId);
        req.setSubscribe(true);
        req.putData("property", "signatures");
        sdk.send(req);
    }

    /**
     * A null list gives an empty id list; otherwise there is one id per file, in order.
     */
    private static List<String> ids(List<FileEntity> files) {
        List<String> ids = new ArrayList<>();
        if (files != null) {
            for (FileEntity f : files) {
                ids.add(f.getId());
            }
        }
        return ids;
    }

    @Override
    public void deleteFiles(List<FileEntity> files, Callback<Void> callback) {
        ApiRequest req = ApiRequests.build("BOARD_DELETE_FILES", binderId(), null);
        req.putData("files", ids(files));
        ApiRequests.send(req, callback);
    }

    @Override
    public void moveFiles(List<FileEntity> files, UserBinder toBinder, Folder toFolder, List<String> names, Callback<Void> callback) {
        ApiRequest req = ApiRequests.build("BOARD_MOVE_FILES", binderId(), null);
        req.putData("files", ids(files));
        // toBinder is read without a null check, so it is required. toFolder and names are
        // optional and left out when null.
        req.putData("to_board_id", toBinder.getBoardId());
        if (toFolder != null) {
            req.putData("to_folder_id", toFolder.getId());
        }
        if (names != null) {
            req.putData("new_file_names", names);
        }
        ApiRequests.send(req, callback);
    }

    @Override
    public void copyFiles(List<FileEntity> files, final String toBinderId, Folder toFolder, List<String> names,
                          boolean suppressFeed, boolean keepCreator, Callback<List<FileEntity>> callback) {
        ApiRequest req = ApiRequests.build("BOARD_COPY_FILES", binderId(), null);
        req.putData("files", ids(files));
        req.putData("to_board_id", toBinderId);
        if (toFolder != null) {
            req.putData("to_folder_id", toFolder.getId());
        }
        if (names != null) {
            req.putData("new_file_names", names);
        }
        // Both flags are always sent. Each copy comes back stamped with toBinderId, the target
        // binder, not the source.
        req.putData("suppress_feed", suppressFeed);
        req.putData("keep_creator", keepCreator);
        ApiRequests.send(req, callback, data -> ApiRequests.items(data, "files", id -> {
            FileEntity f = new FileEntity();
            f.setObjectId(toBinderId);
            f.setItemId(id);
            return f;
        }));
    }

    @Override
    public void requestPublicViewUrl(List<FileEntity> files, List<BinderPage> pages, final InvitationInteractor listener) {
        // Only one resource is named: the first file, else the first page, else null when both
        // lists are null or empty.
        String resourceId = files != null && !files.isEmpty() ? files.get(0).getId()
                : pages != null && !pages.isEmpty() ? pages.get(0).getId() : null;
        ApiRequest req = ApiRequests.build("GET_RESOURCE_PUBLIC_URL", binderId(), null);
        req.putData("resource_id", resourceId);
        // The identity mapping hands the raw reply data to this callback, which splits it into the
        // view, picture and download links for the listener.
        ApiRequests.send(req, new Callback<JsonData>() {
            @Override
            public void onCompleted(JsonData data) {
                listener.sendInvitation(data.getString("url"), data.getString("picture_url"), data.getString("download_url"));
            }

            @Override
            public void onError(int errorCode, String message) {
                listener.reportError(errorCode, message);
            }
        }, data -> data);
    }

    @Override
    public void sendPublicViewUrlEmail(List<BinderPage> pages, List<FileEntity> files, String subject, List<String> emails,
                                       String message, Callback<Void> callback) {
        ApiRequest req = ApiRequests.build("EMAIL_RESOURCE_PUBLIC_URL", binderId(), null);
        // The same single resource is chosen as in requestPublicViewUrl. subject and message are
        // left out when null, while emails are always sent.
        String resourceId = files != null && !files.isEmpty() ? files.get(0).getId()
                : pages != null && !pages.isEmpty() ? pages.get(0).getId() : null;
        req.putData("resource_id", resourceId);
        req.putData("emails", emails);
        if (subject != null) {
            req.putData("subject", subject);
        }
        if (message != null) {
            req.putData("message", message);
        }
        ApiRequests.send(req, callback);
    }
}
