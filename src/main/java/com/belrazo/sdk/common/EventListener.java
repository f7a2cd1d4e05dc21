/*
 * Receives each event of type T that the SDK pushes.
 */
package com.belrazo.sdk.common;

public interface EventListener<T> {
    void onEvent(T event);
}
