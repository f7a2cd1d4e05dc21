package com.belrazo.binder.common.mvp;

import com.belrazo.binder.core.mvp.BaseView;

/**
 * Keeps the attached view; progress calls reach it only while it is attached.
 */
public abstract class BasePresenter<V extends BaseView, T> implements Presenter<V, T> {
    public V view;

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

    /**
     * Hook for a presenter's loaded data.
     */
    public void onResult(T data) {
    }

    /** Drops the view, so results that arrive later reach no screen. */
    public void destroy() {
        detachView();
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

    protected void showError(String msg) {
        if (view != null) {
            view.showError(msg);
        }
    }

    /**
     * A callback that hides the progress when the request ends and shows its error, if any.
     */
    protected <R> com.belrazo.binder.model.interactor.Callback<R> createCallback(Class<R> type, final String tag) {
        return new com.belrazo.binder.model.interactor.Callback<R>() {
            @Override
            public void onCompleted(R result) {
                hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                com.belrazo.util.Log.e(tag, "errorCode={}, message={}", errorCode, message);
                hideProgress();
                showError(message);
            }
        };
    }
}
