package com.belrazo.isdk;

/**
 * The network proxy handed to BinderSdk.setProxyConfig.
 */
public class BinderSdkProxyConfig {
}
