package com.belrazo.mepsdk.domain;

/**
 * Handles a result of type T; the handler may carry data of type K from where it was made.
 */
public abstract class ResultHandler<T, K> {
    protected final K data;

    public ResultHandler(K data) {
        this.data = data;
    }

    public abstract void onResult(T result);
}
