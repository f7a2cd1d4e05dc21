/*
 * Calls the presenter makes on the signature file list: list updates, navigation to signing or
 * file details, a retry error message and a deletion alert.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.core.mvp.BaseView;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public interface SignatureFileListView extends BaseView {
    void openSignActivity(Binder binder, SignatureFile signatureFile);

    void openFileDetails(Binder binder, SignatureFile signatureFile);

    void showRetryError();

    void setListItems(List<SignatureFile> files);

    void showFileDeleted();
}
