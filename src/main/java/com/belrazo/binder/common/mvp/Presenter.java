package com.belrazo.binder.common.mvp;

/**
 * A screen's presenter: initialized with its data, then attached to and detached from its view,
 * and cleaned up when the screen goes away.
 */
public interface Presenter<V, T> {
    void initialize(T data);

    void attachView(V view);

    void detachView();

    void cleanup();
}
