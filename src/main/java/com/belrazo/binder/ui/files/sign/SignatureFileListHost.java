package com.belrazo.binder.ui.files.sign;

/**
 * An activity that shows how many files wait for the user's signature.
 */
public interface SignatureFileListHost {
    void setFileCount(int count);
}
