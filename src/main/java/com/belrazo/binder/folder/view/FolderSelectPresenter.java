package com.belrazo.binder.folder.view;

import android.os.Bundle;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.UserBinder;

/**
 * Drives the folder picker of one binder (the model given to initialize).
 */
public interface FolderSelectPresenter extends Presenter<FolderSelectView, Binder> {
    void setFolder(Folder folder);

    void createFolder(String name);

    /**
     * Runs the action of the arguments ("action_id") on the binder and the folder shown.
     */
    void performAction(UserBinder binder, Bundle args);
}
