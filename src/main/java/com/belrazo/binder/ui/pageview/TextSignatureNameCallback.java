/*
 * Starts the text-signee chain: once a name is found, it calls createSignatureFile with the file,
 * the presenter's copyAnnotation and that name, chaining a TextSignatureFileCallback. The text
 * field carries the signee id that the next step uses to retrieve a binder.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class TextSignatureNameCallback implements Callback<String> {

    final SignaturePresenterImpl owner;
    final FileEntity file;
    final String text;
    final boolean isNew;

    TextSignatureNameCallback(SignaturePresenterImpl owner, FileEntity file, String text, boolean isNew) {
        this.owner = owner;
        this.file = file;
        this.text = text;
        this.isNew = isNew;
    }

    @Override
    public void onCompleted(String name) {
        owner.interactor.createSignatureFile(file, owner.copyAnnotation, name, new TextSignatureFileCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        // A failed name lookup ends the chain with no file created, hiding progress and dismissing
        // if a view is attached.
        Log.e(SignaturePresenterImpl.TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, message);
        if (null != owner.signatureView) {
            owner.signatureView.hideProgress();
            owner.signatureView.onDismiss();
        }
    }
}
