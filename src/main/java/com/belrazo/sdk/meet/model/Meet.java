package com.belrazo.sdk.meet.model;

/**
 * A meet, as the SDK hands it to apps.
 */
public interface Meet {
}
