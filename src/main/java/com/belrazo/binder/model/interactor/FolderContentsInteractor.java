package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserBinder;

import java.util.List;

/**
 * The folders, files and signature files of one binder, and the operations on them.
 */
public interface FolderContentsInteractor {

    /**
     * Changes to a binder's signature files.
     */
    interface SignatureLoadListener {
        void onSignatureFilesCreated(List<SignatureFile> files);

        void onSignatureFilesUpdated(List<SignatureFile> files);

        void onSignatureFilesDeleted(List<SignatureFile> files);
    }

    /**
     * Changes to the folders and files of the binder.
     */
    interface FolderContentsListener {
        void onReloadRequested();

        void onFolderUpdated(Folder folder);

        void onFoldersChanged(List<Folder> folders);

        void onFilesChanged(List<FileEntity> files);

        void onItemsChanged(List<BinderPage> items);

        void onFolderAdded(List<Folder> folders);

        void onFoldersUpdated(List<BinderPage> folders);

        void onFoldersRemoved(List<Folder> folders);

        void onFileAdded(List<FileEntity> files);

        void onFilesUpdated(List<BinderPage> files);

        void onFileRemoved(List<FileEntity> files);
    }

    /**
     * Binds the interactor to a binder; either listener may be null.
     */
    void init(Binder binder, FolderContentsListener listener, SignatureLoadListener signatureListener);

    void cleanup();

    void fetchSubFolders(Folder folder, Callback<List<Folder>> callback);

    /**
     * The files of a folder; a null folder is the binder's top level.
     */
    void loadFolderFiles(Folder folder, Callback<List<FileEntity>> callback);

    /**
     * Loads the binder's signature files, then reports their changes to the signature listener.
     */
    void subscribeSignatureFiles(Callback<List<SignatureFile>> callback);

    void deleteFiles(List<FileEntity> files, Callback<Void> callback);

    void moveFiles(List<FileEntity> files, UserBinder toBinder, Folder toFolder, List<String> names, Callback<Void> callback);

    void copyFiles(List<FileEntity> files, String toBinderId, Folder toFolder, List<String> names,
                   boolean suppressFeed, boolean keepCreator, Callback<List<FileEntity>> callback);

    /**
     * Asks for public view links; the links (or the error) go to the InvitationInteractor.
     */
    void requestPublicViewUrl(List<FileEntity> files, List<BinderPage> pages, InvitationInteractor listener);

    void sendPublicViewUrlEmail(List<BinderPage> pages, List<FileEntity> files, String subject, List<String> emails,
                                String message, Callback<Void> callback);
}
