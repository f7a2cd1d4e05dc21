/*
 * Finishes the text-signee chain after retrieveBinder. On success it records the response's actor
 * as the AnnotationModel signee, then hides progress and shows the saved signature; on failure it
 * hides progress and dismisses.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureRequest;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.binder.ui.annotation.model.AnnotationModel;
import com.belrazo.util.Log;

class TextSigneeCallback implements Callback<SignatureRequest> {
    final TextSignatureFileCallback parent;

    TextSigneeCallback(TextSignatureFileCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(SignatureRequest response) {
        // Runs before the view check, so the signee is set on the shared model even if no view is
        // attached.
        AnnotationModel.getInstance().setSignee(response.getActor());
        Log.i(SignaturePresenterImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        if (null != parent.parent.owner.signatureView) {
            parent.parent.owner.signatureView.hideProgress();
            // Same isNew choice as the other final steps: showSignatureSaved for a new signature,
            // showSavedSignature otherwise.
            if (parent.parent.isNew) {
                parent.parent.owner.signatureView.showSignatureSaved(parent.parent.owner.signatureFile);
            } else {
                parent.parent.owner.signatureView.showSavedSignature(parent.parent.owner.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String message) {
        Log.i(SignaturePresenterImpl.TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, message);
        if (null != parent.parent.owner.signatureView) {
            parent.parent.owner.signatureView.hideProgress();
            parent.parent.owner.signatureView.onDismiss();
        }
    }
}
