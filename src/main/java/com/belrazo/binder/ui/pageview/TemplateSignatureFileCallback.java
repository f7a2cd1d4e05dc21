/*
 * Handles the second step of saving a signature for a UserEntity2 signee. It receives the created
 * SignatureFile, stores it on the presenter, and then either starts a binder for the signee or
 * finishes at once. With a signee, it sets the signee on the shared AnnotationModel, registers an
 * EditorTypeInteractorImpl on the file's binder object and calls createBinder, leaving the final
 * view update to TemplateSigneeCallback. Without one, it hides progress and shows the saved
 * signature itself.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.EditorTypeInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationModel;
import com.belrazo.util.Log;

class TemplateSignatureFileCallback implements Callback<SignatureFile> {

    final TemplateSignatureNameCallback parent;

    TemplateSignatureFileCallback(TemplateSignatureNameCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(SignaturePresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Stored before the view check, so the new file is kept on the presenter even when no view
        // is attached.
        parent.owner.signatureFile = response;
        if (null == parent.owner.signatureView) {
            return;
        }

        if (null != parent.signee) {
            AnnotationModel.getInstance().setSignee(parent.signee);
            BinderInteractor interactor = new EditorTypeInteractorImpl();
            interactor.registerListener(parent.owner.signatureFile.getBinderObject(), null);
            interactor.createBinder(parent.signee, new TemplateSigneeCallback(this));
        } else {
            parent.owner.signatureView.hideProgress();
            // isNew chooses showSignatureSaved for a new signature and showSavedSignature
            // otherwise; TemplateSigneeCallback repeats the same choice.
            if (parent.isNew) {
                parent.owner.signatureView.showSignatureSaved(parent.owner.signatureFile);
            } else {
                parent.owner.signatureView.showSavedSignature(parent.owner.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.e(SignaturePresenterImpl.TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (null != parent.owner.signatureView) {
            parent.owner.signatureView.hideProgress();
            parent.owner.signatureView.onDismiss();
        }
    }

}
