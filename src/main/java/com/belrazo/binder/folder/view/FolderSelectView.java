package com.belrazo.binder.folder.view;

import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;

import java.util.List;

/**
 * The folder picker: the shown folder's sub-folders and files, and folders created in it.
 */
public interface FolderSelectView {
    void showFolderItems(List<Folder> folders, List<FileEntity> files);

    void addFolders(List<Folder> folders);

    void onFolderChanged(Folder folder);

    void setSelectedFolder(Folder folder);
}
