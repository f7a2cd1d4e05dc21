package com.belrazo.spi.module;

/**
 * An optional feature module, created by its provider.
 */
public interface Module {
}
