/*
 * View contract for the folder screen, adding one call that shows a folder's subfolders and files
 * together.
 */
package com.belrazo.binder.folder.presenter;

import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.core.mvp.BaseView;

import java.util.List;

public interface FolderView extends BaseView {
    void showFolderItems(List<Folder> folders, List<FileEntity> files);
}
