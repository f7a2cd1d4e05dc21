/*
 * Keeps a folder view in step with one binder's contents by listing the current folder's
 * subfolders and files. initialize must run before attachView: it creates the contents interactor,
 * which reports changes back through the listener methods here, creates the sync interactor, and
 * stores the binder id that attachView subscribes with. Every change callback, a folder switch via
 * setFolder and a finished binder load all lead to reloadContent, which rebuilds the whole listing
 * instead of patching it. cleanup releases both interactors and clears the stored state.
 */
package com.belrazo.binder.folder.presenter;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.Member;
import com.belrazo.binder.model.interactor.BinderInteractor3;
import com.belrazo.binder.model.interactor.BinderInteractorContract;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.FolderContentsInteractor;
import com.belrazo.binder.model.interactor.FolderContentsInteractorImpl;
import com.belrazo.binder.common.mvp.BasePresenter;
import com.belrazo.binder.core.event.ActionEvent;
import com.belrazo.binder.ui.files.FileListItem;
import com.belrazo.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class FolderPresenter extends BasePresenter<FolderView, Binder>
        implements FolderContract, FolderContentsInteractor.FolderContentsListener {
    private final static String TAG = "FolderPresenter";
    /**
     * Starts null and is set only by setFolder; it is passed unchanged to both fetch calls in
     * reloadContent and cleared by cleanup.
     */
    private Folder currentFolder = null;
    private Binder binder;
    private BinderInteractorContract syncInteractor;
    private String binderId;
    private FolderContentsInteractor contentsInteractor;
    /**
     * Hold the last fetched subfolders and files; reloadContent resets both to null before each
     * fetch, and the fetch callbacks fill them in.
     */
    private AtomicReference<List<Folder>> subFolders = new AtomicReference<>();
    private AtomicReference<List<FileEntity>> subFiles = new AtomicReference<>();

    /**
     * Each listener callback below ignores its argument and reloads the full listing for the
     * current folder.
     */
    @Override
    public void onReloadRequested() {
        reloadContent();
    }

    @Override
    public void onFolderUpdated(Folder folder) {
        reloadContent();
    }

    @Override
    public void onFilesChanged(List<FileEntity> files) {
        reloadContent();
    }

    @Override
    public void onFoldersChanged(List<Folder> folders) {
        reloadContent();
    }

    @Override
    public void onItemsChanged(List<BinderPage> items) {
        reloadContent();
    }

    @Override
    public void onFolderAdded(List<Folder> folders) {
        reloadContent();
    }

    @Override
    public void onFoldersUpdated(List<BinderPage> folders) {
        reloadContent();
    }

    @Override
    public void onFilesUpdated(List<BinderPage> files) {
        reloadContent();
    }

    @Override
    public void onFileAdded(List<FileEntity> files) {
        reloadContent();
    }

    @Override
    public void onFileRemoved(List<FileEntity> files) {
        reloadContent();
    }

    @Override
    public void onFoldersRemoved(List<Folder> folders) {
        reloadContent();
    }

    /**
     * Sets up both interactors and captures the binder id; the contents interactor comes from the
     * factory below and is registered with this presenter as its listener.
     */
    @Override
    public void initialize(Binder binder) {
        this.binder = binder;
        contentsInteractor = createContentsInteractor();
        contentsInteractor.init(this.binder, this, null);
        syncInteractor = new BinderInteractor3();
        binderId = binder.getBinderId();
    }

    /**
     * Package-private and non-final, so a subclass in this package can return another
     * FolderContentsInteractor; initialize calls it once.
     */
    FolderContentsInteractor createContentsInteractor() {
        return new FolderContentsInteractorImpl();
    }

    /**
     * Needs initialize first, because it uses syncInteractor and binderId. The listener is set
     * before subscribing, so events from the subscription find it; of all sync events only
     * onBinderLoaded acts, by reloading the listing.
     */
    @Override
    public void attachView(FolderView view) {
        super.attachView(view);
        syncInteractor.setListener(new BinderInteractorContract.BinderEventListener() {
            @Override
            public void onMemberEntered(BinderInteractorContract.SyncState state) {

            }

            @Override
            public void onMembersUpdated(List<Member> members) {

            }

            @Override
            public void onMembersAdded(List<Member> members) {

            }

            @Override
            public void onMembersRemoved(List<Member> members) {

            }

            @Override
            public void onMemberTyping(Member member, long operator) {

            }

            @Override
            public void onBinderUpdated() {

            }

            @Override
            public void onBinderDeleted() {

            }

            @Override
            public void onBinderUnavailable(int errorCode, String errorMessage) {

            }

            @Override
            public void onBinderLoaded(boolean hasNext) {
                reloadContent();
            }

            @Override
            public void onSubscribeFailed(int errorCode, String errorMessage) {

            }

            @Override
            public void onRoutingStatusUpdated() {

            }

            @Override
            public void onBinderNotAccessible(int errorCode, String errorMessage) {

            }

            @Override
            public void onThumbnailUpdated() {

            }

            @Override
            public void onBinderUpToDate() {

            }
        });

        syncInteractor.setBinderIdAndSubscribe(binderId, null);
    }


    /**
     * Shows progress, clears both holders and asks the contents interactor for the current
     * folder's subfolders and files. It then hides progress and hands the view whatever the
     * holders contain at that point. A fetch that reports an error only logs it and leaves its
     * holder null, so the view gets null for that list. Needs contentsInteractor, so it can only
     * run between initialize and cleanup.
     */
    private void reloadContent() {
        Log.i(TAG, "getFoldersAndFiles");
        if (view != null) {
            view.showProgress();
        }
        // Reset first so a failed fetch cannot leave the previous folder's entries in place.
        subFolders.set(null);
        subFiles.set(null);

        contentsInteractor.fetchSubFolders(currentFolder, new Callback<List<Folder>>() {
            @Override
            public void onCompleted(List<Folder> results) {
                subFolders.set(results);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFolders(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

        contentsInteractor.loadFolderFiles(currentFolder, new Callback<List<FileEntity>>() {
            @Override
            public void onCompleted(List<FileEntity> results) {
                subFiles.set(results);
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                Log.e(TAG, "subscribeSubFiles(), errorCode={}, message={}", errorCode, errorMessage);
            }
        });

        if (view != null) {
            view.hideProgress();
            view.showFolderItems(subFolders.get(), subFiles.get());
        }
    }

    /**
     * Releases both interactors and nulls them along with the folder, the id and the cached lists;
     * reloadContent cannot run again until initialize is called.
     */
    @Override
    public void cleanup() {
        super.cleanup();

        if (contentsInteractor != null) {
            contentsInteractor.cleanup();
            contentsInteractor = null;
        }
        if (syncInteractor != null) {
            syncInteractor.cleanup();
            syncInteractor = null;
        }
        currentFolder = null;
        binderId = null;

        subFolders.set(null);
        subFiles.set(null);
    }

    /**
     * Post a file action to subscribers with the action bundle
     */
    @Override
    public void postFileAction(List<FileListItem> files, Bundle action) {
        // The action id is the bundle's action_id int, and Bundle.getInt gives 0 when that key is
        // absent; the bundle must be non-null.
        ActionEvent actionEvent = new ActionEvent(files, action.getInt("action_id"));
        actionEvent.readArguments(action);
        actionEvent.readExtras(action);
        EventBus.getDefault().post(actionEvent);
    }

    /**
     * Switches the folder and reloads at once; null is forwarded to the interactor like any other
     * folder.
     */
    @Override
    public void setFolder(Folder folder) {
        this.currentFolder = folder;
        reloadContent();
    }
}
