package com.belrazo.isdk;

/**
 * Configuration handed to BinderSdk.init.
 */
public class BinderSdkConfig {
}
