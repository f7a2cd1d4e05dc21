package com.belrazo.binder.model.interactor;

/**
 * The contents of a binder.
 */
public interface BinderContentsInteractor {

    /**
     * Hears the contents of a binder.
     */
    interface ContentsCallback {
    }
}
