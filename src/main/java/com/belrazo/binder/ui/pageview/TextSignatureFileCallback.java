/*
 * Handles the second step of saving a signature whose signee is given as a text id. It stores the
 * created SignatureFile on the presenter, then either looks up the signee's binder or finishes at
 * once. With non-empty text, it sets the text as the signee id on AnnotationModel, registers an
 * EditorTypeInteractorImpl on the file's binder object and calls retrieveBinder, leaving the view
 * update to TextSigneeCallback.
 */
package com.belrazo.binder.ui.pageview;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.BinderInteractor;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.model.interactor.EditorTypeInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationModel;
import com.belrazo.util.Log;

class TextSignatureFileCallback implements Callback<SignatureFile> {
    final TextSignatureNameCallback parent;

    TextSignatureFileCallback(TextSignatureNameCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(SignaturePresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Assigned before the view check, so the file stays on the presenter even when the view is
        // gone.
        parent.owner.signatureFile = response;
        if (null == parent.owner.signatureView) {
            return;
        }

        // TextUtils.isEmpty treats both null and "" as empty; either way the signature is shown
        // right away with no binder lookup.
        if (!TextUtils.isEmpty(parent.text)) {
            AnnotationModel.getInstance().setSigneeId(parent.text);
            BinderInteractor interactor = new EditorTypeInteractorImpl();
            interactor.registerListener(parent.owner.signatureFile.getBinderObject(), null);
            interactor.retrieveBinder(parent.text, new TextSigneeCallback(this));
        } else {
            parent.owner.signatureView.hideProgress();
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
