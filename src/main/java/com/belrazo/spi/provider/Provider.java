package com.belrazo.spi.provider;

/**
 * Creates a module; implementations are found with java.util.ServiceLoader.
 */
public interface Provider {
    Object create();
}
