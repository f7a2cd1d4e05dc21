/*
 * Finishes the template-signee chain after createBinder: on success it hides progress and shows
 * the saved signature, and on failure it hides progress and dismisses, both only while a view is
 * attached.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class TemplateSigneeCallback implements Callback<SignatureRequest> {
    final TemplateSignatureFileCallback parent;

    TemplateSigneeCallback(TemplateSignatureFileCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(SignatureRequest response) {
        Log.i(SignaturePresenterImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        // parent.parent is the TemplateSignatureNameCallback, which holds the presenter and the
        // isNew flag.
        if (null != parent.parent.owner.signatureView) {
            parent.parent.owner.signatureView.hideProgress();
            if (parent.parent.isNew) {
                parent.parent.owner.signatureView.showSignatureSaved(parent.parent.owner.signatureFile);
            } else {
                parent.parent.owner.signatureView.showSavedSignature(parent.parent.owner.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        // Failures are logged at info level here, unlike the error level used by the earlier
        // steps.
        Log.i(SignaturePresenterImpl.TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (null != parent.parent.owner.signatureView) {
            parent.parent.owner.signatureView.hideProgress();
            parent.parent.owner.signatureView.onDismiss();
        }
    }
}
