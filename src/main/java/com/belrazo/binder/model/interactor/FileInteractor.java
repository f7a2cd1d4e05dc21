package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.sdk.chat.controller.OnChatContentFilteredListener;

/**
 * Creates files (web links, images, notes) in a folder of a binder.
 */
public interface FileInteractor {

    void setBinder(Binder binder);

    /**
     * The app's filter, asked about each upload first; null lets every upload through.
     */
    void setChatContentFilteredListener(OnChatContentFilteredListener listener);

    void createUrlFile(Folder folder, String url, String name, boolean suppressFeed, Callback<FileEntity> callback);

    void createImageFile(Folder folder, String path, String name, long width, long height, String extension,
                         String orientation, boolean suppressFeed, String clientUuid, Callback<FileEntity> callback);

    void createNoteFile(Folder folder, String path, String name, int width, int height, String extension,
                        boolean suppressFeed, String clientUuid, int exportPage, Callback<FileEntity> callback);

    void cleanup();
}
