/*
 * Lets a FileApi report whether a failed step can be retried, and perform that retry.
 */
package com.belrazo.binder.filechooser;

public interface Retryable {
    public void retry();

    public boolean isRetryable();
}
