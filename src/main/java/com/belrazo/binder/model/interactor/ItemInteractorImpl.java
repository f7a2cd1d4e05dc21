/*
 * Turns agent file and folder operations into server requests and reports the replies through the
 * caller's callbacks. Every call builds its request with request(), which gives it a fresh id and,
 * when an entity is given, its object and item id. It then sends it with send(), which turns the
 * raw response into a success or an error. files() converts a LIST_AGENT_FILES reply into
 * AgentFile objects. The only state is currentItemId, which loadItem sets and cleanup clears.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.model.entity.AgentFile;
import com.belrazo.binder.model.entity.AgentFolder;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonData;
import com.belrazo.isdk.json.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Agent files (shared file trees) as requests to the server. A passcode-protected tree answers
 * 40301 until its passcode has been sent with renameItem.
 */
public class ItemInteractorImpl implements ItemInteractor {

    /**
     * Id of the file most recently passed to loadItem; it is set before the request goes out, so
     * it changes even if that load fails.
     */
    private String currentItemId;

    /**
     * AgentFile objects are passed here too (renameItem, deleteItem, loadItem). A null item, as
     * for LIST_AGENT_FILES, leaves the object and item id unset.
     */
    private static ApiRequest request(String type, AgentFolder item) {
        ApiRequest req = new ApiRequest(type);
        req.setRequestId(UUID.randomUUID().toString());
        if (item != null) {
            req.setObjectId(item.getObjectId());
            req.setItemId(item.getId());
        }
        return req;
    }

    private interface Result {
        void onSuccess(JsonData data);

        void onError(int errorCode, String message);
    }

    /**
     * With a null result the request is sent and its outcome ignored. A failed response reaches
     * onError only when isFinished() is true; a failed, unfinished response is dropped, so neither
     * call is made for it.
     */
    private static void send(ApiRequest req, final Result result) {
        AccountProvider.getBinderSdk().execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse response, String id) {
                if (result == null) {
                    return;
                }
                if (response.isSuccess()) {
                    result.onSuccess(response.getData());
                } else if (response.isFinished()) {
                    result.onError(response.getErrorCode(), response.getErrorDescription());
                }
            }
        });
    }

    private static List<AgentFile> files(JsonData data) {
        List<AgentFile> files = new ArrayList<>();
        // Missing data or a missing "files" list yields an empty list, never null; each entry
        // keeps only object_id and id.
        List<JsonData> list = data == null ? null : data.getObjectList("files");
        if (list != null) {
            for (JsonData item : list) {
                AgentFile file = new AgentFile();
                file.setObjectId(item.getString("object_id"));
                file.setId(item.getString("id"));
                files.add(file);
            }
        }
        return files;
    }

    @Override
    public void requestDetail(AgentFolder folder, final DetailCallback callback) {
        final AgentFolder target = folder;
        send(request("READ_AGENT_FOLDER", folder), new Result() {
            @Override
            public void onSuccess(JsonData data) {
                // The reply's data is not read; the folder passed in is handed back as loaded.
                callback.onDetailLoaded(target);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void assignItem(AgentFile file, AgentFolder detail, String binderId, final Callback<Void> callback) {
        ApiRequest req = request("ASSIGN_AGENT_FILE", detail);
        // file must be non-null, since its object id is read here; detail gives the folder the
        // request is addressed to.
        req.putData("agent_file", file.getObjectId());
        req.putData("binder_id", binderId);
        send(req, new Result() {
            @Override
            public void onSuccess(JsonData data) {
                if (callback != null) {
                    callback.onCompleted(null);
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                if (callback != null) {
                    callback.onError(errorCode, message);
                }
            }
        });
    }

    /**
     * Sends the passcode that unlocks file's tree.
     */
    @Override
    public void renameItem(AgentFile file, String newName) {
        ApiRequest req = request("UNLOCK_AGENT_FILE", file);
        // No result handler is given, so the caller hears neither success nor an error from the
        // unlock.
        req.putData("passcode", newName);
        send(req, null);
    }

    @Override
    public void retrieveItems(final Callback<List<AgentFile>> callback) {
        send(request("LIST_AGENT_FILES", null), new Result() {
            @Override
            public void onSuccess(JsonData data) {
                // callback must be non-null here, unlike in retrieveItemsForMember, which checks
                // it.
                callback.onCompleted(files(data));
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public void retrieveItemsForMember(UserEntity2 member, final ListCallback callback) {
        ApiRequest req = request("LIST_AGENT_FILES", null);
        if (member != null) {
            // Without a member the request is the same as in retrieveItems.
            req.putData("user_id", member.getUserId());
        }
        send(req, new Result() {
            @Override
            public void onSuccess(JsonData data) {
                if (callback != null) {
                    callback.onItemsAdded(files(data));
                }
            }

            @Override
            public void onError(int errorCode, String message) {
            }
        });
    }

    /**
     * Forgets the passcode sent for file, so its tree is locked again.
     */
    @Override
    public void deleteItem(AgentFile file) {
        // As with renameItem, the outcome is not reported.
        send(request("LOCK_AGENT_FILE", file), null);
    }

    @Override
    public void loadItem(final AgentFile file, final ItemCallback callback) {
        // Recorded before sending, and file must be non-null. The request is the same
        // READ_AGENT_FOLDER as in requestDetail, addressed by the file's ids.
        currentItemId = file.getId();
        send(request("READ_AGENT_FOLDER", file), new Result() {
            @Override
            public void onSuccess(JsonData data) {
                // As in requestDetail, the reply's data is ignored and the given file is returned.
                callback.onItemLoaded(file);
            }

            @Override
            public void onError(int errorCode, String message) {
                callback.onError(errorCode, message);
            }
        });
    }

    @Override
    public String getCurrentItemId() {
        return currentItemId;
    }

    @Override
    public void cleanup() {
        // Requests still in flight keep running, and their callbacks still fire.
        currentItemId = null;
    }
}
