/*
 * Interface for the signing screen's presenter: it loads a binder's signature files, saves
 * signature text, supplies the title and preview path, and sets the default signature.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.common.mvp.Presenter;
import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.SignatureFile;

public interface SignaturePresenter extends Presenter<SignatureView, SignatureFile> {
    void loadSignatures(Binder owner);

    String getSignatureTitle();

    void saveSignature(String signature, boolean isDefault);

    String getSavedSignaturePath();

    void getSignaturePath();

    void setDefaultSignature(String defaultSignature);
}
