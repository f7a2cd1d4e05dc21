/*
 * Callbacks the signature presenter uses to show outcomes, errors, the signature name, the default
 * text and a preview path.
 */
package com.belrazo.binder.ui.pageview.sign;

import com.belrazo.binder.core.mvp.BaseView;

public interface SignatureView extends BaseView {

    void onSignatureUpdated();

    void onDefaultSignatureSet();

    void showError();

    void showSignatureName(String signatureName);

    void showDefaultSignature(String defaultSignature);

    void showSignaturePreview(String path);
}
