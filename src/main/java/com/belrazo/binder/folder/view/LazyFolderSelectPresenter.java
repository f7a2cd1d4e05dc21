/*
 * Shows the sub-folders and files of the current folder, or of the binder at the top level,
 * reading the id lists from the local store each time. attachView, setFolder and a successful
 * createFolder all call reload, which draws only while both a view and a binder are present. So
 * initialize must come before attachView for anything to appear. performAction posts the chosen
 * action on the EventBus with the shown folder attached.
 */
package com.belrazo.binder.folder.view;

import android.os.Bundle;

import com.belrazo.binder.core.AccountProvider;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.ui.vo.BinderFolderVO;
import com.belrazo.isdk.BinderSdk;
import com.belrazo.isdk.json.ApiRequest;
import com.belrazo.isdk.json.JsonResponse;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;
import org.parceler.Parcels;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Reads a binder's folders from the local store when the view shows them, instead of keeping the
 * binder subscribed. With unloadBoard set, nothing of the binder is kept after cleanup.
 */
public class LazyFolderSelectPresenter implements FolderSelectPresenter {
    private static final String TAG = "LazyFolderSelect";
    /**
     * When true, cleanup also drops the binder, so the presenter must be initialized again before
     * reuse.
     */
    private final boolean unloadBoard;
    private Binder binder;
    /**
     * Null means the binder's top level.
     */
    private Folder currentFolder;
    private FolderSelectView view;

    public LazyFolderSelectPresenter(boolean unloadBoard) {
        this.unloadBoard = unloadBoard;
    }

    @Override
    public void initialize(Binder binder) {
        this.binder = binder;
    }

    @Override
    public void attachView(FolderSelectView view) {
        this.view = view;
        // The view is filled as soon as it attaches.
        reload();
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
        if (unloadBoard) {
            binder = null;
        }
        // After cleanup the presenter starts again from the top level.
        currentFolder = null;
    }

    @Override
    public void setFolder(Folder folder) {
        // A null folder goes back to the top level.
        currentFolder = folder;
        reload();
        if (view != null) {
            // The view hears of the change only after its items have been redrawn.
            view.onFolderChanged(folder);
        }
    }

    /**
     * The folder's "folders" and "files" lists, or the binder's at the top level.
     */
    private void reload() {
        if (view == null || binder == null) {
            return;
        }
        String objectId = binder.getBinderId();
        List<String> folderIds = currentFolder != null ? currentFolder.getStringList("folders") : binder.getStringList("folders");
        List<String> fileIds = currentFolder != null ? currentFolder.getStringList("files") : binder.getStringList("files");
        List<Folder> folders = new ArrayList<>();
        // Each id becomes a lightweight entity keyed by the binder id and the item id; its
        // properties are read later from the store on demand. An empty list shows nothing.
        for (String id : folderIds) {
            Folder folder = new Folder();
            folder.setObjectId(objectId);
            folder.setId(id);
            folders.add(folder);
        }
        List<FileEntity> files = new ArrayList<>();
        for (String id : fileIds) {
            FileEntity file = new FileEntity();
            file.setObjectId(objectId);
            file.setId(id);
            files.add(file);
        }
        view.showFolderItems(folders, files);
    }

    @Override
    public void createFolder(String name) {
        // Needs initialize to have run, since the binder id is read here.
        ApiRequest req = new ApiRequest("BOARD_CREATE_FOLDER");
        req.setRequestId(UUID.randomUUID().toString());
        req.setObjectId(binder.getBinderId());
        req.putData("name", name);
        if (currentFolder != null) {
            // Without a current folder no parent is sent, so the folder is created at the binder's
            // top level.
            req.putData("parent_folder_id", currentFolder.getId());
        }
        AccountProvider.getBinderSdk().execute(req, new BinderSdk.ResultCallback() {
            @Override
            public void onComplete(JsonResponse resp, String tag) {
                // A failure is only logged; the view is not told and keeps its items.
                if (resp.getStatus() != JsonResponse.ResponseCode.SUCCESS) {
                    Log.w(TAG, "createFolder(), error={}", resp.getErrorDescription());
                    return;
                }
                // On success the shown folder is re-read, so the new folder appears without any
                // other refresh.
                reload();
            }
        });
    }

    /**
     * Posts the action for the target binder, with the folder shown as "BinderFolderVO" (absent at
     * the top level) next to the arguments.
     */
    @Override
    public void performAction(UserBinder target, Bundle args) {
        // A copy, so the caller's arguments never gain the folder entry.
        Bundle bundle = new Bundle(args);
        if (currentFolder != null) {
            BinderFolderVO vo = new BinderFolderVO();
            vo.copyFrom(currentFolder);
            bundle.putParcelable("BinderFolderVO", Parcels.wrap(vo));
        }
        EventBus.getDefault().post(new ActionEvent(target, args.getInt("action_id")).setBundle(bundle));
    }
}
