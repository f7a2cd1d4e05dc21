/*
 * Starts the template-signee chain once a name for the signature file is found. It passes the
 * file, the presenter's copyAnnotation and that name to createSignatureFile with a
 * TemplateSignatureFileCallback. Its fields carry the presenter, the signee and the isNew flag for
 * the later steps, which reach them through parent.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.FileEntity;
import com.belrazo.binder.model.entity.UserEntity2;
import com.belrazo.binder.model.interactor.Callback;
import com.belrazo.util.Log;

class TemplateSignatureNameCallback implements Callback<String> {

    final SignaturePresenterImpl owner;
    final FileEntity file;
    final UserEntity2 signee;
    final boolean isNew;

    TemplateSignatureNameCallback(SignaturePresenterImpl owner, FileEntity file, UserEntity2 signee, boolean isNew) {
        this.owner = owner;
        this.file = file;
        this.signee = signee;
        this.isNew = isNew;
    }

    @Override
    public void onCompleted(String name) {
        owner.interactor.createSignatureFile(file, owner.copyAnnotation, name, new TemplateSignatureFileCallback(this));
    }

    @Override
    public void onError(int errorCode, String message) {
        // If no name is found, no file is created; the view, when attached, just hides progress
        // and dismisses.
        Log.e(SignaturePresenterImpl.TAG, "createSignatureFile() - find new name failed: errorCode = {}, message = {}", errorCode, message);
        if (null != owner.signatureView) {
            owner.signatureView.hideProgress();
            owner.signatureView.onDismiss();
        }
    }
}
