package com.belrazo.binder.base.mvp;

/**
 * A view a presenter drives.
 */
public interface MvpView {
}
