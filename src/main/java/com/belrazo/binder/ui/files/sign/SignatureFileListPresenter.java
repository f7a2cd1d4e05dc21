/*
 * Presenter for the signature file list, initialized with the user binder; the fragment calls its
 * file actions from row buttons and reads its binder to build rows and launch screens.
 */
package com.belrazo.binder.ui.files.sign;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.vo.UserBinderVO;

public interface SignatureFileListPresenter extends Presenter<SignatureFileListView, UserBinderVO> {

    void openSignFile(SignatureFile signatureFile);

    void declineFile(SignatureFile file, String reason);

    void discardFile(SignatureFile signatureFile);

    void viewFile(SignatureFile signatureFile);

    Binder getBinder();
}
