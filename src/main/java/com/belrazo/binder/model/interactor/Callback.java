package com.belrazo.binder.model.interactor;

/**
 * The answer to one request: its result, or the error code and message of the reply.
 */
public interface Callback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String message);
}
