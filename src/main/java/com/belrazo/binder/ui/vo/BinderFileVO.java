/*
 * Parceler carrier of a file's ids, plus a flag set only when copied from a SignatureFile;
 * toSignatureFile rebuilds a SignatureFile holding just the ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.SignatureFile;

import org.parceler.Parcel;

/**
 * A file (or signature file) passed between screens.
 */
@Parcel
public class BinderFileVO extends EntityVO {

    boolean signFile;

    public boolean isSignFile() {
        return signFile;
    }

    public void copyFrom(SignatureFile file) {
        super.copyFrom(file);
        signFile = true;
    }

    public SignatureFile toSignatureFile() {
        SignatureFile file = new SignatureFile();
        file.setObjectId(objectId);
        file.setItemId(itemId);
        return file;
    }
}
