package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.sdk.common.ApiCallback;

/**
 * Edits one page: its vector drawing, and who holds its editor.
 */
public interface PageInteractor {

    void setup(BinderPage page, Callback<Void> callback);

    void updateVector(String path, boolean keepEditor, ApiCallback<Void> callback);

    void requestEditor(ApiCallback<Void> callback);

    void removeEditor(ApiCallback<Void> callback);
}
