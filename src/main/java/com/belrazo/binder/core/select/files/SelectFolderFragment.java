package com.belrazo.binder.core.select.files;

import com.belrazo.binder.folder.view.FolderSelectFragment;

/**
 * Browses the folders of the binder in the arguments ("UserBinderVO", "binder_id") and runs the
 * arguments' action on the folder shown.
 */
public class SelectFolderFragment extends FolderSelectFragment {
}
