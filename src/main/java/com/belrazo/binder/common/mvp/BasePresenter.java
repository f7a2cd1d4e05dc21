package com.belrazo.binder.common.mvp;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * Keeps the attached view; progress calls reach it only while it is attached.
 */
public abstract class BasePresenter<V extends BaseView, T> implements Presenter<V, T> {
    protected V view;

    @Override
    public void initialize(T data) {
    }

    @Override
    public void attachView(V view) {
        this.view = view;
    }

    @Override
    public void detachView() {
        this.view = null;
    }

    @Override
    public void cleanup() {
    }

    protected void showProgress() {
        if (view != null) {
            view.showProgress();
        }
    }

    protected void hideProgress() {
        if (view != null) {
            view.hideProgress();
        }
    }
}
