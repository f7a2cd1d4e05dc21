/*
 * View for the signing status screen, told when its file is deleted.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.BaseView;

public interface SignStatusView extends BaseView {
    void showFileDeleted();
}
