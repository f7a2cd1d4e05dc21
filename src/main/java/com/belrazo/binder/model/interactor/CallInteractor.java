package com.belrazo.binder.model.interactor;

/**
 * A direct call's requests; released with the screen that started it.
 */
public interface CallInteractor {
    void cleanup();
}
