/*
 * Reports an asynchronous call's outcome: its result, or an error code and message.
 */
package com.belrazo.sdk.common;

public interface ApiCallback<T> {
    void onCompleted(T result);

    void onError(int errorCode, String errorMessage);
}
