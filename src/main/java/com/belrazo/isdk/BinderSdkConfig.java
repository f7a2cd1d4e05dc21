package com.belrazo.isdk;

/**
 * Configuration handed to BinderSdk.init.
 */
public class BinderSdkConfig {
    /**
     * The org domain whose account the core serves (multi-account apps); null for a core of one
     * account.
     */
    public String domain;
}
