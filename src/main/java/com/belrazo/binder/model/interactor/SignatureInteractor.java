/*
 * Contract for the signature workflow: list a folder's documents, send chosen signature files in a
 * binder for signing (yielding a BinderTodo), read the pages of a signature file, toggle
 * signatures, attach signature fields with results through
 * BinderContentsInteractor.ContentsCallback, and clean up.
 */
package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.Binder;
import com.belrazo.binder.model.entity.BaseEntity;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.BinderTodo;
import com.belrazo.binder.model.entity.Folder;
import com.belrazo.binder.model.entity.SignatureFile;

import java.util.List;

public interface SignatureInteractor {
    void retrieveDocuments(Folder folder, Callback<List<BaseEntity>> callback);

    void sendForSignature(String binderId, List<String> signatureFileIds, Callback<BinderTodo> callback);

    void retrieveSignatureStatus(SignatureFile file, Callback<List<BinderPage>> callback);

    void setSignatureEnabled(boolean enabled, Callback<Void> callback);

    void attachSignatureField(Binder binder, BinderContentsInteractor.ContentsCallback callback);

    void cleanup();
}
