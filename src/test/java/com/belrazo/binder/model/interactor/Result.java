package com.belrazo.binder.model.interactor;

/** Records what a Callback got; the stand-in SDK answers synchronously. */
class Result<T> implements Callback<T> {
    T value;
    boolean completed;
    int errorCode;

    @Override
    public void onCompleted(T result) {
        completed = true;
        value = result;
    }

    @Override
    public void onError(int errorCode, String message) {
        this.errorCode = errorCode;
    }
}
