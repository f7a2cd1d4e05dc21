package com.belrazo.binder.ui.flow;

import android.support.v4.app.Fragment;

import com.belrazo.binder.ui.util.permission.PermissionHelper;

/**
 * The binder helper of a screen opened from a flow of its own, such as a transaction: the binder
 * comes from the flow's binder id.
 */
public class FlowBinderHelper extends BinderHelper {

    public FlowBinderHelper(Fragment fragment, PermissionHelper permissionHelper, FileActionListener fileListener,
                            UploadListener uploadListener) {
        super(fragment, permissionHelper, fileListener, uploadListener);
    }
}
