package com.belrazo.binder.model.interactor;

/**
 * The answer to an upload: first the new file's descriptor (by the upload's request id), then
 * the uploaded file or the error.
 */
public interface FileUploadCallback<T> extends Callback<T> {
    void onFileDescriptorCompleted(String requestId);
}
