package com.belrazo.binder.core.mvp;

/**
 * What every presenter may ask of its view.
 */
public interface BaseView {
    void showProgress();

    void hideProgress();

    default void showError(String msg) {
    }
}
