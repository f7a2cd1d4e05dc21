package com.belrazo.binder.config;

/**
 * Settings of the binder screens that the app sets at start.
 */
public class BinderConfig {
    private static final BinderConfig instance = new BinderConfig();
    private boolean webFileEnabled;

    public static BinderConfig getInstance() {
        return instance;
    }

    public void setWebFileEnabled(boolean enabled) {
        this.webFileEnabled = enabled;
    }
}
