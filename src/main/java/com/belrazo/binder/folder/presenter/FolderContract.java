/*
 * Presenter contract for a folder screen over a Binder: it adds switching the shown folder and
 * posting an action on file items with a Bundle.
 */
package com.belrazo.binder.folder.presenter;

import android.os.Bundle;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.ui.files.FileListItem;

import java.util.List;

public interface FolderContract extends Presenter<FolderView, Binder> {
    void postFileAction(List<FileListItem> items, Bundle extra);

    void setFolder(Folder folder);
}
