package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderInteractorContract;

/**
 * Makes a signature file from a file, then adds its signee: the Template* callbacks take the signee
 * as a user, the Text* callbacks as the text typed for it. Each step reports to signatureView.
 */
public class SignaturePresenterImpl {
    static final String TAG = "SignaturePresenterImpl";

    final BinderInteractorContract interactor;
    /**
     * Whether the new signature file takes over the file's annotations.
     */
    final boolean copyAnnotation;
    SignatureFile signatureFile;
    SignatureView signatureView;

    public SignaturePresenterImpl(BinderInteractorContract interactor, boolean copyAnnotation) {
        this.interactor = interactor;
        this.copyAnnotation = copyAnnotation;
    }
}
