package com.belrazo.meetsdk;

/**
 * Result of an asynchronous meet operation.
 */
public interface MeetCallback<T> {
    void onCompleted(T result);

    void onFailed(MeetError error);
}
